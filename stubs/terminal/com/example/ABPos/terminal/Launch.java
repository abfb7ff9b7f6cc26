// The start: runs ABPos in Robolectric, the host of this Android app here, with the payment
// terminal stand-in attached, and follows a requests file line by line (see README.md).
package com.example.ABPos.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ABPos.MainActivity;
import com.example.ABPos.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    private MainActivity activity;
    private int toastsShown;
    private int requestsShown;
    private AlertDialog dialogShown;
    private int baudRateShown;
    private final List<String> answers = new ArrayList<>();

    public static void main(String[] args) {
        System.setProperty("abpos.requests", args[0]);
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Terminal.attach(app, true);
        // Catches the answers as a cash-register app would.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra("response"));
            }
        }, new IntentFilter("com.example.ABPos.ACTION_JSON_RESULT"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen:");
        printViews(activity.findViewById(R.id.fragment_container));
        printEvents();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("abpos.requests")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            follow(line.trim());
            shadowOf(Looper.getMainLooper()).idle();
            printEvents();
            TextView result = activity.findViewById(R.id.textviewFirst);
            System.out.println("  result text: " + (result == null ? "(no screen)" : printable(result.getText())));
        }
    }

    private void follow(String line) {
        if (line.startsWith("{")) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent("com.example.ABPos.ACTION_JSON_MESSAGE").putExtra("json", line));
            return;
        }
        String[] words = line.split(" ", 3);
        if (words[0].equals("pick")) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(words[1]));
            return;
        }
        View view = activity.findViewById(activity.getResources().getIdentifier(words[1], "id", activity.getPackageName()));
        if (words[0].equals("tap")) {
            view.performClick();
        } else if (words[0].equals("type")) {
            ((TextView) view).setText(words.length > 2 ? words[2] : "");
        } else {
            throw new IllegalArgumentException("Not a request: " + line);
        }
    }

    private void printViews(View view) {
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i));
            }
            return;
        }
        String name = view.getId() == View.NO_ID ? "?" : activity.getResources().getResourceEntryName(view.getId());
        if (view instanceof Spinner) {
            System.out.println("  " + name + ": " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + name + ": \"" + text.getText() + "\""
                    + (text.getHint() == null ? "" : " (hint: " + text.getHint() + ")"));
        }
    }

    /**
     * Prints what is new since the last call: the terminal's line coding and requests, the answers
     * broadcast, the latest toast, a dialog.
     */
    private void printEvents() {
        if (Terminal.baudRate != baudRateShown) {
            baudRateShown = Terminal.baudRate;
            System.out.println("  terminal line coding: " + baudRateShown + " baud");
        }
        for (; requestsShown < Terminal.requests.size(); requestsShown++) {
            System.out.println("  terminal received: " + Terminal.requests.get(requestsShown));
        }
        for (String answer : answers) {
            System.out.println("  answer broadcast: " + printable(answer));
        }
        answers.clear();
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != dialogShown && dialog.isShowing()) {
            dialogShown = dialog;
            System.out.println("  dialog: " + shadowOf(dialog).getTitle());
            ListAdapter items = dialog.getListView().getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                System.out.println("    " + i + ": " + items.getItem(i));
            }
        }
    }

    /** The text with control characters, such as the frame's STX and ETX, shown as escapes. */
    private static String printable(CharSequence text) {
        StringBuilder out = new StringBuilder();
        text.chars().forEach(c -> out.append(Character.isISOControl(c) ? String.format("\\x%02X", c) : String.valueOf((char) c)));
        return out.toString();
    }
}
