/*
 * Refreshes a camera status bar on a fixed timer. Each run writes the current short-format time to
 * the clock label, reads the battery state through the fragment's activity to set a percentage
 * label and one of eight icons, and shows or hides a gated view according to the visibility
 * condition. It then posts itself back on the handler, so one post starts a loop that repeats
 * every intervalMs. Views come from bindViews and any left null are skipped. Nothing in this class
 * stops the loop once it has started.
 */
package com.galrelin.common.camera.status;

import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrelin.common.camera.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StatusUpdater implements Runnable
{
	public interface VisibilityCondition
	{
		boolean isVisible();
	}
	
	private VisibilityCondition visibilityCondition;
	private Handler handler;
	private Fragment fragment;
	private int intervalMs;
	private View gatedView;
	
	// Battery.
	private TextView batteryText;
	private ImageView batteryIcon;
	
	// Clock.
	private TextView clockText;

	public StatusUpdater(Fragment fragment, Handler handler)
	{
		this.fragment = fragment;
		this.handler = handler;
		// Refresh period of five seconds; nothing in this class changes it.
		intervalMs = 5000;
	}
	
	public void bindViews(View gatedView, TextView batteryText, ImageView batteryIcon, TextView clockText)
	{
		this.gatedView = gatedView;
		this.batteryText = batteryText;
		this.batteryIcon = batteryIcon;
		this.clockText = clockText;
	}
	
	public void setCondition(VisibilityCondition condition)
	{
		this.visibilityCondition = condition;
	}
	
	@Override
	public void run()
	{
		if (clockText != null)
		{
			Date date = new Date();
			DateFormat df = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
			clockText.setText(df.format(date));
		}
		
		// When the fragment is detached, getActivity() would return null, so the battery section
		// is skipped.
		if (fragment.isAdded()) // Check if fragment is attached before getting battery status.
		{
			final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver for the sticky battery-changed broadcast returns its
			// last intent without keeping a registration.
			final Intent batteryStatus = fragment.getActivity().registerReceiver(null, ifilter);
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			float normalizedLevel = (float) level / scale;
			
			if (batteryText != null)
			{
				// Rounds the level down to a multiple of 5, e.g. 87 of 100 gives 0.87 * 20 = 17.4,
				// then 17, and the label shows "85%".
				int percents = (int) (normalizedLevel * 20);
				batteryText.setText(String.format("%d%%", percents * 5));
			}
			
			// The thresholds are strict, so exactly 0.80 fails the "> 0.8f" test and gets the 71
			// icon.
			if (batteryIcon != null)
			{
				// Battery (0 - 100%).
				if (normalizedLevel > 0.95f)
					batteryIcon.setImageResource(R.drawable.stat_sys_battery_100);
				else if (normalizedLevel > 0.8f)
					batteryIcon.setImageResource(R.drawable.stat_sys_battery_85);
				else if (normalizedLevel > 0.65f)
					batteryIcon.setImageResource(R.drawable.stat_sys_battery_71);
				else if (normalizedLevel > 0.5f)
					batteryIcon.setImageResource(R.drawable.stat_sys_battery_57);
				else if (normalizedLevel > 0.35f)
					batteryIcon.setImageResource(R.drawable.stat_sys_battery_43);
				else if (normalizedLevel > 0.2f)
					batteryIcon.setImageResource(R.drawable.stat_sys_battery_28);
				else if (normalizedLevel > 0.05f)
					batteryIcon.setImageResource(R.drawable.stat_sys_battery_15);
				else
					batteryIcon.setImageResource(R.drawable.stat_sys_battery_0);
			}
		}
		
		if (gatedView != null)
		{
			// A missing condition counts as hidden; INVISIBLE still keeps the view's layout space.
			boolean gate = visibilityCondition != null && visibilityCondition.isVisible();
			if (gate)
				gatedView.setVisibility(View.VISIBLE);
			else
				gatedView.setVisibility(View.INVISIBLE);
		}
		
		// The view updates above run on the handler's thread, so that thread must own these views.
		// The delay counts from the end of this run.
		handler.postDelayed(this, intervalMs);
	}
}
