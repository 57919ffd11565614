/*
 * Shows a recover button and a master reset button and forwards each click to ResetCallbacks
 * supplied by the host through setCallbacks. A click made while no callbacks are set does nothing.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.galrelin.common.bluebuddy.R;

public class ResetFragment extends Fragment {

    /**
     * Implemented by the host; each method matches one button.
     */
    public static interface ResetCallbacks {
        public void onRecover();

        public void onMasterReset();
    }

    private View rootView;
    private Button recoverButton;
    private Button masterResetButton;

    private ResetCallbacks callbacks;

    /**
     * Reads the callbacks field at click time, so setCallbacks may be called before or after the
     * view is created.
     */
    private OnClickListener recoverClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (callbacks != null) {
                callbacks.onRecover();
            }
        }
    };
    private OnClickListener masterResetClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (callbacks != null) {
                callbacks.onMasterReset();
            }
        }
    };

    /**
     * Passing null stops clicks from being forwarded.
     */
    public void setCallbacks(ResetCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout must contain both btn_recover and btn_master_reset, since the listeners are
        // attached to them below.
        rootView = inflater.inflate(R.layout.fragment_reset, container, false);

        // Get the buttons
        recoverButton = (Button) rootView.findViewById(R.id.btn_recover);
        masterResetButton = (Button) rootView.findViewById(R.id.btn_master_reset);

        // Listen to the clicks
        recoverButton.setOnClickListener(recoverClickListener);
        masterResetButton.setOnClickListener(masterResetClickListener);

        return rootView;
    }
}
