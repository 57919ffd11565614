/*
 * Reads and writes camera, sharing and account settings in the application's default
 * SharedPreferences through static methods, so the class holds no state of its own and every call
 * fetches the preferences object afresh. Setters build an Editor, put one or more values and
 * commit synchronously on the calling thread. Getters return a fixed default when a key is absent.
 * Enum settings are saved as ordinals and turned back into constants through values(). Some keys
 * carry a long namespaced prefix while others are short, so each getter must use exactly the key
 * its writer used.
 */
package com.galrelin.common.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrelin.common.camera.util.CameraViews;

public class CameraPrefs {

    public static final CharSequence GROUP_SHARE_ACTION = "group_share_action";
    public static final CharSequence SCREEN_SHARE_SETTINGS = "screen_share_settings";


    /**
     * Persisted by ordinal, so reordering or inserting constants changes which mode previously
     * saved values map to; new constants belong at the end.
     */
    public static enum CameraMode {
        SingleShot,
        Burst,
        Video
    }

    public static CameraMode getCameraMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "com.galrelin.watershot.CAMERA_MODE";
        // Indexes values() with the stored ordinal, falling back to SingleShot's ordinal when
        // nothing is stored; the stored int must be a valid ordinal for the lookup to succeed.
        return CameraMode.values()[prefs.getInt(key, CameraMode.SingleShot.ordinal())];
    }
    public static void setCameraMode(CameraMode mode, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("com.galrelin.watershot.CAMERA_MODE", mode.ordinal());
        // commit() persists synchronously on the calling thread, so the write is on disk before
        // this method returns.
        editor.commit();
    }

    public static void setCameraOrientation(int orientation, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("com.galrelin.watershot.cam_orientation", orientation);
        // The same value is also stored as a decimal string under a short key, so 90 becomes both
        // int 90 and the string "90"; getCameraOrientation reads only the int copy.
        editor.putString("cam_orientation", String.format("%d", orientation));
        editor.commit();
    }

    public static void setCameraFacingDir(int facingDir, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("com.galrelin.watershot.cam_facing_dir", facingDir);
        // As with orientation, writes an int and its string form under two keys;
        // getCameraFacingDir reads the int key.
        editor.putString("cam_facing_dir", String.format("%d", facingDir));
        editor.commit();
    }

    public static int getCameraOrientation(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "com.galrelin.watershot.cam_orientation";
        return prefs.getInt(key, 0);
    }

    public static CameraViews.Housing getHousingModel(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "com.galrelin.watershot.cam_housing_model";
        // Same ordinal lookup as getCameraMode, defaulting to WatershotGalaxyHousing; no setter
        // for this key appears in this class.
        return CameraViews.Housing.values()[prefs.getInt(key, CameraViews.Housing.WatershotGalaxyHousing.ordinal())];
    }

    public static CameraViews.DeviceType getPhoneModel(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "com.galrelin.watershot.cam_phone_model";
        // Defaults to AutoDetect when nothing has been stored, with the same valid-ordinal
        // requirement.
        return CameraViews.DeviceType.values()[prefs.getInt(key, CameraViews.DeviceType.AutoDetect.ordinal())];
    }
    public static int getCameraPanelSize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "com.galrelin.watershot.cam_panel_size";
        // Defaults to 2 when unset.
        return prefs.getInt(key, 2);
    }
    public static boolean isGpsEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "cam_gps";
        // Uses a short key and defaults to enabled.
        return prefs.getBoolean(key, true);
    }
    public static boolean isPurchasesRestored(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "com.galrelin.watershot.purchases_restored";
        // Defaults to true when the key is absent; resetPurchasesRestored stores false, and no
        // method here sets it back to true.
        return prefs.getBoolean(key, true);
    }
    public static void resetPurchasesRestored(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("com.galrelin.watershot.purchases_restored", false);
        editor.commit();
    }
    public static int getButtonDelayMillis(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "cam_button_delay";
        // The preference holds seconds as a float and is scaled to milliseconds, with the cast
        // truncating: the default 2 gives 2000, and 1.25 gives 1250.
        return (int)(1000f * prefs.getFloat(key, 2f));
    }
    public static boolean isSleepModeOff(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "com.galrelin.watershot.cam_sleep_mode";
        int value = prefs.getInt(key, 0);
        // Only a stored 0 counts as sleep mode off, and because the absent-key default is also 0,
        // this returns true until some other value is stored.
        return value == 0;
    }
    public static int getSleepTimer(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "cam_sleep_timer";
        // Defaults to 30 when unset; getVideoTimer uses the same default.
        return prefs.getInt(key, 30);
    }
    public static boolean isVideoTimerOn(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "cam_video_timer_on";
        // Defaults to false, so the video timer is off until the key is set.
        return prefs.getBoolean(key, false);
    }
    public static int getVideoTimer(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "cam_video_timer";
        return prefs.getInt(key, 30);
    }
    public static int getBurstCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "cam_burst_count";
        // Defaults to 3 shots when unset.
        return prefs.getInt(key, 3);
    }

    public static int getCameraFacingDir(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the int copy written by setCameraFacingDir, defaulting to 0.
        String key = "com.galrelin.watershot.cam_facing_dir";
        return prefs.getInt(key, 0);
    }

    public static void setSavingLocation(int dir, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("com.galrelin.watershot.cam_saving_location", dir);
        editor.commit();
    }

    public static void setUserConservatism(int value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Maps 0, 1 and 2 to the codes "m", "c" and "l"; any other value writes nothing, yet
        // commit still runs and the previous code stays in place.
        switch(value) {
            case 0: editor.putString("user_conservatism", "m"); break;
            case 1: editor.putString("user_conservatism", "c"); break;
            case 2: editor.putString("user_conservatism", "l"); break;
        }
        editor.commit();
    }
    public static void setUserUnits(int value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Only 0 maps to "m"; every other value, including negatives, stores "i".
        switch(value) {
            case 0: editor.putString("user_units", "m"); break;
            default: editor.putString("user_units", "i"); break;
        }
        editor.commit();
    }


    public static int getSavingLocation(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "com.galrelin.watershot.cam_saving_location";
        // Reads the int written by setSavingLocation, defaulting to 0.
        return prefs.getInt(key, 0);
    }

    public static boolean isSavingPhotos(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "com.galrelin.watershot.cam_saving_photos";
        // True only when the stored int is exactly 1, so the absent-key default of 0 gives false.
        return prefs.getInt(key, 0) == 1;
    }
    public static String getShareMessage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "sharing_message";
        // The resource default is looked up on every call, even when a message is stored, because
        // the argument is evaluated before getString runs.
        return prefs.getString(key, context.getString(R.string.pref_share_message_default));
    }
    public static String getTwitterToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "com.galrelin.watershot.twitter_oatuh_token";
        // Returns an empty string rather than null when nothing is stored; getTwitterSecret
        // behaves the same way.
        return prefs.getString(key , "");
    }
    public static void setTwitterToken(String token, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String key = "com.galrelin.watershot.twitter_oatuh_token";
        editor.putString(key, token);
        editor.commit();
    }
    public static String getTwitterSecret(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "com.galrelin.watershot.twitter_oatuh_secret";
        return prefs.getString(key , "");
    }
    public static void setTwitterSecret(String secret, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String key = "com.galrelin.watershot.twitter_oatuh_secret";
        editor.putString(key, secret);
        editor.commit();
    }

}
