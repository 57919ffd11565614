/*
 * Runs a dive computer screen over a camera preview. Buttons 1 to 3 drive mode cycling, the
 * compass heading and timer, item menu navigation and settings, for both clicks and long presses.
 * One overlay fragment is kept under the tag "dcc_full_dialog", plus a persistent compass fragment
 * that is visible only in Main. Dive samples feed an AlarmStateTracker whose non-Inactive states
 * force Main and relabel button 3, and a simulation panel controls the dive manager. onCreate
 * builds the views and shows Main; onResume creates the tracker, runs initDiveManager and starts
 * the idle timer; onPause cancels the timer and removes both listeners.
 */
package com.galrelin.common.sdc.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.galrelin.common.bluebuddy.communication.CommunicationEvents;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.camera.activities.AlbumActivity;
import com.galrelin.common.camera.activities.CameraControlActivity;
import com.galrelin.common.camera.util.CameraViews;
import com.galrelin.common.compass.ui.CompassDialog;
import com.galrelin.common.mapping.DiveMapPrefs;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.control.AlarmStateTracker;
import com.galrelin.common.sdc.control.DeviceMenuActions;
import com.galrelin.common.sdc.control.SimulationUiUpdater;
import com.galrelin.common.sdc.overlay.BaseOverlayFragment;
import com.galrelin.common.sdc.overlay.DccDiveGraphFragment;
import com.galrelin.common.sdc.overlay.DiveProfileFragment;
import com.galrelin.common.sdc.overlay.MapCompassOverlay;
import com.galrelin.common.sdc.overlay.OxygenOverlay;
import com.galrelin.common.sdc.simulation.SdccDiveManager;
import com.galrelin.common.sdc.simulation.SensorDepthSimulator;
import com.galrelin.common.sdc.views.DiveComputerViewInflater;
import com.galrelin.common.simulation.AlarmType;
import com.galrelin.common.simulation.DiveSample;
import com.galrelin.common.util.ActivityHelper;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply openModeSelector. Everything else, including the button mapping and alarm
 * handling, lives here.
 */
public abstract class ComputerActivity extends CameraControlActivity implements DeviceMenuActions.ActionHost {

   // our compass fragment.  We *always* add this.  We hide it if we're in some
   // other dc mode, show it if we're not.
   private CompassDialog compassFragment;

   /**
    * Container from the layout that receives the dialog view, the simulation controls and the
    * connection warning. It is raised to the front after every mode change.
    */
   private ViewGroup cameraPreview;

   // which DC mode are we currently in?
   private enum Mode {Main, Profile, Nitrogen, Maps};
   /**
    * Null until the first showMode call in onCreate. showMode compares the previous value before
    * it overwrites this field.
    */
   private Mode currentDcMode;

   // any time a button is pressed or released, we update this
   private Calendar lastInteractionTime;

   /**
    * Created in onCreate before super.onCreate runs. Used to post the camera preview raise and the
    * re-initialisation triggered by connection changes.
    */
   private Handler uiHandler;

   // this is a timer to check our last interaction time and drop us back
   // to the sleep activity/screen
   private Timer inactivityTimer;
   /**
    * Replaced each time createInactivityTask runs; the timer runs it once per second.
    */
   private TimerTask inactivityTask;

   // which mode fragment are we currently showing?
   private BaseOverlayFragment modeFragment;

   // button that opens the mode selector
   private View openModeButton;

   /**
    * Null if addSimControls returns null. Otherwise it starts GONE and is handed to each
    * SimulationUiUpdater.
    */
   private View simulationPanel;
   /**
    * Connection warning panel, 250dp wide. It is hidden while the dive manager is active and
    * always hidden in Maps.
    */
   private View leftPanel;

   /**
    * Stays null until a SimulationUiUpdater finish callback stores the singleton. The simulation
    * button listeners dereference it directly.
    */
   private SdccDiveManager diveManager;
   /**
    * Alarm type of the latest sample; cycleMode passes it to triggerAlarm in the Acknowledgeable
    * state.
    */
   private AlarmType lastAlarmType;
   /**
    * A new tracker is built on every onResume, before initDiveManager can register the sample
    * listener that feeds it.
    */
   private AlarmStateTracker alarmMonitor;

   // dcc helper for showing modes
   private void showMode(Mode mode) {
      // One transaction removes the old overlay, shows or hides the compass and adds the new
      // overlay, so they change together.
      FragmentManager mgr = this.getFragmentManager();
      FragmentTransaction ft = mgr.beginTransaction();

      // clear the one we're showing now
      if (modeFragment != null) {
         ft.remove(modeFragment);
      }
      else {
         // With no tracked overlay, as after the activity is recreated, any fragment already held
         // under the tag is removed so only one overlay exists.
         Fragment f = mgr.findFragmentByTag("dcc_full_dialog");
         if (f != null) {
            ft.remove(f);
         }
      }

      // handle visibility of the compass
      if (compassFragment != null) {
         if (mode == Mode.Main) {
            ft.show(compassFragment);
         }
         else {
            ft.hide(compassFragment);
         }
      }

      // and create the fragments
      switch(mode) {
         case Main:
            modeFragment = new OxygenOverlay();
            break;
         case Nitrogen:
            modeFragment = new DiveProfileFragment();
            break;
         case Profile:
            modeFragment = new DccDiveGraphFragment();
            break;
         case Maps:
            modeFragment = new MapCompassOverlay();
            break;
      }

      // Reusing the same tag is what lets the lookup above find a leftover overlay.
      ft.add(android.R.id.content, modeFragment, "dcc_full_dialog");
      ft.commit();

      // The new overlay receives the dive manager here only while its timer is running.
      if (diveManager != null && diveManager.isTimerActive()) {
         modeFragment.attachDiveManager(diveManager);
      }

      if (mode == Mode.Maps) {
         this.leftPanel.setVisibility(View.GONE);
      } else {
         // Only leaving Maps restores leftPanel, because Maps is the only mode that hides it
         // unconditionally. The comparison uses the previous mode, so currentDcMode must not be
         // updated before this block.
         if (currentDcMode == Mode.Maps) {
            if (diveManager.isActive()) {
               this.leftPanel.setVisibility(View.GONE);
            } else {
               this.leftPanel.setVisibility(View.VISIBLE);
            }
         }
      }

      // and assign placements for our buttons
      currentDcMode = mode;
      // Only buttons 1 and 3 change per mode; button 2's icon is set once in onCreate.
      switch(currentDcMode) {
         case Main:
            setButtonBackground(R.drawable.ic_button_heading_timer, 1);
            setButtonBackground(R.drawable.ic_button_profile_settings, 3);
            break;
         case Nitrogen:
            setButtonBackground(R.drawable.ic_button_none_main, 1);
            setButtonBackground(R.drawable.ic_button_maps_settings, 3);
            break;
         case Profile:
            setButtonBackground(R.drawable.ic_button_none_main, 1);
            setButtonBackground(R.drawable.ic_button_tissue_settings, 3);
            break;
         case Maps:
            // The next-map icon appears only when more than one map is selected, for example two
            // selected IDs. handlePrimaryAction calls nextMap in Maps regardless of this count.
            if (DiveMapPrefs.getSelectedMapIds(this).length > 1) {
               setButtonBackground(R.drawable.ic_button_nextmap_main, 1);
            }
            else {
               setButtonBackground(R.drawable.ic_button_none_main, 1);
            }
            setButtonBackground(R.drawable.ic_button_main_settings, 3);
            break;
      }

      // bring the camera preview back to the front on the next handler pass
      if (cameraPreview != null) {
         // commit only schedules the transaction, so the raise is posted with a 1 ms delay instead
         // of running inline.
         uiHandler.postDelayed(new Runnable() {
            public void run() {
               cameraPreview.bringToFront();
            }
         }, 1);
      }
   }

   /**
    * Reached from the open-mode button and from the options menu item.
    */
   protected abstract void openModeSelector();

   /**
    * Starts DiveComputerSleepActivity. It is used by the long press on button 2 and by the
    * inactivity timeout, which calls it from the Timer thread.
    */
   protected void openSettings() {
      Intent i = new Intent(getBaseContext(), DiveComputerSleepActivity.class);
      this.startActivity(i);
   }

   private View.OnClickListener openModeListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         openModeSelector();
      }
   };

   // records the time of the last button press, checked by the inactivity timer
   @Override
   protected void cancelPress() {
      lastInteractionTime = Calendar.getInstance();
   }

   /**
    * Added in the SimulationUiUpdater finish callback and removed in onPause.
    */
   private SdccDiveManager.StateListener diveListener = new SdccDiveManager.StateListener() {
      @Override
      public void onSample(DiveSample sample) {
         // Store the alarm type before handing it to the tracker, because the tracker's listener
         // may call cycleMode, which reads lastAlarmType.
         lastAlarmType = sample.getAlarmType();
         alarmMonitor.updateState(lastAlarmType);
      }
   };

   /**
    * Runs a SimulationUiUpdater built with the current simulation panel and overlay. Its finish
    * callback fetches the dive manager singleton, registers diveListener and shows leftPanel only
    * while the manager is inactive. It is called from onResume, from play and from Connected or
    * Disconnected events.
    */
   private void initDiveManager() {
      SimulationUiUpdater updater = new SimulationUiUpdater(simulationPanel, modeFragment, this, uiHandler);
      updater.setFinishCallback(new Runnable() {
         @Override
         public void run() {
            diveManager = SdccDiveManager.getInstance();
            diveManager.addListener(diveListener);
            if(diveManager.isActive())
               ComputerActivity.this.leftPanel.setVisibility(View.GONE);
            else
               ComputerActivity.this.leftPanel.setVisibility(View.VISIBLE);
         }
      });

      updater.run();
   }


   /**
    * Any state other than Inactive closes an open item dialog and forces Main before button 3 is
    * relabelled. For example, Acknowledgeable while in Maps makes showMode(Main) set the profile
    * icon on button 3, and the switch below then replaces it with the dismiss icon.
    */
   private AlarmStateTracker.AlarmListener alarmListener = new AlarmStateTracker.AlarmListener() {

      @Override
      public void onStateChanged(AlarmStateTracker.AlarmState state) {
         if (state != AlarmStateTracker.AlarmState.Inactive) {
            if(isModeActive()) hideItemDialog();
            if (currentDcMode != Mode.Main) {
               showMode(Mode.Main);
            }
         }
         switch (state) {
            // Other modes already set their own button 3 icon in showMode, so only Main needs
            // restoring here.
            case Inactive:
               // this is the fallback state, so if we're on main, just make sure
               // the button 3 icon is correct
               if (currentDcMode == Mode.Main) {
                  setButtonBackground(R.drawable.ic_button_profile_settings, 3);
               }
               break;
            case Acknowledgeable:
               setButtonBackground(R.drawable.ic_button_alarming_dismiss, 3);
               break;
            case Unacknowledgeable:
               setButtonBackground(R.drawable.ic_button_alarming_undismissable, 3);
               break;
         }
      }
   };

   /**
    * Idle time uses integer division, so 90,500 ms becomes 90 seconds. It must exceed the sleep
    * timer setting strictly: with a setting of 90, the task fires at 91 seconds.
    */
   private TimerTask createInactivityTask() {
      inactivityTask = new TimerTask() {
         public void run() {
            Calendar now = Calendar.getInstance();
            int idleSeconds =
                  (int)((now.getTimeInMillis() - lastInteractionTime.getTimeInMillis()) / 1000);

            if(idleSeconds > CameraPrefs.getSleepTimer(ComputerActivity.this)) {
               cancelPress();
               ComputerActivity.this.openSettings();
            }
         }
      };

      return inactivityTask;
   }

   /**
    * Chooses by timer state. Starting also re-runs initDiveManager so the listener and panel state
    * are refreshed.
    */
   private View.OnClickListener playPauseListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         if(diveManager.isTimerActive()) {
            view.setBackgroundResource(R.drawable.ic_button_sim_play);
            diveManager.stopRecording();
         }
         else {
            view.setBackgroundResource(R.drawable.ic_button_sim_pause);
            diveManager.startRecording();
            initDiveManager();
         }
      }
   };

   private View.OnClickListener stopListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // Stop resets the simulated depth, restarts the dive manager, stops recording and
         // puts the play icon back.
         SensorDepthSimulator.getInstance().reset();
         diveManager.start(ComputerActivity.this);
         diveManager.stopRecording();
         // The play icon is reset directly because this path bypasses playPauseListener.
         simulationPanel.findViewById(R.id.button_sim_play_pause).setBackgroundResource(
               R.drawable.ic_button_sim_play);
      }
   };

   private View.OnClickListener fastForwardListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // Checked runs simulation time at 32 times speed; unchecked returns to 1.0.
         ToggleButton b = (ToggleButton)view;
         if(b.isChecked()) {
            diveManager.setTimeScale(32.0f);
            view.setBackgroundResource(R.drawable.ic_button_sim_fast_forward_active);
         }
         else {
            diveManager.setTimeScale(1.0f);
            view.setBackgroundResource(R.drawable.ic_button_sim_fast_forward_inactive);
         }
      }
   };



   /**
    *  {@inheritDoc}
    */
   @Override
   protected void onButtonClicked(int id) {
      // Resetting the idle clock first means every press counts as activity. Ids other than 1 to 3
      // are ignored.
      cancelPress();
      switch(id) {
         case 1:
            handlePrimaryAction();
            break;
         case 2:
            handleBackAction();
            break;
         case 3:
            cycleMode();
            break;
      }
   }

   @Override
   protected void onItemSelected(int id, int label) {
      // Menu handling is delegated to DeviceMenuActions, with this activity as both the context
      // and the ActionHost.
      DeviceMenuActions.handleMenuAction(this, this, id, label);
   }

   @Override
   protected int getItemState(int itemId, int label) {
      // Menu item state comes from DeviceMenuActions, which returns the label for the item.
      return DeviceMenuActions.menuLabelFor(itemId, label);
   }

   /**
    *  {@inheritDoc}
    */
   @Override
   protected void onButtonLongPressed(int id) {
      // Long presses mirror the click mapping: 1 is the secondary action, 2 opens settings, 3 is
      // the main action.
      cancelPress();
      switch(id) {
         case 1:
            handleSecondaryAction();
            break;
         case 2:
            handleSettingsAction();
            break;
         case 3:
            handleMainAction();
            break;
      }
   }

   /**
    *  {@inheritDoc}
    */
   @Override
   public void pushMode(int mode) {
      super.pushMode(mode);
   }

   /**
    *  {@inheritDoc}
    */
   @SuppressWarnings("deprecation")
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Created before super.onCreate runs.
      uiHandler = new Handler();
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_computer);

      cameraPreview = (ViewGroup) findViewById(R.id.camera_preview);

      // wire up the open mode button thing
      openModeButton = findViewById(R.id.button_open_mode);
      openModeButton.setOnClickListener(openModeListener);

      // setup the initial view for our navigation buttons
      LayoutInflater inflater = this.getLayoutInflater();
      CameraViews.addMfButtonsView(
            (ViewGroup) findViewById(android.R.id.content), inflater,
            CameraPrefs.getPhoneModel(this), CameraPrefs.getHousingModel(this));

      // Button 4 is INVISIBLE rather than GONE, so it keeps its space and can anchor the
      // simulation panel's layout rules.
      if(findViewById(R.id.button_mf_4) != null)
         findViewById(R.id.button_mf_4).setVisibility(View.INVISIBLE);

      // compass & view for our camera preview
      CameraViews.addDialogView(cameraPreview, inflater);

      // setup compass fragment
      FragmentManager mgr = this.getFragmentManager();
      FragmentTransaction ft;

      initControls(savedInstanceState);

      // The compass is always added once under the tag "compass", and one restored with the saved
      // state is kept. showMode and the menu methods only show or hide it after that.
      compassFragment = (CompassDialog) mgr.findFragmentByTag("compass");
      if(compassFragment == null) {
         compassFragment = new CompassDialog();
         ft = mgr.beginTransaction();
         ft.add(android.R.id.content, compassFragment, "compass");
         ft.commit();
      }

      // start in main mode
      showMode(Mode.Main);

      // Display metrics turn the dp sizes below into pixels; at density 2.0, 100dp becomes 200
      // pixels.
      DisplayMetrics metrics = new DisplayMetrics();
      this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

      simulationPanel = DiveComputerViewInflater.addSimControls(cameraPreview, this.getLayoutInflater());

      if(simulationPanel != null) {
         RelativeLayout.LayoutParams simPanelParam =
               new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                               RelativeLayout.LayoutParams.WRAP_CONTENT);

         // At rotation 0 the panel spans button 4's width and sits 100dp above the bottom.
         // Otherwise it spans button 4's height and sits 100dp from the right edge with an 84dp
         // top margin.
         if(getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
            simPanelParam.addRule(RelativeLayout.ALIGN_RIGHT, R.id.button_mf_4);
            simPanelParam.addRule(RelativeLayout.ALIGN_LEFT, R.id.button_mf_4);
            simPanelParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            simPanelParam.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                  100, metrics);
         }
         else {
            simPanelParam.addRule(RelativeLayout.ALIGN_TOP, R.id.button_mf_4);
            simPanelParam.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.button_mf_4);
            simPanelParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            simPanelParam.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                  100, metrics);
            simPanelParam.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                  84, metrics);
         }

         simulationPanel.setLayoutParams(simPanelParam);

         simulationPanel.findViewById(R.id.button_sim_play_pause).setOnClickListener(playPauseListener);
         simulationPanel.findViewById(R.id.button_sim_stop).setOnClickListener(stopListener);
         simulationPanel.findViewById(R.id.button_sim_toggle_fastforward).
               setOnClickListener(fastForwardListener);
         // The panel starts hidden.
         simulationPanel.setVisibility(View.GONE);

         addControlView(simulationPanel);
      }

      leftPanel = DiveComputerViewInflater.addConnectionWarning(cameraPreview, this.getLayoutInflater());

      if(leftPanel != null) {
         // Fixed width of 250dp, vertically centred, with a 20dp left margin.
         RelativeLayout.LayoutParams leftPanelParam =
               new RelativeLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, metrics),
                                               RelativeLayout.LayoutParams.WRAP_CONTENT);

         leftPanelParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         leftPanelParam.addRule(RelativeLayout.CENTER_VERTICAL);
         leftPanelParam.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
         leftPanel.setLayoutParams(leftPanelParam);

         addControlView(leftPanel);
         leftPanel.setVisibility(View.GONE);
      }

      // Button 2 keeps this icon in every mode, since showMode only relabels buttons 1 and 3.
      setButtonBackground(R.drawable.ic_button_shoot_sleep, 2);
   }

   /**
    *  {@inheritDoc}
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      this.getMenuInflater().inflate(R.menu.menu_case_mode, menu);
      return super.onCreateOptionsMenu(menu);
   }

   /**
    *  {@inheritDoc}
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handled items return true; anything else is left to the superclass.
      boolean result = true;

      if(item.getItemId() == R.id.menuitem_open_mode)
         openModeSelector();
      else if(item.getItemId() == R.id.menuitem_album)
         startActivity(new Intent(this, AlbumActivity.class));
      else
         result = super.onOptionsItemSelected(item);

      return result;
   }

   /**
    *  {@inheritDoc}
    */
   @Override
   protected void onPause() {
      super.onPause();
      ActivityHelper.allowScreenOff(this);

      // A cancelled java.util.Timer cannot be reused, which is why onResume creates a new one.
      inactivityTimer.cancel();

      // Null checks cover the case where the updater callback never ran or the communication
      // manager does not exist.
      if(diveManager != null)
         diveManager.removeListener(diveListener);

      if(BlueBuddyCommunicationManager.getInstance() != null)
         BlueBuddyCommunicationManager.getInstance().removeConnectionListener(bluebuddyListener);
   }

   /**
    *  {@inheritDoc}
    */
   @Override
   protected void onResume() {
      super.onResume();
      ActivityHelper.keepScreenOn(this);

      Handler h = new Handler();
      // Built before initDiveManager so diveListener never reaches a tracker from an earlier
      // resume.
      alarmMonitor = new AlarmStateTracker(alarmListener, h);
      initDiveManager();

      if(BlueBuddyCommunicationManager.getInstance() != null)
         BlueBuddyCommunicationManager.getInstance().addConnectionListener(bluebuddyListener);

      inactivityTimer = new Timer();
      // The first check runs 1000 ms after scheduling. cancelPress then resets the clock so time
      // spent paused does not count as idle.
      inactivityTimer.schedule(createInactivityTask(), 1000, 1000);
      cancelPress();

      // Re-running showMode in Maps rebuilds the map overlay and recomputes button 1's icon from
      // the current selected map count.
      if (currentDcMode == Mode.Maps)
         showMode(currentDcMode);

   }

   private CommunicationEvents.ConnectionListener bluebuddyListener = new CommunicationEvents.ConnectionListener() {
      @Override
      public void onConnectionEvent(int evt) {
      }

      @Override
      public void onConnectionStateChanged(CommunicationEvents.ConnectionState state) {
         // Only Connected and Disconnected re-run initDiveManager; other states are ignored.
         if(state == CommunicationEvents.ConnectionState.Connected ||
            state == CommunicationEvents.ConnectionState.Disconnected) {
            // Posted so initDiveManager runs on the thread that created uiHandler in onCreate,
            // whichever thread reports the connection change.
            uiHandler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  initDiveManager();
               }
            }, 1);
         }
      }
   };

   /**
    *  {@inheritDoc}
    */
   @Override
   public void hideItemDialog() {
      // Shows the overlays again after showItemDialog hid them; the compass returns only in Main.
      // An empty transaction is not committed.
      super.hideItemDialog();

      FragmentManager mgr = this.getFragmentManager();
      FragmentTransaction ft = mgr.beginTransaction();

      if(compassFragment != null && currentDcMode == Mode.Main) ft.show(compassFragment);
      if(modeFragment != null) ft.show(modeFragment);

      if(!ft.isEmpty())
         ft.commit();
   }

   /**
    *  {@inheritDoc}
    */
   @SuppressWarnings("deprecation")
   @Override
   protected void showItemDialog() {
      // Hides the compass and the overlay so the item dialog is not covered.
      super.showItemDialog();

      FragmentManager mgr = this.getFragmentManager();
      FragmentTransaction ft = mgr.beginTransaction();

      if(compassFragment != null) ft.hide(compassFragment);
      if(modeFragment != null) ft.hide(modeFragment);

      if(!ft.isEmpty())
         ft.commit();
   }

   /**
    * Button 1 click: in the item dialog it moves to the previous item; otherwise Main shows the
    * heading, Maps advances the map, and Profile and Nitrogen do nothing.
    */
   private void handlePrimaryAction() {
      if(isModeActive()) {
         selectPreviousItem();
      }
      else if(currentDcMode == Mode.Main) {
         if(compassFragment != null)
            compassFragment.showCurrentHeading();

      }
      else if(currentDcMode == Mode.Maps) {
         ((MapCompassOverlay)modeFragment).nextMap();
      }
   }

   /**
    * Button 1 long press does nothing while the item dialog is active. In Main it resets a running
    * compass timer or starts a stopped one; in any other mode it returns to Main.
    */
   private void handleSecondaryAction() {
      if(!isModeActive()) {
         if(currentDcMode == Mode.Main) {
            if(compassFragment != null) {
               if(compassFragment.isTiming())
                  compassFragment.resetTimer();
               else
                  compassFragment.startTimer();
            }
         }
         else {
            showMode(Mode.Main);
         }
      }
   }

   /**
    * Button 2 click moves to the next item in the item dialog, or finishes the activity otherwise.
    */
   private void handleBackAction() {
      if(isModeActive()) {
         selectNextItem();
      }
      else {
         finish();
      }
   }

   private void handleSettingsAction() {
      if(!isModeActive()) {
         openSettings();
      }
   }

   /**
    * Button 3 long press acts like a click while an alarm is active; otherwise it leaves the item
    * dialog with goBack or opens it.
    */
   private void handleMainAction() {
      if(alarmMonitor.getState() != AlarmStateTracker.AlarmState.Inactive) {
         cycleMode();
      }
      else {
         if(isModeActive()) {
            goBack();
         }
         else {
            showItemDialog();
         }
      }
   }

   /**
    * Button 3 click confirms the selection in the item dialog. During an alarm, only
    * Acknowledgeable has an effect: the latest alarm type is passed to triggerAlarm, and
    * Unacknowledgeable does nothing. Otherwise the mode advances Main, Profile, Nitrogen, Maps and
    * back to Main.
    */
   private void cycleMode() {
      if(isModeActive()) {
         confirmSelection();
      }
      else {
         if(alarmMonitor.getState() != AlarmStateTracker.AlarmState.Inactive) {
            switch(alarmMonitor.getState()) {
               case Acknowledgeable:
                  diveManager.triggerAlarm(lastAlarmType);
                  break;
            }
         } else{
            switch(currentDcMode) {
               case Main:
                  showMode(Mode.Profile);
                  break;
               case Profile:
                  showMode(Mode.Nitrogen);
                  break;
               case Nitrogen:
                  showMode(Mode.Maps);
                  break;
               case Maps:
                  showMode(Mode.Main);
                  break;
            }
         }
      }
   }
}
