/*
 * A dialog that shows live readings from the connected sensor: pressure and temperature from each
 * sample, signal strength, and battery level. onCreateDialog inflates the layout and keeps its
 * four text views, which the two listeners and the lifecycle methods then write. onResume blanks
 * the fields and, only when a connection exists, registers both listeners and starts status
 * updates. onPause removes the listeners and stops the updates, so readings arrive only while the
 * dialog is resumed.
 */
package com.galrelin.common.sdc.overlay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.data.DiveSample;
import com.galrelin.common.bluebuddy.communication.CommunicationEvents;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.math.UnitConverter;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.util.StreamUtils;

public class MonitorDialogFragment extends DialogFragment {
    
    /**
     * Set in onCreateDialog, which runs before onResume, so they already exist when the listeners
     * are registered.
     */
    private TextView pressureView;
    private TextView temperatureView;
    private TextView rssiView;
    private TextView batteryView;
    
    /**
     * Fills pressure and temperature from each sample; the signal and battery fields are written
     * elsewhere.
     */
    private BlueBuddyCommunicationManager.ConnectionStateListener commListener = 
        new BlueBuddyCommunicationManager.ConnectionStateListener() {
            @Override
            public void onSample(DiveSample sample) {
                if (!isAdded()) return;
                pressureView.setText(String.format(getActivity().getString(
                        R.string.pref_device_monitor_pressure_summary), 
                        sample.pressure));

                // The sample temperature is shown unchanged with the Celsius format when the
                // scuba-units preference is set; otherwise it is converted and shown with the
                // Fahrenheit format.
                if (DiveComputerPrefs.isScubaUnits(getActivity())) {
                    temperatureView.setText(String.format(getActivity().getString(
                            R.string.pref_device_monitor_temperature_summary_cels), 
                            sample.temperature));
                } else {
                    temperatureView.setText(String.format(getActivity().getString(
                            R.string.pref_device_monitor_temperature_summary_faren),
                            UnitConverter.celsiusToFahrenheit(sample.temperature)));
                }
            }
    };
    
    private CommunicationEvents.ConnectionListener connectionListener = 
        new CommunicationEvents.ConnectionListener() {

            @Override
            public void onRssiChanged(int rssi) {
                rssiView.setText(String.format(getActivity().getString(
                        R.string.pref_device_monitor_rssi_summary), 
                        rssi));
            }

            @Override
            public void onConnectionStateChanged(CommunicationEvents.ConnectionState status) {
                // Any state other than Connected blanks all four fields, battery included.
                // Connected writes nothing, so later samples fill the fields again.
                if (status != CommunicationEvents.ConnectionState.Connected) {
                    pressureView.setText(R.string.label_dcc_generic_null);
                    temperatureView.setText(R.string.label_dcc_generic_null);
                    rssiView.setText(R.string.label_dcc_generic_null);
                    batteryView.setText(R.string.label_dcc_generic_null);
                }
            }
    };    
    
    public static MonitorDialogFragment newInstance() {
        return new MonitorDialogFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The superclass dialog is discarded; the builder below creates the dialog that is
        // returned.
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_dcc_monitor, null, false);
        
        pressureView = (TextView) view.findViewById(R.id.lbl_pressure_value);
        temperatureView = (TextView) view.findViewById(R.id.lbl_temperature_value);
        rssiView = (TextView) view.findViewById(R.id.lbl_rssi_value);
        batteryView = (TextView) view.findViewById(R.id.lbl_battery_value);
        
        builder.setView(view);
        builder.setCancelable(true);
        
        // The title is the device name when the manager exists and reports a non-empty name;
        // otherwise it is the generic monitor label.
        if (BlueBuddyCommunicationManager.getInstance() != null &&
            !StreamUtils.isEmpty(BlueBuddyCommunicationManager.getInstance().getDeviceName())) {
            builder.setTitle(BlueBuddyCommunicationManager.getInstance().getDeviceName());
        } else {
            builder.setTitle(R.string.label_casedialog_sensor_monitor);
        }
        
        Dialog dialog = builder.create();
        // With setCancelable above, the dialog closes on back and on a touch outside it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners are removed whether or not a connection remains; status updates are stopped
        // only while connected.
        if (BlueBuddyCommunicationManager.getInstance() != null) {
            BlueBuddyCommunicationManager.getInstance().removeListener(commListener);
            BlueBuddyCommunicationManager.getInstance().removeConnectionListener(connectionListener);
            if (BlueBuddyCommunicationManager.getInstance().isConnected()) {
                BlueBuddyCommunicationManager.getInstance().stopStatusUpdates();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting on each resume hides values left from an earlier showing; the battery field is
        // set separately below.
        pressureView.setText(R.string.label_dcc_generic_null);
        temperatureView.setText(R.string.label_dcc_generic_null);
        rssiView.setText(R.string.label_dcc_generic_null);

        if (BlueBuddyCommunicationManager.getInstance() != null) {
            if (BlueBuddyCommunicationManager.getInstance().isConnected()) {
                // Listeners are added only if a connection exists at this moment; otherwise the
                // fields keep their placeholders until a later resume finds a connection.
                BlueBuddyCommunicationManager.getInstance().addListener(commListener);
                BlueBuddyCommunicationManager.getInstance().addConnectionListener(connectionListener);
                BlueBuddyCommunicationManager.getInstance().startStatusUpdates();
            
                // The battery level is read only here. Neither listener refreshes it, so it
                // changes on the next resume or is blanked by a disconnect.
                batteryView.setText(String.format(getActivity().getString(
                        R.string.pref_device_monitor_battery_summary), 
                        BlueBuddyCommunicationManager.getInstance().getBatteryLevel()));
            } else {
                batteryView.setText(R.string.label_dcc_generic_null);
            }
        } else {
            batteryView.setText(R.string.label_dcc_generic_null);
        }
    }
    
}
