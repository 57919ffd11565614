/*
 * Runs a master reset on a device chosen by scanning. A child ScanFragment declared in the layout
 * reports a device, the scan listener shows a dialog asking for a password, and on OK the device
 * name selects the DCbuddy or BlueBuddy manager, which gets the device and password. An empty
 * password shows a toast instead of calling the manager. onDestroyView removes the child scan
 * fragment.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.communication.CommunicationEvents;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DCBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.fragments.ScanFragment.ScanListener;
import com.galrelin.common.bluebuddy.model.ScanResult;
import com.galrelin.common.util.StreamUtils;

public class ResetMasterFragment extends Fragment {

    private View rootView;

    private ScanFragment scanFragment;

    /**
     * Set only when OK is pressed with a password, to the manager chosen for that device.
     */
    private CommunicationEvents communicationManager;

    private ScanListener scanListener = new ScanListener() {

        @Override
        public void onScanResult(final ScanResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            // A new field is made for each scan result and used as the dialog's view.
            final EditText passwordField = new EditText(getActivity());

            DialogInterface.OnClickListener onOkClicked = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The text is read when OK is pressed, not when the dialog opens.
                    final String password = passwordField.getText().toString();
                    // When StreamUtils.isEmpty reports the password empty, only a toast is shown
                    // and no reset is sent.
                    if (StreamUtils.isEmpty(password)) {
                        Toast.makeText(getActivity(), R.string.toast_error_invalid_password,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the exact name "GalreLin-DCbuddy" selects the DCbuddy manager. Every
                        // other name falls back to BlueBuddy.
                        if ("GalreLin-DCbuddy".equals(result.device.getName())) {
                            communicationManager = DCBuddyCommunicationManager.getInstance();
                        } else {
                            communicationManager = BlueBuddyCommunicationManager.getInstance();
                        }
                        // The call's outcome is not checked here; the dialog closes right after.
                        communicationManager.masterReset(result.device, password);
                    }
                    // Dismissed in both branches, so a rejected password needs a new scan result
                    // to open the dialog again.
                    dialog.dismiss();
                }
            };

            // Cancel has no listener and just closes the dialog without a reset.
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, onOkClicked);
            builder.setMessage(R.string.dialog_reset_master_message);
            builder.setView(passwordField);
            builder.show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reset_master, container, false);
        // The layout must declare the scan fragment with id fragment_scan; otherwise this returns
        // null and the next line fails.
        scanFragment = (ScanFragment) getChildFragmentManager().findFragmentById(
                R.id.fragment_scan);
        scanFragment.setScanListener(scanListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (scanFragment != null) {
            // commitAllowingStateLoss avoids the exception a plain commit throws after the state
            // has been saved; clearing the field keeps a second call from removing it again.
            getChildFragmentManager().beginTransaction().remove(scanFragment)
                    .commitAllowingStateLoss();
            scanFragment = null;
        }
    }
}
