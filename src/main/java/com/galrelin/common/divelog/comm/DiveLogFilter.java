/*
 * Holds the source, the sort order, the server page and a list of typed filters.
 * DiveLogManager.getFilter fills them from the settings, DiveLogComm turns them into request
 * parameters, and DiveLogStore is queried with them.
 */
package com.galrelin.common.divelog.comm;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Which logs the list shows and in what order. Without filters every log is shown, newest first.
 */
public class DiveLogFilter {

	public enum Source {
		Local,
		All
	}

	public enum OrderBy {
		Date,
		Location,
		Name,
		Owner,
		Type
	}

	public enum OrderDirection {
		Ascending,
		Descending
	}

	/**
	 * LogType holds type codes joined by commas, DateStart and DateEnd a yyyy-MM-dd date and
	 * UserLogs the user name.
	 */
	public enum FilterType {
		MyLogs,
		FriendsLogs,
		AllLogs,
		UserLogs,
		LogType,
		ProfilesOnly,
		DateEnd,
		DateStart
	}

	public Source source = Source.Local;
	public OrderBy orderBy = OrderBy.Date;
	public OrderDirection orderDirection = OrderDirection.Descending;
	/** The page of server logs to fetch, from 1. */
	public int page = 1;
	/**
	 * Kept in the order added, and the same type may appear more than once.
	 */
	private List<Pair<FilterType, String>> filters = new ArrayList<Pair<FilterType, String>>();

	public void addFilter(FilterType type, String value) {
		filters.add(new Pair<FilterType, String>(type, value));
	}

	@SuppressWarnings("unchecked")
	public Pair<FilterType, String>[] getFilters() {
		// Returns a new array on each call, so changing it leaves the list alone; the raw array
		// needs the unchecked cast because generic arrays cannot be created.
		return filters.toArray(new Pair[filters.size()]);
	}
}
