/*
 * Supplies labels for, and carries out, the items of two device menus that act on the shared
 * Bluetooth connection manager. Menu 1 item 0 toggles the connection, using the address stored in
 * preferences, and its label follows the live connection state. Menu 1 item 1 opens the monitor
 * dialog when connected, and menu 2 item 0 repeats that action. The host supplies the fragment
 * manager for the dialog and is told when an action is done.
 */
package com.galrelin.common.sdc.control;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.overlay.MonitorDialogFragment;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.StreamUtils;

public class DeviceMenuActions {
    
    public static interface ActionHost {
        void onMenuActionHandled();
        FragmentManager getFragmentManager();
    }
    
    /**
     * Returns a string resource id, or 0 for any pair not handled, such as menu 2 item 1. Call it
     * again after a connect or disconnect, because the first label of menu 1 is read from the
     * current connection.
     */
    public static int menuLabelFor(int menuId, int menuItemIndex) {
        switch (menuId) {
        case 1:
            switch (menuItemIndex) {
            case 0:
                return BlueBuddyCommunicationManager.getInstance().isConnected() ?
                        R.string.label_casedialog_sensor_disconnect : 
                        R.string.label_casedialog_sensor_connect;
            case 1:
                return R.string.label_casedialog_sensor_monitor;
            }
            break;

        case 2:
            switch (menuItemIndex) {
            case 0:
                return R.string.label_casedialog_sensor_monitor;
            }
            break;
        }
        return 0;
    }
    
    /**
     * For both items of menu 1 and the item of menu 2, host.onMenuActionHandled runs after the
     * action, even when only a toast was shown.
     */
    public static void handleMenuAction(Context context, ActionHost host, int menuId, int menuItemIndex) {
        switch (menuId) {
        case 1:
            switch (menuItemIndex) {
            case 0:
                // Connect/Disconnect
                if (BlueBuddyCommunicationManager.getInstance().isConnected()) {
                    BlueBuddyCommunicationManager.getInstance().disconnect();
                } else {
                    String deviceAddress = AppPreferences.getDeviceAddress(context);
                    // With no stored address there is nothing to connect to, so only an error
                    // toast is shown.
                    if (StreamUtils.isEmpty(deviceAddress)) {
                        ActivityHelper.showToast(context, 
                                R.string.toast_error_no_previous_device);
                    } else {
                        String deviceName = AppPreferences.getDeviceName(context);
                        // The connect call takes only the address; the stored name is used just
                        // for the toast.
                        BlueBuddyCommunicationManager.getInstance().connect(deviceAddress);
                        ActivityHelper.showToast(context, String.format(
                                context.getString(R.string.toast_in_case_connection),
                                deviceName));
                    }
                }
                host.onMenuActionHandled();
                break;
                
            case 1:
                // Monitor
                if (BlueBuddyCommunicationManager.getInstance().isConnected()) {
                    FragmentTransaction ft = host.getFragmentManager().beginTransaction();
                    // Any monitor dialog already shown is removed in the same transaction that
                    // shows the new one, so only one stays under the tag.
                    Fragment prev = host.getFragmentManager().findFragmentByTag("monitor_dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    // Going back undoes this transaction, which dismisses the new dialog and
                    // restores any dialog removed here.
                    ft.addToBackStack(null);
        
                    // Create and show the dialog.
                    DialogFragment newFragment = MonitorDialogFragment.newInstance();
                    newFragment.show(ft, "monitor_dialog");
                } else {
                    ActivityHelper.showToast(context, 
                            R.string.toast_error_no_connection);
                }
                
                host.onMenuActionHandled();
                break;
            }
            break;

        case 2:
            // Monitor, as in menu 1
            if (menuItemIndex == 0) {
                // The delegated call also runs host.onMenuActionHandled; any other item of menu 2
                // does nothing and does not notify the host.
                handleMenuAction(context, host, 1, 1);
            }
            break;
        }
    }
}
