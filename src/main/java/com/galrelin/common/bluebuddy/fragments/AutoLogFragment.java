/*
 * Shows the auto-log screen for a connected device: a start layout with a button, or a progress
 * layout with live depth and temperature. onCreate registers with the shared BlueBuddy
 * communication manager singleton and asks for the AutoLogInProgress state. onStateChanged
 * switches between the two layouts and turns dive data updates on or off. onDiveData formats each
 * sample in metric or imperial units and asks for the state again near the surface. currentState
 * starts at -1 so that onCreateView keeps the start button disabled until a state has been
 * reported, and onDetach removes both listeners.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager.AutoLogState;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager.ConnectionStateListener;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager.DiveDataListener;
import com.galrelin.common.bluebuddy.data.DiveSample;
import com.galrelin.common.math.UnitConverter;

import java.text.MessageFormat;

public class AutoLogFragment extends Fragment implements DiveDataListener,
        ConnectionStateListener {

    // Fragment views
    private View rootView;
    private View startLayout;
    private Button startButton;
    private View progressLayout;
    private TextView depthText;
    private TextView temperatureText;

    private BlueBuddyCommunicationManager manager;
    /**
     * Last AutoLogInProgress value seen: -1 before any report, 0 while waiting for the user to
     * start, any other value while the auto log runs.
     */
    private int currentState;
    /**
     * True after onDiveData has sent a state request, until the next state change clears it.
     */
    private boolean stateRequested;

    /**
     * Only sends the start command; the layouts change later, when onStateChanged reports the new
     * state.
     */
    private OnClickListener startClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            manager.startAutoLog();
        }
    };

    private boolean useMetric = false;

    @Override
    public void onDiveData(DiveSample sample) {
        // The result is treated as metres by both branches below; for example a pressure of 2500
        // gives 25 - 10 = 15 m, or about 49 ft in imperial mode.
        float depth = sample.pressure / 100 - 10;

        if (useMetric) {
            depthText
                    .setText(MessageFormat.format(
                            getActivity().getString(R.string.format_depth_meters),
                            depth));
            temperatureText.setText(MessageFormat.format(
                    getActivity().getString(R.string.format_temp_cels),
                    Float.valueOf(sample.temperature)));
        } else {
            depthText.setText(MessageFormat.format(
                    getActivity().getString(R.string.format_depth_feet),
                    UnitConverter.metersToFeet(depth)));
            temperatureText.setText(MessageFormat.format(
                    getActivity().getString(R.string.format_temp_faren),
                    UnitConverter.celsiusToFahrenheit(sample.temperature)));
        }

        // stateRequested allows one request per state change. onStateChanged clears it, so a
        // further request can only follow another state change.
        if (depth <= 1 && stateRequested == false) {
            // Within 1 m of the surface: ask for the auto log state again
            manager.requestState(AutoLogState.AutoLogInProgress);
            stateRequested = true;
        }
    }

    @Override
    public void onStateChanged(AutoLogState autoLogState, int state) {
        // Only AutoLogInProgress reports with a changed value are acted on, so a repeated answer
        // to requestState does not restart or stop the updates again.
        if (autoLogState == AutoLogState.AutoLogInProgress
                && state != currentState) {
            currentState = state;
            stateRequested = false;
            if (currentState == 0x00) {
                // Waiting for user to click start.
                startLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                startButton.setEnabled(true);

                // No live samples are needed while the start layout is shown.
                manager.stopDiveDataUpdates();
            } else {
                // Auto log in progress, show the live depth and temperature.
                startLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                startButton.setEnabled(false);

                manager.startDiveDataUpdates();
            }
        }
    }

    /**
     * Affects only samples that arrive later; text already shown keeps its old units until the
     * next sample.
     */
    public void setUseMetric(boolean useMetric) {
        this.useMetric = useMetric;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 differs from any state the device reports, so the first report always passes the
        // change check in onStateChanged.
        currentState = -1;

        manager = BlueBuddyCommunicationManager.getInstance();

        // The fragment implements both listener interfaces, so the casts pick which addListener
        // overload is called.
        manager.addListener((ConnectionStateListener) this);
        manager.addListener((DiveDataListener) this);
        // The answer comes back through onStateChanged, which sets up the layouts and the data
        // updates.
        manager.requestState(AutoLogState.AutoLogInProgress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_autolog, container, false);

        startLayout = rootView.findViewById(R.id.layout_autolog_start);
        startButton = (Button) startLayout.findViewById(R.id.btn_start_autodive);
        progressLayout = rootView.findViewById(R.id.layout_autolog_progress);
        depthText = (TextView) progressLayout.findViewById(R.id.lbl_depth_value);
        temperatureText = (TextView) progressLayout
                .findViewById(R.id.lbl_temperature_value);

        startButton.setOnClickListener(startClickListener);

        // The labels stay empty until the first sample arrives.
        depthText.setText("");
        temperatureText.setText("");

        // With -1 (unknown) the progress layout is hidden and start is disabled; with 0 start is
        // enabled; with 1 or more only the progress layout is shown.
        if (currentState <= 0) {
            progressLayout.setVisibility(View.GONE);
            if (currentState < 0) {
                startButton.setEnabled(false);
            }
        } else {
            startLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        // Updates are stopped only while a connection exists, but the listeners are removed in
        // every case.
        if (manager.isConnected()) {
            manager.stopDiveDataUpdates();
        }
        manager.removeListener((ConnectionStateListener) this);
        manager.removeListener((DiveDataListener) this);
        super.onDetach();
    }
}
