/*
 * Robolectric tests of the two start-up paths, each with no port cached. A plain activity launch
 * should show the first fragment, default to 9600 baud, toast that no USB serial driver exists,
 * and start UsbService then MyForegroundService. A boot broadcast should start MyForegroundService
 * under a wake lock that the service's start command releases, after which MyWorker should run to
 * success.
 */
package com.example.ABPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void forgetPort() {
        // The port cache is static and outlives each test, so it is cleared to make every test
        // start as a new process would.
        TransactionsTest.forgetPort();
    }

    @Test
    public void startShowsScreenStartsServicesAndToastsWithoutDevice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so that posted work, such as the toast, runs before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getFirstFragment());
        assertEquals("Purchase", ((Button) activity.findViewById(R.id.purchaseButton)).getText().toString());
        assertEquals("9600", ((Spinner) activity.findViewById(R.id.spinnerBaudRate)).getSelectedItem());
        assertEquals("No USB serial drivers found", ShadowToast.getTextOfLatestToast());
        // getNextStartedService hands out started services in order, so these two lines also check
        // that UsbService started first.
        assertEquals(UsbService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(MyForegroundService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsForegroundServiceWhichRunsMyWorker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // androidx startup's provider is what initialises WorkManager here, so
        // WorkManager.getInstance works later in the test.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.ABPos.androidx-startup");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyForegroundService.class.getName(), started.getComponent().getClassName());
        // The boot receiver is expected to hold a wake lock until the service completes the
        // wakeful intent.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        MyForegroundService service = Robolectric.buildService(MyForegroundService.class, started).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("AB Pos is ready for payment requests", shadowOf(notification).getContentText());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        WorkInfo.State state = null;
        // WorkManager runs the worker on its own threads, so this polls every 100 ms for up to 20
        // seconds, idling the main looper each time, until the first WorkInfo tagged with
        // MyWorker's class name, the tag OneTimeWorkRequest.from adds, reports SUCCEEDED.
        for (long end = System.currentTimeMillis() + 20000; state != WorkInfo.State.SUCCEEDED && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(MyWorker.class.getName()).get();
            state = work.isEmpty() ? null : work.get(0).getState();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state);
    }
}
