/*
 * Lets the user set up a dive plan, checks the planned oxygen partial pressure against a limit,
 * and then shows the built plan in an info or a profile-graph fragment. onCreate places
 * PlanSettingsFragment in the content area and copies the static pendingHeaders into savedPlans. A
 * plan request from the settings fragment reaches planClickListener, which may ask for
 * confirmation and then runs showPlanFragmentRunnable. That runnable builds currentPlan, pushes a
 * plan fragment onto the back stack and shows the save item. Saving titles currentPlan, hands it
 * to DiveLogCompoundActivity.pendingHeader and finishes.
 */
package com.galrelin.common.divelog.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.DiveLogManager;
import com.galrelin.common.divelog.fragments.PlanSettingsFragment;
import com.galrelin.common.divelog.fragments.InfoFragment;
import com.galrelin.common.divelog.fragments.ProfileGraphFragment;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.simulation.DiveSiteAttributes;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.simulation.tank.TankSpec;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.CalendarDate;

import java.util.Calendar;

public class DivePlanActivity extends AppCompatActivity {
	
	/**
	 * Both plan fragments stay null until first shown; onOptionsItemSelected uses their null state
	 * to decide which one to create next.
	 */
	private ProfileGraphFragment tablePlanFragment;
	private InfoFragment customPlanFragment;
	private PlanSettingsFragment planSettingsFragment;
	/**
	 * Set in onCreateOptionsMenu and used without a null check by showPlanFragmentRunnable and
	 * onBackPressed, so the menu must exist before either runs.
	 */
	private MenuItem saveMenuItem;
	
	/**
	 * The most recently built plan, null until the first plan request; the save dialog does
	 * nothing while it is null.
	 */
	private DiveLogHeader currentPlan;
	/**
	 * Taken from pendingHeaders once in onCreate; its last entry supplies the site, and the whole
	 * array is given to the graph fragment as previous headers.
	 */
	private DiveLogHeader[] savedPlans;
	
	private Preference.OnPreferenceClickListener planClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			
			// The check needs a depth, so it is skipped in "time" mode, where no depth is planned.
			if (!DiveLogManager.getPlanMode(DivePlanActivity.this).equals("time")) {
				float depth = DiveLogManager.getPlanDepth(DivePlanActivity.this);
				int po2Setting = DiveLogManager.getPo2Setting(DivePlanActivity.this);
				float fraction = DiveLogManager.getPlanO2Percent(DivePlanActivity.this)/100.0f;
				
				// Setting 0 gives 1.4, setting 2 gives 1.2, and any other value keeps 1.6.
				float limit = 1.6f;
				
				switch (po2Setting) {
				case 0:
					limit = 1.4f;
					break;
				case 2:
					limit = 1.2f;
					break;
				}
				
				// Partial pressure is ambient pressure at the planned depth times the O2 fraction:
				// a pressure of 4.0 with 32% O2 gives 1.28, above a 1.2 limit.
				float maxPo2 = resolveSite().getPressureAtDepth(
						 depth) * fraction;
				
				// Over the limit the plan is built only if the user confirms; choosing no closes
				// the dialog and leaves the settings screen as it is.
				if (maxPo2 > limit) {
					AlertDialog.Builder builder = new AlertDialog.Builder(DivePlanActivity.this);
					builder.setMessage(String.format(getString(R.string.dialog_planning_maxpo2_high), maxPo2));
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showPlanFragmentRunnable.run();
						}
					});
					builder.setNegativeButton(android.R.string.no, null);
					builder.show();
					
					return false;
				}
			}
			
			showPlanFragmentRunnable.run();
			return false;
		}
	};
	
	/**
	 * Rebuilds currentPlan on every run so changed settings take effect, and creates a fresh
	 * fragment each time: "custom" mode gets an InfoFragment, any other mode a
	 * ProfileGraphFragment that also receives savedPlans.
	 */
	private Runnable showPlanFragmentRunnable = new Runnable() {
		@Override
		public void run() {
			FragmentManager fm = getFragmentManager();
			currentPlan = buildPlan();
			
			Fragment planFragment = null;
			
			if (DiveLogManager.getPlanMode(DivePlanActivity.this).equals("custom")) {
				customPlanFragment = new InfoFragment();
				customPlanFragment.setHeader(currentPlan);
				planFragment = customPlanFragment;
			} else {
				tablePlanFragment = new ProfileGraphFragment();
				tablePlanFragment.setHeader(currentPlan);
				tablePlanFragment.setPreviousHeaders(savedPlans);
				planFragment = tablePlanFragment;
			}
			
			// The back stack entry lets back return to the settings screen, after which
			// onBackPressed hides the save item again.
			fm.beginTransaction().replace(android.R.id.content, planFragment).addToBackStack(null).commit();
			saveMenuItem.setVisible(true);
		}
	};
	
	/**
	 * Static hand-off from the caller, to be set before this activity is created; onCreate copies
	 * it into savedPlans and buildPlan reads it to time the new dive.
	 */
	public static DiveLogHeader[] pendingHeaders = null;
	
	private DiveLogHeader buildPlan() {
		
		DiveLogManager.GearSettingsValues gear = DiveLogManager.getGearSettings(this);
		
		DiveLogHeader newHeader = DiveLogFactory.createHeader(2, this);
		DiveLogProfile profile = DiveLogFactory.createProfile(this, gear);
		DiveLogUserData user = DiveLogFactory.createUserData(2, gear);
		
		if (!DiveLogManager.getPlanMode(DivePlanActivity.this).equals("depth")) {
			profile.setDiveTime(DiveLogManager.getPlanBottomTime(this) * 60);
		} else {
			profile.setCalculated(true);
		}
		if (!DiveLogManager.getPlanMode(DivePlanActivity.this).equals("time")) {
			profile.setMaxDepth(DiveLogManager.getPlanDepth(this));
		} else {
			profile.setCalculated(true);
		}
		
		int duration = DiveLogManager.getPlanSurfaceInterval(this);
		profile.setSurfaceIntervalTime(duration * 60);
		
		int tankO2 = DiveLogManager.getPlanO2Percent(this);
		
		// Guarantees that tank 0 exists before its gas is set; a planned 32 becomes an oxygen
		// fraction of 0.32 with no helium.
		if (profile.getTankCount() == 0) {
			TankInformation tank = new TankInformation();
			tank.setArchetype(TankSpec.TankModel.AL80);
			profile.addTank(tank);
		}
		
		profile.getTank(0).oxygenFraction = tankO2 / 100.0f;
		profile.getTank(0).heliumFraction = 0;
		
		profile.setPlanOption(DiveLogManager.getPlanOption(DivePlanActivity.this));
		
		// the new dive starts after the previous dive plus the surface interval
		if (pendingHeaders != null && pendingHeaders.length > 0) {
			// Example: previous start 10:00, dive time 2730 s, interval 60 min gives 60 + 45 (the
			// cast drops the half minute) = 105 minutes, so 11:45. Without a usable previous
			// profile the factory date stays.
			DiveLogHeader previous = pendingHeaders[pendingHeaders.length - 1];
			if (previous != null && previous.getProfile() != null) {
				CalendarDate start = new CalendarDate(previous.getUserData().getStartDate().getCalendar());
				start.addToField(Calendar.MINUTE, duration + (int)(previous.getProfile().getDiveTime() / 60.0f));
				user.setDate(start);
			}
		}
		
		newHeader.setProfile(profile);
		newHeader.setUserData(user);
		newHeader.setSite(resolveSite());
		
		return newHeader;
	}
	
	/**
	 * Returns the last saved plan's site. With no saved plans, or when that plan has no user data,
	 * a plain new DiveSite is returned; only when the user data exists but holds no site is a new
	 * salt-water site made. Each call builds new objects in these fallback cases.
	 */
	private DiveSite resolveSite() {
		DiveSite site = new DiveSite();
		
		if (savedPlans != null && savedPlans.length > 0) {
			if (savedPlans[savedPlans.length - 1].getUserData() != null) {
				site = savedPlans[savedPlans.length - 1].getUserData().getSite();
			}
		} 
		
		if (site == null) {
			site = new DiveSite();
			site.setWaterType(DiveSiteAttributes.WaterType.Salt);
		}
		
		return site;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// After the pop, the save item stays visible only while a plan fragment is still on the
		// back stack.
		saveMenuItem.setVisible(getFragmentManager().getBackStackEntryCount() > 0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		// A recreated activity may still hold a plan fragment; popping it and removing the current
		// content makes every start show the settings screen.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStackImmediate();
		}
		
		Fragment current = fm.findFragmentById(android.R.id.content);
		
		if (current != null) {
			ft.remove(current);
		}
		
		planSettingsFragment = new PlanSettingsFragment();
		planSettingsFragment.setOnPlanRequestListener(planClickListener);
		ft.replace(android.R.id.content, planSettingsFragment);
		
		ft.commit();
		
		ActivityHelper.enableHomeUp(this);
		// Read only here, so later changes to pendingHeaders do not reach resolveSite or the graph
		// fragment.
		savedPlans = pendingHeaders;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflator = getMenuInflater();
		inflator.inflate(R.menu.menu_plan, menu);
		saveMenuItem = menu.findItem(R.id.menuitem_save);
		saveMenuItem.setVisible(getFragmentManager().getBackStackEntryCount() > 0);
		return true;
	}
	
	
	/**
	 * The edit item toggles between the graph and info views of currentPlan. After a custom plan
	 * the first press pushes a graph; after a table plan it pushes an info view. Once both exist,
	 * two stack entries mean a pop back to the first view; otherwise whichever fragment is added
	 * is swapped for the other with a new stack entry.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean menuResult = true;
		
		if (id == R.id.menuitem_edit) {
			if (tablePlanFragment == null) {
				FragmentManager fm = getFragmentManager();
				tablePlanFragment = new ProfileGraphFragment();
				tablePlanFragment.setHeader(currentPlan);
				tablePlanFragment.setPreviousHeaders(savedPlans);
				fm.beginTransaction().replace(android.R.id.content, tablePlanFragment).addToBackStack(null).commit();
			} else {
				if (customPlanFragment == null) {
					FragmentManager fm = getFragmentManager();
					customPlanFragment = new InfoFragment();
					customPlanFragment.setHeader(currentPlan);
					fm.beginTransaction().replace(android.R.id.content, customPlanFragment).addToBackStack(null).commit();
				} else {
					if (getFragmentManager().getBackStackEntryCount() == 2) {
						getFragmentManager().popBackStack();
					} else {
						FragmentManager fm = getFragmentManager();
						
						if (tablePlanFragment.isAdded()) {
							customPlanFragment.setHeader(currentPlan);
							fm.beginTransaction().replace(android.R.id.content, customPlanFragment).addToBackStack(null).commit();
						} else if (customPlanFragment.isAdded()) {
							tablePlanFragment.setHeader(currentPlan);
							tablePlanFragment.setPreviousHeaders(savedPlans);
							fm.beginTransaction().replace(android.R.id.content, tablePlanFragment).addToBackStack(null).commit();
						} else {
							menuResult = super.onOptionsItemSelected(item);
						}
					}
				}
			}
		} else if (id == R.id.menuitem_save) {
			
			final EditText nameInput = new EditText(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_plan_title);
			builder.setView(nameInput);
			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (currentPlan != null) {
						currentPlan.getUserData().setTitle(nameInput.getText().toString());
						
						if (DiveLogExtensions.logExporter != null) {
							DiveLogExtensions.logExporter.saveLog(getApplicationContext(), currentPlan);
						}
						
						// The plan reaches DiveLogCompoundActivity through its static field, so it
						// must be set before finish.
						DiveLogCompoundActivity.pendingHeader = currentPlan;
						finish();
					}
				}
			});
			
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
			// Returns at once with the dialog open; the save itself runs later in the positive
			// button callback.
			menuResult = super.onOptionsItemSelected(item);
		} else {
			menuResult = super.onOptionsItemSelected(item);
		}
		
		return menuResult;
	}
}
