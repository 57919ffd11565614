/*
 * Static helpers for Android activities. They find the Activity or Application behind a Context,
 * check whether an intent resolves to an activity, and adjust window brightness, keep-screen-on
 * and orientation. They also show long toasts, refresh the options menu and turn on the action
 * bar's up button. No state is kept; each method acts only on its arguments.
 */
package com.galrelin.common.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ActivityHelper
{
	/**
	 * Walks down the chain of base contexts and returns the first one that is an Activity, or null
	 * when the chain reaches a context that is not a ContextWrapper.
	 */
	public static Activity getActivity(Context context)
	{
		Activity ret = null;
		Context current = context;
		
		try
		{
			// A null context fails the instanceof test, so null input skips the loop and gives
			// null.
			while (current instanceof ContextWrapper && ret == null)
			{
				if (current instanceof Activity)
					ret = (Activity)current;
				else
					current = ((ContextWrapper)current).getBaseContext();
			}
		}
		catch (ClassCastException ex)
		{
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Returns the context itself when it is an Application, otherwise its application context when
	 * that is one, otherwise null; a null context gives null.
	 */
	public static Application getApplication(Context context)
	{
		Application ret = null;
		
		try
		{
			Context app = context instanceof Application ? context :
					context != null && context.getApplicationContext() instanceof Application ?
					context.getApplicationContext() : null;
			
			ret = (Application)app;
		}
		catch (ClassCastException ex)
		{
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * True when at least one activity matches. MATCH_DEFAULT_ONLY limits the match to activities
	 * that accept CATEGORY_DEFAULT, which is what startActivity resolves against.
	 */
	public static boolean canHandleIntent(final Context context, final Intent intent)
	{
		final List<ResolveInfo> activities = queryActivities(context, intent);
		if (activities.size() > 0)
			return true;
		
		return false;
	}
	
	public static List<ResolveInfo> queryActivities(final Context context, final Intent intent)
	{
		final PackageManager pm = context.getPackageManager();
		return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	}
	
	/**
	 * Brightness follows WindowManager.LayoutParams.screenBrightness: 0 to 1 sets this window's
	 * level, and a negative value defers to the user preference. Returns false when there is no
	 * activity or window.
	 */
	public static boolean setScreenBrightness(Activity activity, float brightness)
	{
		if (activity == null || activity.getWindow() == null)
			return false;
		
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		if (lp == null)
			return false;
		
		lp.screenBrightness = brightness;
		// Changing the fields of lp does not reach the window until the attributes are set back.
		activity.getWindow().setAttributes(lp);
		
		return true;
	}
	
	/**
	 * Uses Toast.LENGTH_LONG, centered on screen with no offset; the other overloads differ only
	 * in taking text or a custom gravity.
	 */
	public static void showToast(final Context context, final int textId)
	{
		showToast(context, textId, Gravity.CENTER);
	}
	
	public static void showToast(final Context context, final int textId, int gravity)
	{
		final Toast toast = Toast.makeText(context, textId, Toast.LENGTH_LONG);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}
	
	public static void showToast(final Context context, final String text)
	{
		showToast(context, text, Gravity.CENTER);
	}
	
	public static void showToast(final Context context, final String text, int gravity)
	{
		final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}
	
	public static void setOrientation(final Activity activity, final int orientationRequest)
	{
		activity.setRequestedOrientation(orientationRequest);
	}
	
	/**
	 * Replaces the current orientation request with a fixed portrait or landscape request that
	 * matches the configuration in effect now.
	 */
	public static void lockToCurrentOrientation(final Activity activity)
	{
		final int orientation = activity.getResources().getConfiguration().orientation;
		
		// No lock is requested if the orientation was of an unexpected type.
		switch (orientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
		}
	}
	
	/**
	 * UNSPECIFIED lets the system choose the orientation again after a lock.
	 */
	public static void unlockOrientation(final Activity activity)
	{
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * The flag applies to this activity's window only, so the screen can turn off again once the
	 * window is no longer shown.
	 */
	public static void keepScreenOn(final Activity activity)
	{
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public static void allowScreenOff(final Activity activity)
	{
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Below API 11 the method is looked up by name among the public methods of the activity's
	 * runtime class. The first match is invoked, a failure is only printed, and no match does
	 * nothing. From API 11 it is called directly.
	 */
	public static void invalidateMenu(final Activity activity)
	{
		// Added in API level 11
		if (Build.VERSION.SDK_INT < 11)
		{
			for (Method method : activity.getClass().getMethods())
			{
				if (method.getName().equals("invalidateOptionsMenu"))
				{
					try { method.invoke(activity); }
					catch (IllegalArgumentException e) { e.printStackTrace(); }
					catch (IllegalAccessException e) { e.printStackTrace(); }
					catch (InvocationTargetException e) { e.printStackTrace(); }
					return;
				}
			}
		}
		else
		{
			activity.invalidateOptionsMenu();
		}
	}
	
	/**
	 * Activates support for platform home button capabilities appropriate for the device.
	 * @param activity The activity to enable up-home on.
	 * @return true if the home button support is enabled. false for SDK versions less than 16.
	 */
	public static boolean enableHomeUp(Activity activity)
	{
		if (Build.VERSION.SDK_INT < 16)
			return false;
		
		// Additionally only show home as up when an activity can be launched as up (i.e. a parent activity is defined).
		if (activity.getParentActivityIntent() != null && activity.getActionBar() != null)
		{
			activity.getActionBar().setDisplayHomeAsUpEnabled(true);
			return true;
		}
		
		return false;
	}
}
