/*
 * Brings the shared dive manager into the right mode for the current connection, then syncs the
 * simulation controls, attaches the overlay and runs the finish callback. When the Bluetooth
 * manager reports a connection, any simulation is stopped and real data collection is started.
 * Otherwise a preference chooses between an interactive simulation and a passive run. Until the
 * dive manager singleton exists, the runnable reposts itself on the handler every 10 ms, so the
 * handler must be non-null then, and the finish callback waits for a pass that succeeds.
 */
package com.galrelin.common.sdc.control;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ToggleButton;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.sdc.overlay.BaseOverlayFragment;
import com.galrelin.common.sdc.simulation.SdccDiveManager;

public class SimulationUiUpdater implements Runnable {

    /**
     * Container of the simulation controls; may be null, in which case every view update below is
     * skipped.
     */
    private View view;
    private BaseOverlayFragment overlay;
    /**
     * Read at the end of a successful pass, so it must be set before the runnable is posted to
     * take effect.
     */
    private Runnable finishCallback;
    private Context context;
    private SdccDiveManager diveManager;
    private Handler handler;

    public SimulationUiUpdater(View view, BaseOverlayFragment overlay, Context context,
            Handler handler) {
        this.view = view;
        this.overlay = overlay;
        this.context = context;
        this.handler = handler;
    }
    
    public void setFinishCallback(Runnable callback) {
        this.finishCallback = callback;
    }

    @Override
    public void run() {
        // Looked up again on every pass, since it may still be null on earlier ones.
        diveManager = SdccDiveManager.getInstance();

        if (diveManager != null) {
            // Connected to a real device?
            if (BlueBuddyCommunicationManager.getInstance() != null &&
                BlueBuddyCommunicationManager.getInstance().isConnected()) {
                
                // Kill simulation if it is running.
                if (diveManager.isSimulating()) {
                    // The simulation is ended through onDisconnected before real collection is
                    // started below.
                    diveManager.onDisconnected();
                }
                                    
                // Turn real data collection on if it is not active.
                if (!diveManager.isActive()) {
                    diveManager.connectDevice();
                }

            // No - Simulated or passive simulation
            } else {
                
                // Turn simulation on if it is not active.
                if (DiveComputerPrefs.isBluebuddySim(context)) {
                    if (!diveManager.isActive()) {
                        // Recording is stopped as soon as a fresh simulation is entered. An
                        // already active simulation is left running, and only its play/pause icon
                        // is matched to its timer.
                        diveManager.enterSimulation();
                        diveManager.stopRecording();
                    } else {
                        if (diveManager.isTimerActive() && view != null) {
                            view.findViewById(R.id.button_sim_play_pause)
                                .setBackgroundResource(R.drawable.ic_button_sim_pause);               
                        } else if (view != null) {
                            view.findViewById(R.id.button_sim_play_pause)
                                .setBackgroundResource(R.drawable.ic_button_sim_play);
                        }
                    }
                    
                    // Reflect the fast-forward state on the toggle button
                    if (view != null) {
                        // Compared exactly with 1.0f: a scale of 1.0f shows the toggle off, and
                        // any other value, say 4.0f, shows it on.
                        if (diveManager.getTimeScale() == 1.0f) {
                            ((ToggleButton)view.findViewById(R.id.button_sim_toggle_fastforward)).setChecked(false);
                            view.findViewById(R.id.button_sim_toggle_fastforward)
                                .setBackgroundResource(R.drawable.ic_button_sim_fast_forward_inactive);
                        } else {
                            ((ToggleButton)view.findViewById(R.id.button_sim_toggle_fastforward)).setChecked(true);
                            view.findViewById(R.id.button_sim_toggle_fastforward)
                                .setBackgroundResource(R.drawable.ic_button_sim_fast_forward_active);
                        }
                    }
                    
                // Start a passive data run
                } else {
                    if (diveManager.isActive()) {
                        // An active session is ended before the passive run. Start is skipped when
                        // a run is already going, so repeated passes do not restart it.
                        diveManager.onDisconnected();
                    }
                    if (!diveManager.isRunning()) {
                        diveManager.start(context);
                    }
                }
            }
            
            if (overlay != null) {
                overlay.attachDiveManager(diveManager);
            }
            
            // Show the simulation controls only while simulating.
            if (view != null) {
                // Checked after the mode changes above, so visibility reflects the state just set.
                if (diveManager.isSimulating()) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }

            // Finished callback
            if (finishCallback != null) {
                finishCallback.run();
            }
        } else {

            // Try again in 10ms.
            handler.postDelayed(this, 10);
        }
    }
}
