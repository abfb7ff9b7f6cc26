/*
 * Wraps an inflated fragment_first layout and looks up eight of its views once, in the
 * constructor, exposing them as final fields. inflate is the only way to build one, and getRoot
 * returns the inflated root view.
 */
package com.example.ABPos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ABPos.R;

/**
 * The view binding of layout/fragment_first.xml, as view binding would generate it.
 */
public final class FragmentFirstBinding {
    private final View rootView;
    public final TextView textviewFirst;
    public final Spinner spinnerBaudRate;
    public final Spinner spinnerPort;
    public final EditText transId;
    public final Button purchaseButton;
    public final Button printLastTrButton;
    public final Button refund;
    public final Button closeBatch;

    /**
     * findViewById gives null for an id that the layout lacks, so a field would be null rather
     * than the constructor failing.
     */
    private FragmentFirstBinding(View rootView) {
        this.rootView = rootView;
        textviewFirst = rootView.findViewById(R.id.textviewFirst);
        spinnerBaudRate = rootView.findViewById(R.id.spinnerBaudRate);
        spinnerPort = rootView.findViewById(R.id.spinnerPort);
        transId = rootView.findViewById(R.id.transId);
        purchaseButton = rootView.findViewById(R.id.purchaseButton);
        printLastTrButton = rootView.findViewById(R.id.printLastTrButton);
        refund = rootView.findViewById(R.id.refund);
        closeBatch = rootView.findViewById(R.id.closeBatch);
    }

    public static FragmentFirstBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false still applies the parent's layout params without
        // adding the view; it is added by hand only when asked, and parent must then be non-null.
        View root = inflater.inflate(R.layout.fragment_first, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FragmentFirstBinding(root);
    }

    public View getRoot() {
        return rootView;
    }
}
