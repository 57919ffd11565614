/*
 * Process-wide list of share menu entries, created on first getInstance. Entries are added, then
 * setup resolves their labels and icons; getEntries hands out the list itself.
 */
package com.galrelin.common.divelog.share;

import android.content.Context;

import com.galrelin.common.bluebuddyapp.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * The ways to share a log that the application registered at start.
 */
public class ShareRegistry {
	private static ShareRegistry instance;

	private final List<ShareMenuEntry> entries = new ArrayList<ShareMenuEntry>();

	public static ShareRegistry getInstance() {
		if (instance == null) {
			instance = new ShareRegistry();
		}
		return instance;
	}

	public void add(ShareMenuEntry entry) {
		entries.add(entry);
	}

	/**
	 * Gives the entries added so far their label and icon from their resources.
	 */
	public void setup(AppState accountProvider, Context context) {
		// Only entries present now are set up; ones added later keep null label and icon. A
		// resource id of 0 means none.
		for (ShareMenuEntry entry : entries) {
			if (entry.labelRes != 0) entry.label = context.getText(entry.labelRes);
			if (entry.iconRes != 0) entry.icon = context.getDrawable(entry.iconRes);
		}
	}

	public List<ShareMenuEntry> getEntries() {
		// The internal list itself, so changes by the caller change the registry.
		return entries;
	}
}
