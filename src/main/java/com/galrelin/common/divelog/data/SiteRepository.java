/*
 * Declares how the screens reach dive sites: by local id, by server id through findId, by a text
 * search of stored sites, or fetched from the web service with the result given to a callback.
 */
package com.galrelin.common.divelog.data;

import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.networking.ResultCallback;

import java.util.List;

/**
 * The stored dive sites, and the web service's sites by server id.
 */
public interface SiteRepository {
	/**
	 * The local id of the stored site with the same server id, or 0.
	 */
	int findId(DiveSite site);

	/**
	 * Stores the site; a new one gets its local id.
	 */
	void save(DiveSite site);

	DiveSite getSite(int id);

	/**
	 * Stored sites whose name, locality, state or country contains the text.
	 */
	List<DiveSite> findSites(String text);

	/**
	 * Fetches a site from the web service.
	 */
	boolean fetchSite(String remoteId, boolean includeGps, ResultCallback<DiveSite> callback);
}
