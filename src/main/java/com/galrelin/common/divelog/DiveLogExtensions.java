/*
 * Keeps static hooks that the application assigns at start and that the dive log screens read
 * directly. The list screen checks accountProvider for a login and fetches server pages through
 * it, and the details and gear screens save through logExporter. Each field is null until it is
 * assigned.
 */
package com.galrelin.common.divelog;

import com.galrelin.common.billing.Billing;
import com.galrelin.common.bluebuddyapp.AppState;
import com.galrelin.common.bluebuddyapp.log.AppLogManager;
import com.galrelin.common.divelog.data.SiteRepository;
import com.galrelin.common.divelog.storage.LogExporter;
import com.galrelin.common.licensing.divepal.DivePalLicense;
import com.galrelin.common.ui.activities.MenuCallback;

/**
 * The hooks an application sets at start for the dive log screens: account, licences, storage,
 * sites, billing and the menus.
 */
public class DiveLogExtensions {
	/** The web service account; its login state decides what needs a login. */
	public static AppState accountProvider;
	/** The DivePal licence of the last login. */
	public static DivePalLicense divePalLicense;
	/** The current DivePal tier and the way to upgrade it. */
	public static Billing.LicenseInfo divePalUpgradeHandler;
	public static AppLogManager logManager;
	/**
	 * The Save buttons of the details and gear screens call this without a null check, so it must
	 * be assigned before a log can be saved.
	 */
	public static LogExporter logExporter;
	public static SiteRepository siteProvider;
	public static Billing.BillingProvider billingProvider;
	public static Billing.BillingProvider resultHandler;
	/** Adds to the options menus of the log, site and map screens. */
	public static MenuCallback menuExtension;
	/** Fills the drawer and the options menu of the log list. */
	public static MenuCallback activityHandler;
}
