/*
 * Shows one dive log header in tabs: details, profile and site, with an info fragment that can
 * take the profile tab's place. The header comes through the static pendingHeader, which onResume
 * reads and pushes into all four fragments; a new header also loads related headers by license
 * tier, and a null one closes the activity. Opening the site tab while its site reference has no
 * site launches a site search (request 12), and the chosen site is stored on the header and saved
 * through the log exporter. The share submenu is built from the share registry, and a successful
 * share saves the header and marks it shared. Other activity results go to the Facebook session
 * and then, on the next resume, to the current tab's fragment.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.galrelin.common.billing.Billing.LicenseInfo;
import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.fragments.DetailsFragment;
import com.galrelin.common.divelog.fragments.DetailsFragment.Tab;
import com.galrelin.common.divelog.fragments.DetailsFragment.TabListener;
import com.galrelin.common.divelog.fragments.InfoFragment;
import com.galrelin.common.divelog.fragments.ProfileGraphFragment;
import com.galrelin.common.divelog.fragments.SiteFragment;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.log.LogUtils;
import com.galrelin.common.divelog.log.LogUtils.LogMode;
import com.galrelin.common.divelog.share.ShareCallback;
import com.galrelin.common.divelog.share.ShareHandler;
import com.galrelin.common.divelog.share.ShareMenuEntry;
import com.galrelin.common.divelog.share.ShareRegistry;
import com.galrelin.common.divelog.storage.LogExporter;
import com.galrelin.common.licensing.divepal.DivePalTier;
import com.galrelin.common.ui.activities.TabbedActivity;
import com.galrelin.common.util.ActivityHelper;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class DiveLogCompoundActivity extends TabbedActivity implements TabListener, ShareCallback {

	/**
	 * Header currently shown; onResume compares it with pendingHeader to spot a new one, and it
	 * stays null until the first onResume.
	 */
	private DiveLogHeader header;
	private DetailsFragment detailsFragment;
	private ProfileGraphFragment profileFragment;
	private SiteFragment siteFragment;
	private InfoFragment infoFragment;
	/**
	 * Indices: 0 details, 1 profile graph, 2 site, 3 info; tab numbers map straight to indices
	 * except tab 1, which may show index 3.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * When true, tab 1 shows the info fragment (index 3) instead of the graph (index 1).
	 */
	private boolean profileFirst;
	/**
	 * Last tab whose fragment showTab placed; its default 0 matches the details fragment that
	 * onCreate puts in the content.
	 */
	private int currentTab;
	private boolean hasProfile;
	private DiveLogHeader[] loadedHeaders;
	private DiveLogHeader[] selectedHeaders;
	
	/**
	 * Static handoff: set before this activity resumes and read again on every onResume.
	 */
	public static DiveLogHeader pendingHeader = null;
	/**
	 * Holds only the latest forwarded result; a later result overwrites an earlier one not yet
	 * delivered.
	 */
	private Runnable pendingResult;

	/**
	 * Commits its own transaction at once, whereas showTab adds to the transaction it is given.
	 */
	private void swapFragments(Fragment old, Fragment newFragment) {
		FragmentManager manager = this.getFragmentManager();
		FragmentTransaction t = manager.beginTransaction();
		t.replace(R.id.content, newFragment);
		t.commit();
	}

	/**
	 * Example: tab 1 with a profile of 1 sample forces profileFirst and returns index 3; with 2 or
	 * more samples and profileFirst false it returns index 1; with no profile mode tab 1 falls
	 * through and returns index 1.
	 */
	private Fragment fragmentAt(int tab) {
		switch (tab) {
		case 1:
			if (hasProfile) {
				// Once set here, profileFirst stays true until onResume clears it.
				if (header == null || header.getProfile() == null || header.getProfile().getSampleCount() <= 1) {
					profileFirst = true;
				}
				return profileFirst ? fragments.get(3) : fragments.get(1);
			}
			// fall through if no profile...
		default:
			return fragments.get(tab);
		}
	}
	
	/**
	 * Runs only when a license handler exists; tier picks maxCount: Full 5, Nitrox 10, Tech -1,
	 * any other tier 0.
	 */
	private void loadHeaders() {
		if (DiveLogExtensions.divePalUpgradeHandler != null) {
			LicenseInfo license = DiveLogExtensions.divePalUpgradeHandler;
			
			int maxCount = 0;
			if (license.getCurrentDivePalTier() == DivePalTier.Full) maxCount = 5;
			else if (license.getCurrentDivePalTier() == DivePalTier.Nitrox) maxCount = 10;
			else if (license.getCurrentDivePalTier() == DivePalTier.Tech) maxCount = -1;
			
			loadedHeaders = DiveLogExtensions.logExporter.getRelatedHeaders(header, maxCount);
			selectedHeaders = loadedHeaders;
			// The profile fragment starts with every loaded header selected; the plan menu item
			// reads its selection back later.
			profileFragment.setPreviousHeaders(selectedHeaders);
		}
	}
	
	/**
	 * Copies the PrefMetric extra only when this activity received it; request code 12 is matched
	 * in onActivityResult.
	 */
	private void startSiteSearch() {
		Intent intent = new Intent(getBaseContext(), DiveSiteSearchActivity.class);
		
		String metric = null;
		if (getIntent() != null && getIntent().hasExtra("com.galrelin.common.divelog.activities.PrefMetric")) {
			metric = getIntent().getStringExtra("com.galrelin.common.divelog.activities.PrefMetric");
		}
		if (metric != null) intent.putExtra("com.galrelin.common.divelog.activities.PrefMetric", metric);
		
		startActivityForResult(intent, 12);
	}
	
	@Override
	protected void showTab(int tab, FragmentTransaction transaction) {
		// Content is replaced only when the tab changes and lies in 0..3, so selecting the current
		// tab again leaves the content alone.
		if (tab != this.currentTab && tab >= 0 && tab < fragments.size()) {
			Fragment fragment = fragmentAt(tab);
			transaction.replace(R.id.content, fragment);
			currentTab = tab;
		}
		
		// Unlike the replace above, this runs on every call for tab 2, even when it is already
		// current, while the site stays unresolved.
		if (tab == 2 && header != null && header.getSiteRef() != null && header.getSiteRef().getSite() == null) {
			startSiteSearch();
		}
	}
	
	@Override
	public void onTabSelected(Tab tab) {
		// Maps the details fragment's tab enum onto tab numbers 0, 1 and 2.
		switch (tab) {
		case LocationTab:
			selectTab(2);
			break;
		case ProfileTab:
			selectTab(1);
			break;
		case DetailsTab:
			selectTab(0);
			break;
		}
	}

	@Override
	public void showShareError(String message) {
		// The failure message is put into the resource's format string.
		Toast.makeText(this, String.format(getString(R.string.toast_share_failed), message), Toast.LENGTH_LONG).show();
	}

	@Override
	public void showShareWarning(String message) {
		Toast.makeText(this, String.format(getString(R.string.toast_share_warning), message), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onShareSuccess() {
		Toast.makeText(this, R.string.toast_share_success, Toast.LENGTH_LONG).show();
		// Saving and marking shared both happen only when an exporter exists.
		if (DiveLogExtensions.logExporter != null) {
			LogExporter exporter = DiveLogExtensions.logExporter;
			exporter.saveLog(this, header);
			exporter.markShared(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 12) {
			if (resultCode == RESULT_OK) {
				// Assumes data is present on RESULT_OK.
				DiveSite site = data.getParcelableExtra("com.galrelin.common.divelog.activities.log");
				// The local shadows the field but holds the same object, index 2 of the list.
				SiteFragment siteFragment = (SiteFragment)fragments.get(2);
				siteFragment.setSite(site);
				
				if (header != null) {
					header.setSite(site);
					
					if (DiveLogExtensions.logExporter != null) {
						DiveLogExtensions.logExporter.saveLog(this, header);
					}
				}
				
			}
			else {
				// The search was cancelled and the site is still unresolved: back to the details
				// tab, so a later showTab(2) replaces the content again.
				if (header != null && header.getSiteRef() != null && header.getSiteRef().getSite() == null) {
					selectTab(0);
				}
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			}
			
			// Keeps the low 16 bits, e.g. 0x10005 becomes 5.
			final int masked = requestCode & 0xffff;
			
			// Delivered to the current fragment on the next resume
			pendingResult = new Runnable() {
				@Override
				public void run() {
					// currentTab is read when the runnable runs, not when the result arrived.
					fragments.get(currentTab).onActivityResult(masked, resultCode, data);
				}
			};
		}
	}
	
	/**
	 * Back from any other tab first returns to details; only a back press on details leaves the
	 * activity.
	 */
	@Override public void onBackPressed() {
		int tab = getSelectedTab();
		if (tab != 0) {
			selectTab(0);		
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Defaults; an intent extra wins over the activity's meta-data, and meta-data is used only
		// when the extra is missing.
		boolean showLocation = true;
		boolean simplifySites = false;
		try {
			Intent intent = getIntent();
			Bundle metaData = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData; 
			
			if (intent != null && intent.hasExtra("DiveDetailsFragment.SHOW_LOCATION")) {
				showLocation = intent.getBooleanExtra("DiveDetailsFragment.SHOW_LOCATION", true);
			}
			else {
				if (metaData != null && metaData.containsKey("show_location")) showLocation = metaData.getBoolean("show_location");
			}

            if (intent != null && intent.hasExtra("DiveDetailsFragment.SIMPLIFY_SITES")) {
				simplifySites = intent.getBooleanExtra("DiveDetailsFragment.SIMPLIFY_SITES", false);
			}
			else {
				if (metaData != null && metaData.containsKey("simplify_sites")) simplifySites = metaData.getBoolean("simplify_sites");
			}
		} catch (PackageManager.NameNotFoundException e1) {
			// If the activity info lookup fails, both flags keep whatever values they had reached.
			e1.printStackTrace();
		}
		
		detailsFragment = new DetailsFragment();
		profileFragment = new ProfileGraphFragment();
		siteFragment = new SiteFragment();
		infoFragment = new InfoFragment();
		// All four fragments are kept even when the location tab is not added, so index 2 stays
		// the site fragment.
		fragments.add(detailsFragment);
		fragments.add(profileFragment);
		fragments.add(siteFragment);
		fragments.add(infoFragment);
		
		addTab(R.string.tab_view_log);
		addTab(R.string.tab_view_profile);
		if (showLocation && !simplifySites) addTab(R.string.tab_location);
		// Fills the content before selectTab, so currentTab 0 already matches what is shown.
		swapFragments(null, detailsFragment);
		
		// A saved tab is restored before onResume sets a header, so hasProfile is still false and
		// tab 1 maps to index 1.
		selectTab(savedInstanceState != null ? savedInstanceState.getInt("tab") : 0);
		
		ActivityHelper.enableHomeUp(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.menu_share_log, menu);
		inflater.inflate(R.menu.menu_log, menu);
		
		SubMenu subMenu = menu.findItem(R.id.menuitem_share_log).getSubMenu();
		ShareRegistry registry = ShareRegistry.getInstance();
		List<ShareMenuEntry> entries = registry.getEntries();
		
		// Each applicable entry's handler gets this activity as its callback and is attached
		// before its item is added.
		for ( ShareMenuEntry entry : entries ) {
			if ( entry.appliesTo( this.header )) {
				MenuItem item = null;
				final ShareHandler handler = entry.handler;
				
				handler.setCallback(this);
				handler.attach(this);
				
				// Resource label and icon are used only when both are non-zero, else string label
				// and icon only when both are non-null; otherwise the entry adds no item.
				if (entry.labelRes != 0 && entry.iconRes != 0) {
					item = subMenu.add(entry.labelRes)
							.setIcon(entry.iconRes);
				}
				else if ( entry.label != null && entry.icon != null ) {
					item = subMenu.add(entry.label)
							.setIcon(entry.icon);
				}
				
				if ( item != null ) {
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							handler.share( header );
							
							return true;
						}
					});
				}
			}
		}
		
		// Drops the share menu item when no entry added anything.
		if (subMenu.size() == 0) {
			menu.removeItem(R.id.menuitem_share_log);
		}
		
		if (DiveLogExtensions.menuExtension != null) {
			DiveLogExtensions.menuExtension.createMenu(this, menu);
		}
		
		// The plan item is removed when no activity can handle the plan intent.
		if (! ActivityHelper.canHandleIntent(this, new Intent(this, DivePlanActivity.class))) {
			menu.removeItem(R.id.menuitem_plan);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		boolean handled = false;
		// When the extension reports the item handled, none of the built-in actions below run.
		if (DiveLogExtensions.menuExtension != null) {
			handled = DiveLogExtensions.menuExtension.handleMenuItem(this, item);
		}
		
		if (!handled) {
			if (id == R.id.menuitem_edit && hasProfile && currentTab == 1) {
				Fragment old, next;
				
				// Toggles tab 1 between the graph and the info fragment while tab 1 is shown.
				// swapFragments ignores the old fragment and just replaces the content.
				if (profileFirst) {
					old = fragments.get(3);
					next = fragments.get(1);
				}
				else {
					old = fragments.get(1);
					next = fragments.get(3);
				}
				
				swapFragments(old, next);
				profileFirst = !profileFirst;
				
				// Returning to the graph resets, recalculates and saves the header's profile, only
				// when an exporter exists; switching to the info fragment saves nothing.
				if (!profileFirst && header != null) {
					if (DiveLogExtensions.logExporter != null) {
						header.resetProfile();
						header.recalculate();
						DiveLogExtensions.logExporter.saveLog(this, header);
					}
				}
				
				handled = true;
			}
			else if (id == R.id.menuitem_search_site) {
				startSiteSearch();
				handled = true;
			}
			else if (id == R.id.menuitem_remove_site) {
				// Clears and saves the site, then returns to the details tab even when there is no
				// header.
				if (header != null) {
					header.setSite(null);
					
					if (DiveLogExtensions.logExporter != null) {
						DiveLogExtensions.logExporter.saveLog(this, header);
					}
				}
				onTabSelected(DetailsFragment.Tab.DetailsTab);
				handled = true;
			}
			else if (item.getItemId() == R.id.menuitem_plan) {
				LicenseInfo license = DiveLogExtensions.divePalUpgradeHandler;
				
				// Needs a license handler whose encoded tier is above Basic.
				if (license != null && DivePalTier.encode(license.getCurrentDivePalTier()) > DivePalTier.encode(DivePalTier.Basic)) {
					Intent intent = new Intent(this, DivePlanActivity.class);
					if (getIntent() != null && getIntent().hasExtra("com.galrelin.common.divelog.activities.PrefMetric")) {
						intent.putExtra("com.galrelin.common.divelog.activities.PrefMetric", getIntent().getStringExtra("com.galrelin.common.divelog.activities.PrefMetric"));
					}
					
					if (profileFragment != null) {
						selectedHeaders = profileFragment.getHeaders();
					}
					
					// Falls back to an array holding only the current header when the profile
					// fragment gives no selection or an empty one.
					DivePlanActivity.pendingHeaders = selectedHeaders != null && selectedHeaders.length != 0 ? selectedHeaders : new DiveLogHeader[] {header};
					startActivity(intent);
					
				}
				else {
					// Without a license handler only the toast is shown; otherwise it also opens
					// an upgrade to the Full tier.
					Intent intent = license != null ? license.createDivePalUpgradeIntent(this, DivePalTier.Full) : null;
					Toast.makeText(this, R.string.toast_error_insufficient_license_analysis, Toast.LENGTH_LONG).show();
					if (intent != null) startActivity(intent);
				}
				
				handled = true;
			}
			else {
				handled = super.onOptionsItemSelected(item);
			}
		}
		
		return handled;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Every resume hands pendingHeader to the fragments, even when it has not changed.
		detailsFragment.setHeader(pendingHeader);
		profileFragment.setHeader(pendingHeader);
		infoFragment.setHeader(pendingHeader);
		siteFragment.setHeader(pendingHeader);
		detailsFragment.setTabListener(this);
		
		if (pendingHeader != null && pendingHeader.getSiteRef() != null) siteFragment.setSite(pendingHeader.getSiteRef().getSite());
		
		// A new header reloads related headers and resets to the details tab; a recreated activity
		// has no header yet and keeps the tab restored in onCreate. A null header closes the activity.
		if (pendingHeader != header || pendingHeader == null) {
			if (header != null) selectTab(0);
			header = pendingHeader;
			
			if (header == null) {
				finish();
				
				return;
			}
			// Related headers load only for a new header, not on every resume.
			loadHeaders();
		}
		
		hasProfile = LogUtils.hasMode(header, LogMode.Profile);
		// Clearing profileFirst does not replace the fragment already in the content; it takes
		// effect on the next fragmentAt call.
		profileFirst = false;
		
		if (pendingResult != null) {
			// Posting runs the result after onResume returns, and clearing the field means it is
			// delivered once.
			new Handler().post(pendingResult);
			pendingResult = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back to restore the tab.
		outState.putInt("tab", getSelectedTab());
	}

}
