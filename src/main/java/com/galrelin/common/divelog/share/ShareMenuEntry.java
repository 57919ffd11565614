/*
 * Pairs a share handler with label and icon resource ids and an optional filter;
 * ShareRegistry.setup fills label and icon from the ids, and appliesTo decides whether the entry
 * is offered for a given log.
 */
package com.galrelin.common.divelog.share;

import android.graphics.drawable.Drawable;

import com.galrelin.common.divelog.log.DiveLogHeader;

/**
 * One way to share a log, as the log screen's share menu shows it.
 */
public class ShareMenuEntry {

	public interface Filter {
		boolean isEnabled(DiveLogHeader h);
	}

	public final ShareHandler handler;
	public final int labelRes;
	public final int iconRes;
	public CharSequence label;
	public Drawable icon;
	private final Filter filter;

	public ShareMenuEntry(ShareHandler handler, int labelRes, int iconRes, Filter filter) {
		this.handler = handler;
		this.labelRes = labelRes;
		this.iconRes = iconRes;
		this.filter = filter;
	}

	public boolean appliesTo(DiveLogHeader header) {
		// A null filter offers the entry for every log.
		return filter == null || filter.isEnabled(header);
	}
}
