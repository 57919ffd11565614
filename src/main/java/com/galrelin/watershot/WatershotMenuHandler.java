/*
 * Supplies the app's options menu and its actions as a lazily created singleton. createMenu shows
 * either login or logout, depending on whether a server session is live or a login is stored.
 * handleMenuItem starts login through static fields on LoginActivity, opens the info screen, asks
 * for confirmation before logging out, or offers two ways to create a dive log. For log creation,
 * the handler saves the calling activity in a field first, and the dialog listener later reads it.
 * The navigation drawer hooks do nothing.
 */
package com.galrelin.watershot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.galrelin.common.licensing.LicenseChecks;
import com.galrelin.common.licensing.LoginResult;
import com.galrelin.common.licensing.divepal.DivePalLicense;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.activities.DiveDownloadActivity;
import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.ui.activities.InfoActivity;
import com.galrelin.common.ui.activities.MenuCallback;
import com.galrelin.common.ui.activities.NavigationDrawerActivity;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.StreamUtils;

/**
 * Single menu callback, installed as DiveLogExtensions.activityHandler at application start.
 */
public class WatershotMenuHandler extends MenuCallback
{
    /**
     * Created on the first getInstance call; the private constructor means other code can reach
     * the object only through getInstance.
     */
    private static WatershotMenuHandler instance;

    private WatershotMenuHandler()
    {
    }

    public static WatershotMenuHandler getInstance()
    {
        if (instance == null)
        {
            instance = new WatershotMenuHandler();
        }
        return instance;
    }

    @Override
    public void attachDrawer(NavigationDrawerActivity activity)
    {
    }

    @Override
    public void createMenu(Activity activity, Menu menu)
    {
        // set up menu
        if (inflateMenu(activity, R.menu.common, menu))
        {
            // A stored login counts only if the stored flag is set and either a user login or a
            // device login is present.
            boolean isLoggedIn = WatershotServerComms.getInstance().isLoggedIn();
            boolean hasStoredLogin = LicenseChecks.hasStoredLogin() && (LicenseChecks.getStoredUserLogin() != null || LicenseChecks.getStoredDeviceLogin() != null);

            // Exactly one of the two items is removed, so login shows only when there is neither a
            // live session nor a usable stored login.
            if (isLoggedIn || hasStoredLogin)
                menu.removeItem(R.id.menu_login);
            else
                menu.removeItem(R.id.menu_logout);
        }
    }

    @Override
    public boolean handleItem(NavigationDrawerActivity activity, int index, FragmentTransaction ft)
    {
        // No drawer item is handled here, so false is always returned.
        return false;
    }

    /**
     * Set by the add item just before the create-log dialog is shown, and read when that dialog
     * reports a choice; it keeps a reference to the last activity that used it.
     */
    private Activity activity;
    private DialogInterface.OnClickListener createLogListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int index)
        {
            // The index is the position of the chosen entry in R.array.dialog_createlog_options: 0
            // creates a log by hand, 1 downloads from a BlueBuddy.
            switch (index)
            {
                case 0:
                {
                    // The header is built and stored in the static field before the activity
                    // starts, so it is in place when DiveLogCompoundActivity opens.
                    DiveLogCompoundActivity.pendingHeader = DiveLogFactory.createHeader(3, activity);
                    Intent intent = new Intent(activity, DiveLogCompoundActivity.class);
	                AppPreferences.markUserUnits(intent);
                    activity.startActivity(intent);
                }
                break;
                case 1:
                {
                    // Blocks only when no BlueBuddy is connected and no device address is stored;
                    // a paired but disconnected device still goes on to the download screen.
                    if (!BlueBuddyCommunicationManager.getInstance().isConnected() &&
                            StreamUtils.isEmpty(AppPreferences.getDeviceAddress(activity)))
                    {
                        // no BlueBuddy connected or paired
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.dialog_createlog_title);
                        builder.setMessage(R.string.dialog_createlog_bluebuddy_noconnection);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                        // This break leaves the switch, so the download activity is not started.
                        break;
                    }

                    Intent intent = new Intent(activity, DiveDownloadActivity.class);
                    intent.putExtra("com.galrelin.common.bluebuddy.activities.SUPPRESS_OPTIONS", true);
                    activity.startActivity(intent);
                }
                break;
                default:
                {
                    // Any other index, such as a cancel, just closes the dialog.
                    dialog.dismiss();
                }
            }
        }
    };

    /**
     * Keeps the DivePal license from the login result, runs postAction and returns true.
     */
    private LoginActivity.LoginCallback loginCallback = new LoginActivity.LoginCallback()
    {
        @Override
        public boolean proceed(Context context, String username, LoginResult loginResult, int loginType, Runnable postAction)
        {
            // keep dive pal license
            DiveLogExtensions.divePalLicense = new DivePalLicense(loginResult);
            postAction.run();
            return true;
        }
    };

    @Override
    public boolean handleMenuItem(final Activity activity, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_login:
            {
                // Both static fields must be set before LoginActivity starts, because they are its
                // only link to the account service and this callback.
                LoginActivity.accountService = WatershotServerComms.getInstance();
	            LoginActivity.loginCallback = loginCallback;
                activity.startActivity(new Intent(activity, LoginActivity.class));
            }
            break;
            case R.id.menu_about:
            {
                activity.startActivity(new Intent(activity, InfoActivity.class));
            }
            break;
            case R.id.menu_logout:
            {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(R.string.menuitem_logout);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.cancel();
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // A server logout is sent only for a live session; its success refreshes
                        // the menu and drops the DivePal license, while errors are ignored.
                        if (WatershotServerComms.getInstance().isLoggedIn())
                        {
                            WatershotServerComms.getInstance().logout(new ResultCallback<LoginResult>()
                            {
                                @Override
                                public void onResult(LoginResult loginResult)
                                {
                                    ActivityHelper.invalidateMenu(activity);
                                    DiveLogExtensions.divePalLicense = null;
                                }

                                @Override
                                public void onError(String errorMessage)
                                {
                                }
                            });
                        }

                        // The hashed password is cleared with a synchronous commit, whether or not
                        // a server logout was sent.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("hashed_password", null);
                        editor.commit();

                        // Clearing a stored login changes which item createMenu removes, so the
                        // menu is invalidated right after.
                        if (LicenseChecks.hasStoredLogin())
                        {
                            LicenseChecks.clearLogin(activity);
                            ActivityHelper.invalidateMenu(activity);
                        }

                        dialogInterface.dismiss();
                    }
                });
                builder.setIcon(R.drawable.ic_dialog_logout);
                // The name shown comes from the "user" preference, and the comms username is used
                // when that preference is absent.
                builder.setMessage(String.format(activity.getString(R.string.dialog_signout),
                        prefs.getString("user", WatershotServerComms.getInstance().getUsername())));
                builder.show();
            }
            break;
            case R.id.menuitem_add:
            {
                // Saved for createLogListener, which has no other way to reach the activity.
                this.activity = activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.dialog_createlog_title);
                builder.setItems(R.array.dialog_createlog_options, createLogListener);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
            break;
            default:
            {
                // Unhandled items return false; every handled case reaches the true below.
                return false;
            }
        }

        return true;
    }
}
