/*
 * Static helpers that inflate camera overlay layouts, append each one to the given parent, and
 * return it. The layout for the manual-focus buttons depends on both the housing and the phone
 * model. The model is found by matching Build.MODEL against the Galaxy S3 and S4 tables below. The
 * result of that detection is cached in a static field after the first call.
 */
package com.galrelin.common.camera.util;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrelin.common.camera.R;

public class CameraViews
{
	public static float scaleFactor = 1.0f;
	
	public enum Housing
	{
		BonicaHousing,
		IpixHousing,
		SeashellSsgHousing,
		WatershotGalaxyHousing,
		Unknown
	}
	
	public enum DeviceType
	{
		AutoDetect,
		GalaxyS4,
		GalaxyS3,
		Unknown
	}
	
	/**
	 * Model codes are matched as substrings of the upper-cased Build.MODEL, so a longer name that
	 * contains one of these codes also matches.
	 */
	private static final String[] galaxyS3Models = new String[] {
		"GT-I9300",
		"GT-I9305",
		"GT-I9308",
		"SHV-E210K",
		"SHV-E210L",
		"SHV-E210S",
		"SGH-T999",
		"SGH-I747",
		"SGH-N064",
		"SGH-N035",
		"SGH-I535",
		"SCH-J021",
		"SCH-R530",
		"SCH-I535",
		"SCH-S960L",
		"SCH-S968C",
		"SCH-I939",
		"SPH-L710",
	};
	
	private static final String[] galaxyS4Models = new String[] {
		"GT-I9500",
		"GT-I9502",
		"GT-I9505",
		"GT-I9505G",
		"GT-I9506",
		"GT-I9508",
		"SHV-E300K",
		"SHV-E300L",
		"SHV-E300S",
		"SHV-E330K",
		"SHV-E330L",
		"SHV-E330S",
		"SGH-I337",
		"SGH-I337M",
		"SGH-M919",
		"SGH-N045",
		"SGH-M919V",
		"SCH-I545",
		"SCH-R970",
		"SCH-I959",
		"SCH-R970X",
		"SCH-R970C",
		"SPH-L720"
	};
	
	/**
	 * Stays null until detectDeviceType first runs, then holds that result for the rest of the
	 * process.
	 */
	private static DeviceType cachedDeviceType = null;
	
	public static enum ViewSize
	{
		Small,
		Large
	}
	
	/**
	 * With a null root, the layout's own root layout attributes are not applied, so addView gives
	 * the view default layout params for the holder.
	 */
	public static View addDialogView(ViewGroup holderView, LayoutInflater inflater)
	{
		View view = inflater.inflate(R.layout.include_camera_dialog, null);
		holderView.addView(view);
		return view;
	}
	
	public static View addStatusView(ViewGroup holderView, LayoutInflater inflater, int statusTextResId)
	{
		View view = inflater.inflate(R.layout.include_camera_pending_status, null);
		holderView.addView(view);
		// A resource id of zero or below leaves the label with its text from the layout.
		if (statusTextResId > 0)
			((TextView)view.findViewById(R.id.label_status)).setText(statusTextResId);
		return view;
	}
	
	public static View addModeView(ViewGroup holderView, LayoutInflater inflater, ViewSize size)
	{
		int resId = 0;
		// Any value other than Small gets the large layout.
		switch (size)
		{
			case Small:
				resId = R.layout.include_camera_mode_small;
				break;
			case Large:
			default:
				resId = R.layout.include_camera_mode_large;
				break;
		}
		
		View view = null;
		if (resId > 0)
		{
			view = inflater.inflate(resId, null);
			holderView.addView(view);
		}
		
		return view;
	}
	
	/**
	 * AutoDetect is resolved first. GalaxyS4 and Unknown share the S4 layouts. For the housing,
	 * Bonica and Seashell share the seashell_ssg layout, and Watershot and Unknown fall to the
	 * watershot layout. For example, GalaxyS3 with BonicaHousing gives
	 * include_camera_mf_buttons_seashell_ssg_s3.
	 */
	public static View addMfButtonsView(ViewGroup holderView, LayoutInflater inflater, DeviceType deviceType, Housing housing)
	{
		// Automatically detect Galaxy S III or S IV.
		if (deviceType == DeviceType.AutoDetect)
			deviceType = detectDeviceType();
		
		int resId = 0;
		// Determine layout id based on housing and device.
		switch (deviceType)
		{
			case GalaxyS4:
			case Unknown:
			default:
				switch (housing)
				{
					case IpixHousing:
						resId = R.layout.include_camera_mf_buttons_ipix_s4;
						break;
					case BonicaHousing:
					case SeashellSsgHousing:
						resId = R.layout.include_camera_mf_buttons_seashell_ssg_s4;
						break;
					default:
						resId = R.layout.include_camera_mf_buttons_watershot_housing_s4;
						break;
				}
				break;
			case GalaxyS3:
				switch (housing)
				{
					case IpixHousing:
						resId = R.layout.include_camera_mf_buttons_ipix_s3;
						break;
					case BonicaHousing:
					case SeashellSsgHousing:
						resId = R.layout.include_camera_mf_buttons_seashell_ssg_s3;
						break;
					default:
						resId = R.layout.include_camera_mf_buttons_watershot_housing_s3;
						break;
				}
				break;
		}
		
		View view = null;
		if (resId > 0)
		{
			view = inflater.inflate(resId, null);
			holderView.addView(view);
		}
		
		return view;
	}
	
	/**
	 * Checks the S4 table before the S3 table and returns the first match. For example, a model of
	 * "samsung-sgh-i747" is upper-cased, contains "SGH-I747", and gives GalaxyS3. A null model, or
	 * a model with no match, caches Unknown. Later calls return the cached value without reading
	 * Build.MODEL again.
	 */
	public static DeviceType detectDeviceType()
	{
		if (cachedDeviceType != null)
			return cachedDeviceType;
		
		// Automatically detect Galaxy S III or Galaxy S IV.
		String model = Build.MODEL;
		if (model != null)
		{
			model = model.toUpperCase();
			
			// Check for Galaxy S IV.
			for (String curModel : galaxyS4Models)
			{
				if (model.contains(curModel))
				{
					cachedDeviceType = DeviceType.GalaxyS4;
					return cachedDeviceType;
				}
			}
			
			// Check for Galaxy S III.
			for (String curModel : galaxyS3Models)
			{
				if (model.contains(curModel))
				{
					cachedDeviceType = DeviceType.GalaxyS3;
					return cachedDeviceType;
				}
			}
			
			cachedDeviceType = DeviceType.Unknown;
			return cachedDeviceType;
		}
		
		cachedDeviceType = DeviceType.Unknown;
		return cachedDeviceType;
	}
	
	public static View addGpsView(ViewGroup holderView, LayoutInflater inflater)
	{
		View view = inflater.inflate(R.layout.include_camera_gps, null);
		holderView.addView(view);
		return view;
	}
	
	public static View addZoomView(ViewGroup holderView, LayoutInflater inflater)
	{
		View view = inflater.inflate(R.layout.include_camera_zoom, null);
		holderView.addView(view);
		return view;
	}
}
