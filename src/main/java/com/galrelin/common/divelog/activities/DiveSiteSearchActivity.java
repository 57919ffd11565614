/*
 * Lets the user find a dive site by text search or on a map, edit it, and optionally return it to
 * the caller. The text, map and editor fragments share the content area, and showTab switches
 * between them, recording the choice in currentTab. onResume creates all three fragments anew each
 * time and rebuilds the content from currentTab and savedSite, which onSaveInstanceState and
 * onCreate carry across recreation. Site selections go through siteSelectListener, partial remote
 * sites are fetched through siteCallback, and map picks are reverse-geocoded in the background,
 * all ending in the editor. When resultRequested is set, the done button returns the edited site
 * with RESULT_OK.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.DiveLogManager;
import com.galrelin.common.divelog.fragments.SiteMapFragment;
import com.galrelin.common.divelog.fragments.SiteSearchFragment;
import com.galrelin.common.divelog.fragments.SiteFragment;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.widgets.OnLocationPickedListener;
import com.galrelin.common.divelog.widgets.OnSiteSelectedListener;
import com.galrelin.common.networking.NetworkProgress;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.StreamUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class DiveSiteSearchActivity extends AppCompatActivity {
	
	/**
	 * onActivityResult stores the dispatch here instead of calling a fragment directly, because
	 * onResume replaces the fragments; onResume posts it after the rebuild.
	 */
	private Runnable pendingActivityResult;
	
	/**
	 * Which sites the search and map show; choosing All or Remote requires a logged-in account
	 * provider.
	 */
	public enum SourceFilter
	{
		All,
		Local,
		Remote
	}
	
	// tabs: 0 = text search, 1 = map, 2 = site editor, -1 = not set
	private int currentTab;
	/**
	 * Tab that back returns to from the editor; set when a selected site opens the editor.
	 */
	private int previousTab;
	/**
	 * Site the editor shows after onResume rebuilds it; also saved in the Bundle under "site".
	 */
	private DiveSite savedSite;
	/**
	 * From the intent extra, true when absent; when false the editor gets no done listener and no
	 * result is set.
	 */
	private boolean resultRequested;
	//fragments
	private SiteSearchFragment textSearchFragment;
	private SiteMapFragment googleMapFragment;
	/**
	 * Same object as googleMapFragment when Play services are available, otherwise null, in which
	 * case showTab falls back to text search.
	 */
	private Fragment mapFragment;
	private SiteFragment siteEditorFragment;
	
	private OnSiteSelectedListener siteSelectListener = new OnSiteSelectedListener() {
		
		@Override
		public void onSiteSelected(DiveSite site) {
			if (site != null) {
				// A remote site with latitude 0 is fetched in full first. The callback then opens
				// the fetched site in the editor, with or without a position.
				if (!StreamUtils.isEmpty(site.getRemoteId()) && site.getLatitude()==0 && DiveLogExtensions.siteProvider != null) {
					// The progress indicator stays up until siteCallback reports a result or an
					// error.
					DiveLogExtensions.siteProvider.fetchSite(site.getRemoteId(), false, siteCallback);
					NetworkProgress.show(DiveSiteSearchActivity.this);
				} else {
					siteEditorFragment.setSite(site);
					previousTab = currentTab;
					showTab(2);
				}
			}
		}
	};
	
	private ResultCallback<DiveSite> siteCallback = new ResultCallback<DiveSite>() {
		@Override
		public void onResult(DiveSite site) {
			siteEditorFragment.setSite(site);
			previousTab = currentTab;
			showTab(2);
			NetworkProgress.hide();
		}
		
		@Override
		public void onError(String message) {
			Toast.makeText(DiveSiteSearchActivity.this, 
					R.string.toast_error_site_notvalid, Toast.LENGTH_LONG).show();
			NetworkProgress.hide();
		}
	};
	
	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if (resultRequested) {
				Intent result = new Intent();
				result.putExtra("com.galrelin.common.divelog.activities.log",siteEditorFragment.getSite());
				setResult(RESULT_OK, result);
			}
			
			finish();
		}
	};
	
	private OnLocationPickedListener mapClickListener = new OnLocationPickedListener() {
		// Runs the reverse geocoding off the UI thread, with a progress indicator shown until
		// onPostExecute.
		@Override
		public void onLocationPicked(LatLng center) {
			
			AsyncTask<LatLng, Void, DiveSite> task = new AsyncTask<LatLng, Void, DiveSite>() {

				// The site always carries the picked position; locality, areas and country come
				// from the first geocoder result, at most one is asked for. A network error or an
				// out-of-range coordinate leaves the site with the position only.
				protected DiveSite findSite(LatLng... params) {
					LatLng latlng = params[0];
					DiveSite site = new DiveSite();
					site.setLocation(com.galrelin.common.divelog.geo.GeoConverter.toPosition(latlng));
					
					List<Address> results = null;
					Address firstResult = null;
					
					try {
						Geocoder geocoder = new Geocoder(DiveSiteSearchActivity.this, Locale.getDefault());
						results = geocoder.getFromLocation(latlng.latitude, 
								latlng.longitude, 1);
					} catch (IOException ioe) {
						//network problem?
					} catch (IllegalArgumentException iae) {
						//this generally mean lat and long values where not in the correct range
					}
					
					firstResult = results != null && results.size() > 0? results.get(0) : null;
					if (firstResult != null) {
						site.setLocality(firstResult.getLocality());
						site.setSubAdminArea(firstResult.getSubAdminArea());
						site.setAdminArea(firstResult.getAdminArea());
						site.setCountry(firstResult.getCountryName());
					}
					
					return site;
				}
				
				// Runs on the UI thread through onPostExecute; previousTab is not updated here, so
				// back from the editor uses its last value.
				protected void showSite(DiveSite site) {
					NetworkProgress.hide();
					siteEditorFragment.setSite(site);
					showTab(2);
				}
				
				@Override
				protected DiveSite doInBackground(LatLng... params) {
					return findSite(params);
				}
				
				@Override
				protected void onPostExecute(DiveSite result) {
					showSite(result);
				}
			};
			
			NetworkProgress.show(DiveSiteSearchActivity.this);
			task.execute(center);
		}
	};
	
	/**
	 * Tab 1 rebuilds the map every time it is shown, tab 2 shows the editor and any other value
	 * shows text search. Only tabs 0 and 1 refresh the menu.
	 */
	private void showTab(int tab)
	{
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment selectedFragment = null;
		boolean invalidate = false;
		
		switch (tab) {
			case 1:
				setupMap();
				selectedFragment = mapFragment != null ? mapFragment : textSearchFragment;
				invalidate = true;
				break;
			case 2:
				selectedFragment = siteEditorFragment;
				// Kept for onResume, which rebuilds the editor, also for a site that arrives after
				// the state was saved.
				savedSite = siteEditorFragment.getSite();
				break;
			default: 
				selectedFragment = textSearchFragment;
				invalidate = true;
				break;
		}
		
		transaction.replace(android.R.id.content, selectedFragment);
		// A site looked up or fetched in the background can arrive after the state was saved;
		// onResume builds the content again from currentTab and savedSite.
		transaction.commitAllowingStateLoss();
		// Set before the menu refresh below, because onCreateOptionsMenu builds the menu from
		// currentTab.
		currentTab = tab;
		
		if (invalidate) {
			ActivityHelper.invalidateMenu(this);
		}
		
		if (currentTab == 1) {
			final Handler handler = new Handler();
			
			// wait until the map is ready before handing it the listener and sites
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (googleMapFragment != null) {
						if (googleMapFragment.isMapReady()) {
							googleMapFragment.setOnSiteSelectedListener(siteSelectListener);
							googleMapFragment.setSites(textSearchFragment.getSites());
						} else {
							// Polls every 10 ms until the map is ready; the loop ends if
							// googleMapFragment has become null.
							handler.postDelayed(this, 10);
						}
					}
				}
			}, 10);
		}
	}
	
	/**
	 * Creates a new map fragment on each call. Without Play services both map fields stay null,
	 * toasts explain why, and an unset tab becomes the text search so onResume will not choose the
	 * map.
	 */
	private void setupMap() {
		googleMapFragment = null;
		mapFragment = null;
		//check the Google Play service
		int error = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		
		if (error == ConnectionResult.SUCCESS) {
			googleMapFragment = new SiteMapFragment();
			googleMapFragment.setPickMode(false);
			googleMapFragment.setShowSites(true);
			mapFragment = googleMapFragment;
		} else {
			//error, map not available
			if (error == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
				ActivityHelper.showToast(this, 
						R.string.toast_error_update_googleplay);
			}
			
			mapFragment = null;
			ActivityHelper.showToast(this, 
					R.string.toast_error_maps_unavail);
			
			if (currentTab == -1) {
				currentTab = 0;
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Keeps only the lower 16 bits of the request code: 0x00010005 becomes 5.
		final int code = requestCode & 0x0000FFFF;
		pendingActivityResult = new Runnable() {
			
			@Override
			public void run() {
				// Goes to the fragment of whichever tab is current when the runnable runs, not
				// when the result arrived.
				switch (currentTab) {
                case 0:
                        textSearchFragment.onActivityResult(code, resultCode, data);
                        break;
                case 1:
                        if (mapFragment != null) {
                               mapFragment.onActivityResult(code, resultCode, data);
                        }
                        break;
                case 2:
                        siteEditorFragment.onActivityResult(code, resultCode, data);
                        break;   
				}
			}
		};
	}
	
	@Override
	public void onBackPressed() {
		// In the editor, back returns to the previous tab instead of closing; elsewhere the
		// activity closes with RESULT_CANCELED.
		if (currentTab == 2) {
			showTab(previousTab);
		} else {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_log_tabs);
		resultRequested = getIntent().getBooleanExtra("com.galrelin.common.divelog.activities.DiveSiteSearchActivity.for_result", true);
		
		// -1 marks a fresh start, for which onResume chooses the map when available and the text
		// search otherwise.
		currentTab = savedInstanceState != null ? 
				savedInstanceState.getInt("tab") : -1;
		if (savedInstanceState != null) savedSite = savedInstanceState.getParcelable("site");
		ActivityHelper.enableHomeUp(this);
	}
	
	/**
	 * Tabs 0 and 1 inflate the search menu without the item for the tab already shown; the editor
	 * tab inflates nothing, so only extension items remain. The stored source and map style are
	 * then checked and passed to onOptionsItemSelected, which applies them to the newly built
	 * fragments. For All or Remote without a login this shows the login toast instead.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		
		switch (currentTab) 
		{
			case 0:
				mi.inflate(R.menu.menu_site_search, menu);
				menu.removeItem(R.id.menuitem_sitesearch_text);
				break;
			case 1:
				mi.inflate(R.menu.menu_site_search, menu);
				menu.removeItem(R.id.menuitem_sitesearch_map);
				break;
			case 2:
				
				break;
		}
		
		MenuItem sourceMenu = null;
		
		if (DiveLogExtensions.menuExtension != null) {
			DiveLogExtensions.menuExtension.createMenu(this, menu);
		}
		
		switch (DiveLogManager.getSiteSource(this)) {
			case All:
				sourceMenu = menu.findItem(R.id.item_source_all);
				break;
			case Local:
				sourceMenu = menu.findItem(R.id.item_source_local);
				break;
			case Remote:
				sourceMenu = menu.findItem(R.id.item_source_remote);
				break;
		}
		
		if (sourceMenu != null) {
			sourceMenu.setChecked(true); 
			onOptionsItemSelected(sourceMenu); 
		}
		
		MenuItem mapStyle = null;
		
		switch (DiveLogManager.getMapType(this)) {
			case GoogleMap.MAP_TYPE_HYBRID:
				mapStyle = menu.findItem(R.id.item_style_hybrid);
				break;
			case GoogleMap.MAP_TYPE_SATELLITE:
				mapStyle = menu.findItem(R.id.item_style_satellite);
				break;
			case GoogleMap.MAP_TYPE_TERRAIN:
				mapStyle = menu.findItem(R.id.item_style_terrain);
				break;
			case GoogleMap.MAP_TYPE_NORMAL:
				mapStyle = menu.findItem(R.id.item_style_normal);
				break;
		}
		
		if (mapStyle != null) {
			mapStyle.setChecked(true);
			onOptionsItemSelected(mapStyle);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean menuResult = true;
		
		// A menu extension gets the first chance at every item; only items it does not handle fall
		// through to the checks below.
		if (DiveLogExtensions.menuExtension == null 
				|| !DiveLogExtensions.menuExtension.handleMenuItem(this, item)) {
			
			if (id == R.id.menuitem_sitesearch_map) {
				showTab(1);
			} else if (id == R.id.menuitem_sitesearch_text) {
				showTab(0);
			} else if (id == R.id.menuitem_sitesearch_new) {
				// showTab(1) replaces googleMapFragment, so pick mode and the pick listener are
				// set on the new fragment after the switch; a tap then goes through
				// mapClickListener to the editor.
				if (googleMapFragment != null) {
					showTab(1);
					googleMapFragment.setPickMode(true);
					googleMapFragment.setOnLocationPickedListener(mapClickListener);
				} else {
					DiveSite site = new DiveSite();
					siteEditorFragment.setSite(site);
					showTab(2);
				}
			} else if (id == R.id.item_source_all) {
				// Without an account provider, or when it is not logged in, the source is left
				// unchanged and a centred toast is shown.
				if (DiveLogExtensions.accountProvider == null || !DiveLogExtensions.accountProvider.isLoggedIn()) {
					//login required
					Toast toast = Toast.makeText(this, R.string.toast_error_login_required, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					textSearchFragment.setSiteSource(SourceFilter.All);
					if (googleMapFragment != null) {
						googleMapFragment.setSiteSource(SourceFilter.All);
					}
					item.setChecked(true);
					DiveLogManager.setSiteSource(SourceFilter.All,this);
				}
			} else if (id == R.id.item_source_local) {
				textSearchFragment.setSiteSource(SourceFilter.Local);
				if (googleMapFragment != null) {
					googleMapFragment.setSiteSource(SourceFilter.Local);
				}
				item.setChecked(true);
				DiveLogManager.setSiteSource(SourceFilter.Local,this);
			} else if (id == R.id.item_source_remote) {
				if (DiveLogExtensions.accountProvider == null || !DiveLogExtensions.accountProvider.isLoggedIn()) {
					//login required
					Toast toast = Toast.makeText(this, R.string.toast_error_login_required, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					textSearchFragment.setSiteSource(SourceFilter.Remote);
					if (googleMapFragment != null) {
						googleMapFragment.setSiteSource(SourceFilter.Remote);
					}
					item.setChecked(true);
					DiveLogManager.setSiteSource(SourceFilter.Remote,this);
				}
			}  else if (id == R.id.item_style_normal) {
				if (googleMapFragment != null) {
					googleMapFragment.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				item.setChecked(true);
				DiveLogManager.setMapType(GoogleMap.MAP_TYPE_NORMAL,this);
			} else if (id == R.id.item_style_satellite) {
				if (googleMapFragment != null) {
					googleMapFragment.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				item.setChecked(true);
				DiveLogManager.setMapType(GoogleMap.MAP_TYPE_SATELLITE,this);
			} else if (id == R.id.item_style_hybrid) {
				if (googleMapFragment != null) {
					googleMapFragment.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				item.setChecked(true);
				DiveLogManager.setMapType(GoogleMap.MAP_TYPE_HYBRID,this);
			} else if (id == R.id.item_style_terrain) {
				if (googleMapFragment != null) {
					googleMapFragment.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
				item.setChecked(true);
				DiveLogManager.setMapType(GoogleMap.MAP_TYPE_TERRAIN,this);
			} else {
				menuResult = super.onOptionsItemSelected(item);
			}
		}
		
		return menuResult;
	}
	
	/**
	 * Fragments are created anew on every resume, so anything the old fragments held comes back
	 * only through currentTab, savedSite and the listeners set here.
	 */
	@Override
	protected void onResume() {
		textSearchFragment = new SiteSearchFragment();
		
		setupMap();

		if (currentTab == -1) {
			if (googleMapFragment != null) {
				currentTab = 1;
			} else {
				currentTab = 0;
			}
		}
		
		siteEditorFragment = new SiteFragment();
		// The done listener exists only when a caller asked for a result.
		if (resultRequested) {
			siteEditorFragment.setOnDoneClickListener(doneClickListener);
		}
		
		if (currentTab == 2) {
			// savedSite is set by showTab and onSaveInstanceState, and after recreation read back
			// from the Bundle in onCreate.
			siteEditorFragment.setSite(savedSite);
		}
		
		int tab = currentTab;
		currentTab = -1;
		showTab(tab);

		super.onResume();
		
		Handler handler = new Handler();
		
		// Attached after a short delay to the map fragment that showTab created.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (googleMapFragment != null) {
					googleMapFragment.setOnSiteSelectedListener(siteSelectListener);
				}
			}
		}, 1);
		
		// Posted after the rebuild and super.onResume, so the result reaches the new fragment for
		// the current tab.
		if (pendingActivityResult != null) {
			handler.post(pendingActivityResult);
			pendingActivityResult = null;
		}
		
		textSearchFragment.setOnSiteSelectedListener(siteSelectListener);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("tab", currentTab);
		
		// Only the editor tab refreshes savedSite from the fragment; on other tabs the last stored
		// site, possibly null, is saved.
		if (currentTab == 2) {
			savedSite = siteEditorFragment.getSite();
		}
		outState.putParcelable("site", savedSite);
		
		super.onSaveInstanceState(outState);
	}
}
