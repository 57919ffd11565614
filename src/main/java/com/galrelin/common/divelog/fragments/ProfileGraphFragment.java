/*
 * Shows one log's summary and profile graph. The header comes from setHeader or, when unset, from
 * DiveLogCompoundActivity.pendingHeader at resume; drawing runs on resume and on every layout
 * change of the image, and only once the image has a size.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.graph.DiveGraphData;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * The log's depth profile and temperatures as a graph, with the earlier dives handed to it in
 * grey. A profile without samples is first drawn from its depth and time.
 */
public class ProfileGraphFragment extends Fragment {
	private DiveLogHeader header;
	private DiveLogHeader[] previousHeaders;
	/**
	 * Kept across draws; it owns the one bitmap each render reuses.
	 */
	private final DiveGraphData graph = new DiveGraphData();
	private ImageView image;
	private TextView summary;
	private LogUnits units;
	/**
	 * Size last passed to graph.setup, 0 until the first draw on a measured image; setup runs
	 * again only when the size changes.
	 */
	private int graphWidth;
	private int graphHeight;

	public void setHeader(DiveLogHeader header) {
		this.header = header;
	}

	/**
	 * The dives drawn with this one; the last of them may be this one.
	 */
	public void setPreviousHeaders(DiveLogHeader[] headers) {
		previousHeaders = headers;
	}

	/**
	 * Returns the array given to setPreviousHeaders, not the current header.
	 */
	public DiveLogHeader[] getHeaders() {
		return previousHeaders;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_graph, container, false);
		units = new LogUnits(getActivity());
		// Turns on series 1, the water temperature, besides depth, which DiveGraphData enables by
		// default.
		graph.setSeries(true, 1);
		summary = (TextView) view.findViewById(R.id.text_profile_summary);
		image = (ImageView) view.findViewById(R.id.image_profile);
		// Layout may finish before or after onResume; redrawing on each layout change covers both
		// orders and any resize.
		image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				draw();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (header == null) header = DiveLogCompoundActivity.pendingHeader;
		if (header == null) return;
		// Filled from depth and time before the summary reads its maximum depth and time.
		if (header.getProfile().getSampleCount() == 0) header.recalculate();
		summary.setText(getString(R.string.format_profile_summary,
				units.depthText(header.getProfile().getMaxDepth()), (int) (header.getProfile().getDiveTime() / 60)));
		draw();
	}

	private void draw() {
		// Before layout the image is 0 by 0 and no bitmap of that size can be created, so drawing
		// waits for the layout listener.
		if (header == null || image.getWidth() == 0 || image.getHeight() == 0) return;
		if (image.getWidth() != graphWidth || image.getHeight() != graphHeight) {
			graphWidth = image.getWidth();
			graphHeight = image.getHeight();
			graph.setup(graphWidth, graphHeight);
		}
		List<DiveLogProfile> earlier = new ArrayList<DiveLogProfile>();
		if (previousHeaders != null) {
			for (DiveLogHeader previous : previousHeaders) {
				// Compared by reference, so the current log is not drawn a second time in grey.
				if (previous != header) earlier.add(previous.getProfile());
			}
		}
		image.setImageBitmap(graph.render(header.getProfile(), earlier));
	}
}
