/*
 * Checks, requests and reads runtime permissions through the support library, tagging each request
 * with one fixed request code. requestPermissions starts a request, optionally after an
 * explanation dialog. permissionsGranted later reads the result by matching that code.
 */
package com.galrelin.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper
{
	private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 1028;
	
	/**
	 * True only if the request code is the one this class sends and each permission in requiredAll
	 * appears in permissions with a granted result at the same index. An absent or denied
	 * permission gives false. With no required permissions and a matching code, it returns true.
	 */
	public static boolean permissionsGranted(int requestCode, final String permissions[],
			final int[] grantResults, final String... requiredAll)
	{
		if (requestCode != REQUEST_PERMISSIONS_REQUEST_CODE || permissions == null || grantResults == null)
			return false;
		
		for (final String request : requiredAll)
		{
			boolean match = false;
			for (int i = 0; i < permissions.length; i++)
			{
				if (permissions[i].equals(request))
				{
					match = grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED;
					break;
				}
			}
			
			if (!match)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true only when all permissions are already held. Otherwise it returns false, and the
	 * outcome arrives later through the activity's permission result callback.
	 */
	public static boolean requestPermissions(final Activity activity, final int explanationResId,
			final String... permissions)
	{
		if (!hasPermissions(activity, permissions))
		{
			// An explanation is shown if one is given and any permission asks for a rationale.
			boolean needExplanation = false;
			if (explanationResId != 0)
			{
				for (String permission : permissions)
				{
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
					{
						needExplanation = true;
						break;
					}
				}
			}
			
			if (needExplanation)
			{
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
				alertBuilder.setMessage(explanationResId);
				alertBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Calling again with 0 skips the explanation, so the dialog appears at
						// most once per request.
						requestPermissions(activity, 0, permissions);
					}
				});
				// The dialog is not cancelable, so it closes only through OK, which then makes the
				// request.
				alertBuilder.setCancelable(false);
				
				alertBuilder.show();
			}
			else
			{
				ActivityCompat.requestPermissions(activity, permissions,
						REQUEST_PERMISSIONS_REQUEST_CODE);
			}
			
			return false;
		}
		
		return true;
	}
	
	public static boolean hasPermissions(final Context context, final String... permissions)
	{
		for (final String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		
		return true;
	}
}
