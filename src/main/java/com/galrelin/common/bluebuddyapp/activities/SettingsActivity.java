/*
 * A header-based preference activity whose headers come from prefs_settings_headers, each opening
 * a fragment. onAttachFragment wires the fragments that need the activity: the scan fragment gets
 * the sensor listener, the reset fragments get this activity as callbacks, and auto-log gets the
 * unit setting. isValidFragment limits which fragments the activity may show.
 */
package com.galrelin.common.bluebuddyapp.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.fragments.AutoLogFragment;
import com.galrelin.common.bluebuddy.fragments.ResetFragment;
import com.galrelin.common.bluebuddy.fragments.ResetMasterFragment;
import com.galrelin.common.bluebuddy.fragments.ResetRestoreFragment;
import com.galrelin.common.bluebuddy.fragments.ScanFragment;
import com.galrelin.common.bluebuddy.model.ScanResult;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.ui.activities.DelegatingPreferenceActivity;

import java.util.List;

/**
 * The settings screen: the sensor to connect (a scan), the device manager with its reset and
 * recover screens, auto-log, and the groups of settings the app reads. Opened from the menu and
 * from the services' notification.
 */
public class SettingsActivity extends DelegatingPreferenceActivity implements ResetFragment.ResetCallbacks {

	/** Connects the sensor picked in the scan and keeps it for later connections */
	private ScanFragment.ScanListener sensorListener = new ScanFragment.ScanListener() {
		@Override
		public void onScanResult(ScanResult result) {
			BlueBuddyCommunicationManager manager = BlueBuddyCommunicationManager.getInstance();
			// Connects first, then saves. The name and type are whatever the manager reports right
			// after connect is called, and all three values go in one apply.
			manager.connect(result.device.getAddress());
			PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit()
					.putString("device_address", result.device.getAddress())
					.putString("device_name", manager.getDeviceName())
					.putString("device_type", manager.getDeviceType()).apply();
		}
	};

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.prefs_settings_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// The platform refuses any fragment for which this returns false. Only classes in the
		// bluebuddy fragments package and GroupFragment are allowed, so a header or intent that
		// names any other class is rejected.
		return fragmentName.startsWith("com.galrelin.common.bluebuddy.fragments.") || fragmentName.equals(GroupFragment.class.getName());
	}

	/** Opens the settings group whose preference XML has the given name */
	public static Intent createGroupIntent(Context context, String xml) {
		// The intent names GroupFragment with an xml argument: createGroupIntent(c, "x") shows the
		// group from res/xml/x.xml.
		Bundle args = new Bundle();
		args.putString("xml", xml);
		return new Intent(context, SettingsActivity.class).putExtra(EXTRA_SHOW_FRAGMENT, GroupFragment.class.getName())
				.putExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
	}

	/** A group of settings: the preference XML named in its "xml" argument (a header's extra) */
	public static class GroupFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The name is resolved at run time; getIdentifier returns 0 for an unknown name, and
			// loading resource 0 fails.
			addPreferencesFromResource(getResources().getIdentifier(getArguments().getString("xml"), "xml", getActivity().getPackageName()));
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Runs as each fragment attaches, before it is shown, so the listener and callbacks are in
		// place before the user can tap.
		if (fragment instanceof ScanFragment) {
			((ScanFragment) fragment).setScanListener(sensorListener);
		} else if (fragment instanceof ResetFragment) {
			((ResetFragment) fragment).setCallbacks(this);
		} else if (fragment instanceof AutoLogFragment) {
			((AutoLogFragment) fragment).setUseMetric(AppPreferences.isMetric(this));
		}
	}

	@Override
	public void onRecover() {
		// Called by the reset fragment; each callback opens the matching panel without arguments.
		startPreferencePanel(ResetRestoreFragment.class.getName(), null, R.string.title_reset_restore, null, null, 0);
	}

	@Override
	public void onMasterReset() {
		startPreferencePanel(ResetMasterFragment.class.getName(), null, R.string.title_reset_master, null, null, 0);
	}
}
