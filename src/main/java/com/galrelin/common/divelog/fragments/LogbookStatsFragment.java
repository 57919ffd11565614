/*
 * Computes the totals once, when the view is created: it refreshes the logbook, sums and takes
 * maxima over each log that counts, and formats them into the single TextView the layout inflates
 * to.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrelin.common.divelog.DiveLogManager;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.log.DiveLogHeader;

/**
 * The logbook's totals: how many dives, their total time, the deepest and the longest. Plans are
 * not dives and are left out.
 */
public class LogbookStatsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = (TextView) inflater.inflate(R.layout.fragment_logbook_stats, container, false);
		LogUnits units = new LogUnits(getActivity());
		DiveLogManager.refresh(getActivity());

		int dives = 0;
		float seconds = 0;
		float deepest = 0;
		float longest = 0;
		for (DiveLogHeader log : DiveLogManager.getLogbook()) {
			// Logs of type 2 are skipped entirely, adding to neither the count, the time, the
			// deepest nor the longest.
			if (log.getType() == 2) continue;
			dives++;
			seconds += log.getProfile().getDiveTime();
			deepest = Math.max(deepest, log.getProfile().getMaxDepth());
			longest = Math.max(longest, log.getProfile().getDiveTime());
		}
		// Total seconds become minutes, then hours and minutes: 7530 s rounds to 126 min, shown as
		// 2 and 6; the deepest is shown in the screen's depth unit.
		int minutes = Math.round(seconds / 60);
		view.setText(getString(R.string.format_stats, dives, minutes / 60, minutes % 60,
				units.depthText(deepest), Math.round(longest / 60)));
		return view;
	}
}
