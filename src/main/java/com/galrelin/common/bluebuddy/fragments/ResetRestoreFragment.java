/*
 * Restores a device chosen by scanning. A child ScanFragment declared in the layout reports a
 * device, the scan listener asks for a password in a dialog, and on OK the device name selects the
 * DCbuddy or BlueBuddy manager, whose restore method gets the device and password. An empty
 * password shows a toast and nothing is sent. onDestroyView removes the child scan fragment.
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

public class ResetRestoreFragment extends Fragment {

    private View rootView;

    private ScanFragment scanFragment;

    /**
     * Assigned only when OK is pressed with a password, to the manager that matches the device
     * name.
     */
    private CommunicationEvents communicationManager;

    private ScanListener scanListener = new ScanListener() {

        @Override
        public void onScanResult(final ScanResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            // Each scan result gets its own input field, used as the dialog's view.
            final EditText passwordField = new EditText(getActivity());

            DialogInterface.OnClickListener onOkClicked = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Read at the moment OK is pressed, so it holds whatever the user typed.
                    final String password = passwordField.getText().toString();
                    // If StreamUtils.isEmpty reports the password empty, the user gets a toast and
                    // restore is not called.
                    if (StreamUtils.isEmpty(password)) {
                        Toast.makeText(getActivity(), R.string.toast_error_invalid_password,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The DCbuddy manager is used only for the exact name "GalreLin-DCbuddy".
                        // All other devices use BlueBuddy.
                        if ("GalreLin-DCbuddy".equals(result.device.getName())) {
                            communicationManager = DCBuddyCommunicationManager.getInstance();
                        } else {
                            communicationManager = BlueBuddyCommunicationManager.getInstance();
                        }
                        // The result of restore is not checked; the dialog is dismissed straight
                        // after.
                        communicationManager.restore(result.device, password);
                    }
                    // Closed in either branch, so after an empty password another scan result is
                    // needed to reopen the dialog.
                    dialog.dismiss();
                }
            };

            // A null listener makes cancel only close the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, onOkClicked);
            builder.setMessage(R.string.dialog_reset_restore_message);
            builder.setView(passwordField);
            builder.show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reset_restore, container, false);
        // fragment_reset_restore must declare a ScanFragment with id fragment_scan, or this lookup
        // gives null and setScanListener fails.
        scanFragment = (ScanFragment) getChildFragmentManager().findFragmentById(
                R.id.fragment_scan);
        scanFragment.setScanListener(scanListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (scanFragment != null) {
            // A plain commit would throw once the state has been saved, so commitAllowingStateLoss
            // is used; nulling the field prevents a repeated removal.
            getChildFragmentManager().beginTransaction().remove(scanFragment)
                    .commitAllowingStateLoss();
            scanFragment = null;
        }
    }
}
