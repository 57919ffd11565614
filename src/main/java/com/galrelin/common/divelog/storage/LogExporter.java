/*
 * Storage contract for dive logs: saveLog stores a header, markShared then flags that most recent
 * save, and getRelatedHeaders returns the same-day series that ends at a given dive.
 */
package com.galrelin.common.divelog.storage;

import android.content.Context;

import com.galrelin.common.divelog.log.DiveLogHeader;

/**
 * Where the log screens save logs.
 */
public interface LogExporter {
	void saveLog(Context context, DiveLogHeader header);

	/**
	 * Marks the log saved last as shared.
	 */
	void markShared(Context context);

	/**
	 * The dives of the same day up to this one, oldest first and ending with it; at most
	 * maxCount of them, all for -1.
	 */
	DiveLogHeader[] getRelatedHeaders(DiveLogHeader header, int maxCount);
}
