/*
 * Preference screen that manages whichever device connection is open, using the BlueBuddy and
 * DCbuddy manager singletons fetched in onCreate. onResume wires the preferences on every resume:
 * the disconnect entry is enabled only when either manager is connected, the proximity range gets
 * a summary updater, reset opens ResetFragment, and the auto-disconnect toggle is forwarded to
 * both managers. onPreferenceTreeClick handles the disconnect entry.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DCBuddyCommunicationManager;
import com.galrelin.common.ui.fragments.BasePreferenceFragment;
import com.galrelin.common.ui.preferences.listeners.SummaryUpdater;

/**
 * Fragment for managing the current device
 */
public class DeviceManagerFragment extends BasePreferenceFragment {

    private BlueBuddyCommunicationManager manager;
    private DCBuddyCommunicationManager dcManager;

    /**
     * Base-class hook left empty; the preferences are wired in onResume instead.
     */
    @Override
    protected void setupPreferences(PreferenceScreen preferenceScreen) {
        // Nothing to do here
    }

    @Override
    protected void updatePreferences(PreferenceScreen preferenceScreen) {
        // Nothing to do here
    }

    private OnPreferenceChangeListener preferenceListener = new OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The auto-disconnect preference must deliver a Boolean; any other value type would
            // fail this cast.
            Boolean value = (Boolean) newValue;
            if (manager != null) {
                // Both managers get the same flag and the same 180 argument, whether or not they
                // are connected.
                manager.setAutoDisconnect(value, 180);
            }
            if (dcManager != null) {
                dcManager.setAutoDisconnect(value, 180);
            }
            // Returning true lets the preference keep the new value.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_device_manager);
        manager = BlueBuddyCommunicationManager.getInstance();
        dcManager = DCBuddyCommunicationManager.getInstance();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        if (preference.getKey().equals("device_manage_disconnect")) {
            // BlueBuddy is checked first, so if both managers are connected only the BlueBuddy
            // connection is closed by this click.
            if (manager != null && manager.isConnected()) {
                manager.disconnect();
            } else if (dcManager != null && dcManager.isConnected()) {
                dcManager.disconnect();
            } else {
                Toast.makeText(getActivity(), R.string.toast_error_no_connection,
                        Toast.LENGTH_LONG).show();
            }
            // Disabled after every click, even when there was nothing to disconnect; the next
            // onResume enables it again if a connection exists.
            preference.setEnabled(false);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean connected = (manager != null && manager.isConnected());
        boolean connectedDC = (dcManager != null && dcManager.isConnected());
        // Setup disconnect button
        Preference manageDisconnect = findPreference("device_manage_disconnect");
        // Enabled when either manager reports a connection.
        manageDisconnect.setEnabled(connected || connectedDC);

        // Setup proximity range changing summary
        Preference proximityRange = findPreference("device_manage_byproximity_range");
        // A new listener is set on every resume and replaces the previous one.
        proximityRange
                .setOnPreferenceChangeListener(new SummaryUpdater(
                        proximityRange,
                        R.string.pref_device_manage_proximity_range_summary));

        // Setup reset preference to open the reset fragment
        Preference reset = findPreference("device_manage_reset");
        reset.setFragment(ResetFragment.class.getName());

        // Setup Auto Disconnect listener
        Preference manageAutoDisconnect = findPreference("device_manage_autodisconnect");
        // Reuses the single listener field, so both managers are updated from one place.
        manageAutoDisconnect.setOnPreferenceChangeListener(preferenceListener);
    }
}
