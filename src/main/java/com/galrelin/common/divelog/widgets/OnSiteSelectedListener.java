/*
 * Callback that hands over the DiveSite the user chose, from either a list or a map.
 */
package com.galrelin.common.divelog.widgets;

import com.galrelin.common.divelog.log.DiveSite;

/**
 * Receives the site chosen in a site list or on a site map.
 */
public interface OnSiteSelectedListener {
	void onSiteSelected(DiveSite site);
}
