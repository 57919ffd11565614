/*
 * Shows a minimal compass in a dialog. A CompassSensor subclass writes the latest true heading
 * into targetHeading. A Handler loop running every 50 ms eases currentHeading toward that target,
 * rotates the needle, counter-rotates the dial labels and updates the degree and direction text.
 * An optional set heading adds a rotating marker and a bottom bar that shows either a home label
 * positioned by spacer weights or a turn-left or turn-right label. A java.util.Timer counts
 * seconds on its own thread and posts label updates through the same Handler. onCreateView must
 * bind the views before stepRotation runs.
 */
package com.galrelin.common.compass.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrelin.common.compass.CompassSensor;
import com.galrelin.common.compass.ResourceIds.LayoutIds;
import com.galrelin.common.compass.ResourceIds.StringIds;
import com.galrelin.common.compass.ResourceIds.ViewIds;
import com.galrelin.common.math.FloatMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CompassDialog extends DialogFragment {
	private CompassSensor compassSensor;
	private View rootView;
	private View homeLayout;
	private View homeLabel;
	private View leftLabel;
	private View rightLabel;
	private View needleLayout;
	private View setHeadingLayout;

	private View spacerLeft;
	private View spacerRight;

	/**
	 * Incremented on the Timer thread and read inside runnables posted to the Handler.
	 */
	private float elapsedSeconds;
	private boolean timing;

	/**
	 * currentHeading is what is drawn, and it chases targetHeading from the sensor; both are in
	 * degrees from 0 to 360.
	 */
	private float currentHeading;
	private float targetHeading;

	private float setHeading;
	private boolean headingSet;

	private TextView headingLabel;
	private TextView directionLabel;
	private TextView timerLabel;

	private Timer timer;
	private Handler handler;

	private List<View> compassLabels;
	private List<View> headingImages;

	/**
	 * Reposts itself every 50 ms and moves 10% of the remaining gap on each tick. onCreate posts
	 * it first and onDestroy removes it.
	 */
	private Runnable rotationTask = new Runnable() {
		@Override
		public void run() {
			stepRotation(0.1f);
			handler.postDelayed(this, 50);
		}
	};

	/**
	 * A speed of 0 redraws everything at the current heading without moving it.
	 */
	private void stepRotation(float speed) {
		speed = FloatMath.clamp(speed, 0, 1);

		float newHeading;
		float delta = Math.abs(currentHeading - targetHeading);

		// Example for the near case: current 90, target 100, speed 0.1 gives 91. For gaps of 180
		// or more the code takes the short way around instead: current 350, target 10 gives delta
		// 340, so the step covers 20 degrees, and 350 + 0.1*20 = 352.
		if (delta < 180) {
			newHeading = speed * targetHeading + (1 - speed) * currentHeading;
		} else {
			delta = 360 - delta;
			if (targetHeading < currentHeading) {
				newHeading = currentHeading + speed * delta;
				if (newHeading > 360)
					newHeading -= 360;
			} else {
				newHeading = currentHeading - speed * delta;
				if (newHeading < 0)
					newHeading += 360;
			}
		}

		currentHeading = newHeading;
		// The needle turns opposite to the heading, and the labels receive the negated angle so
		// they stay upright.
		float rotation = 360 - currentHeading;
		float cancel = -rotation;

		// first: update angles/rotations
		needleLayout.setRotation(rotation);
		for (View label : compassLabels)
			label.setRotation(cancel);

		// second: update text labels
		headingLabel.setText(String.format("%.0f\u00b0", currentHeading));
		// Picks one of eight 45-degree sectors centred on the compass points. For example, 30
		// gives 52.5/45 = 1, which is NE, and 350 gives 372.5/45 = 8, which falls to the default,
		// N.
		switch ((int) ((currentHeading + 22.5f) / 45.0f)) {
		case 1:
			directionLabel.setText(StringIds.compass_direction_NE);
			break;
		case 2:
			directionLabel.setText(StringIds.compass_direction_E);
			break;
		case 3:
			directionLabel.setText(StringIds.compass_direction_SE);
			break;
		case 4:
			directionLabel.setText(StringIds.compass_direction_S);
			break;
		case 5:
			directionLabel.setText(StringIds.compass_direction_SW);
			break;
		case 6:
			directionLabel.setText(StringIds.compass_direction_W);
			break;
		case 7:
			directionLabel.setText(StringIds.compass_direction_NW);
			break;
		default:
			directionLabel.setText(StringIds.compass_direction_N);
			break;
		}

		// optional: set heading rotation and selection of bottom labels
		if (headingSet) {
			// Example: current 10, set 350 gives -340, which wraps to 20.
			float relativeRotation = currentHeading - setHeading;

			// wrap into -180..180
			if (relativeRotation > 180) {
				relativeRotation -= 360;
			} else if (relativeRotation < -180) {
				relativeRotation += 360;
			}

			rotation = 360 - relativeRotation;
			cancel = -rotation;

			setHeadingLayout.setRotation(rotation);
			for (View image : headingImages)
				image.setRotation(cancel);

			// Inside ±30 degrees the home label is shown. Each visibility branch changes views
			// only when its label is not already visible.
			if (Math.abs(relativeRotation) < 30) {
				// visible home direction
				if (homeLabel.getVisibility() != View.VISIBLE) {
					homeLabel.setVisibility(View.VISIBLE);
					leftLabel.setVisibility(View.INVISIBLE);
					rightLabel.setVisibility(View.INVISIBLE);
				}

				// calculate percentage
				float percentage = ((relativeRotation + 30) / 60f);

				// set spacer weights to adjust home layout position
				LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) spacerLeft.getLayoutParams();
				leftParams.weight = 1 - percentage;

				LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) spacerRight.getLayoutParams();
				rightParams.weight = percentage;

				// The weights were changed in place on the existing LayoutParams, so a new layout
				// pass must be requested for them to take effect.
				homeLayout.requestLayout();
			} else if (relativeRotation >= 30) {
				// invisible home direction, turn left
				if (leftLabel.getVisibility() != View.VISIBLE) {
					homeLabel.setVisibility(View.INVISIBLE);
					leftLabel.setVisibility(View.VISIBLE);
					rightLabel.setVisibility(View.INVISIBLE);
				}
			} else {
				// invisible home direction, turn right
				if (rightLabel.getVisibility() != View.VISIBLE) {
					homeLabel.setVisibility(View.INVISIBLE);
					leftLabel.setVisibility(View.INVISIBLE);
					rightLabel.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void showCurrentHeading() {
		// Marks the heading now drawn, which may still lag behind the sensor's target.
		setHeadingTarget(currentHeading);
	}

	public void setHeadingTarget(float heading) {
		setHeading = heading;
		headingSet = true;
		homeLayout.setVisibility(View.VISIBLE);
		setHeadingLayout.setVisibility(View.VISIBLE);
		// Redraws at once so the marker appears without waiting for the next tick; the views must
		// already be bound.
		stepRotation(0);
	}

	/**
	 * No redraw is needed, because stepRotation skips the set-heading branch while headingSet is
	 * false.
	 */
	public void hideHeadingTarget() {
		headingSet = false;
		homeLayout.setVisibility(View.INVISIBLE);
		setHeadingLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Only one Timer is created. Calling this again while a timer exists just leaves timing true.
	 * With a start delay of 0, the first tick runs right away and counts 1.
	 */
	public void startTimer() {
		timing = true;

		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (timing) {
						elapsedSeconds++;
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Minutes and seconds: 125 seconds show as "02:05".
								timerLabel.setText(String.format("%02d:%02d", (int) elapsedSeconds / 60, (int) elapsedSeconds % 60));
							}
						});
					}
				}
			}, 0, 1000);
		}
	}

	public void resetTimer() {
		timerLabel.setText(StringIds.compass_placeholder_timer);
		timing = false;

		if (timer != null) {
			// A cancelled java.util.Timer cannot schedule new tasks, so it is dropped here and
			// startTimer builds a fresh one.
			timer.cancel();
			timer = null;
		}

		elapsedSeconds = 0;
	}

	public boolean isTiming() {
		return timing;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sensor updates only move the target. Speed 0 redraws in place, and rotationTask does the
		// easing.
		compassSensor = new CompassSensor(getActivity()) {
			@Override
			public void onHeadingChanged(float magnetoHeading, float trueHeading) {
				targetHeading = trueHeading;
				stepRotation(0.0f);
			}
		};
		handler = new Handler();
		// The loop keeps running for the fragment's whole life until onDestroy removes it.
		handler.postDelayed(rotationTask, 1000);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Must be requested before the dialog's content is set, which the fragment does later.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutIds.dialog_minimal_compass, container, false);

		homeLayout = rootView.findViewById(ViewIds.layout_to_home);
		homeLabel = rootView.findViewById(ViewIds.label_heading_home);
		leftLabel = rootView.findViewById(ViewIds.label_heading_outleft);
		rightLabel = rootView.findViewById(ViewIds.label_heading_outright);

		spacerLeft = rootView.findViewById(ViewIds.spacer_left);
		spacerRight = rootView.findViewById(ViewIds.spacer_right);

		// Only the home label can be visible at the start.
		leftLabel.setVisibility(View.INVISIBLE);
		rightLabel.setVisibility(View.INVISIBLE);

		needleLayout = rootView.findViewById(ViewIds.layout_needle);
		setHeadingLayout = rootView.findViewById(ViewIds.layout_set_heading);

		headingLabel = (TextView) rootView.findViewById(ViewIds.label_heading);
		directionLabel = (TextView) rootView.findViewById(ViewIds.label_direction);
		timerLabel = (TextView) rootView.findViewById(ViewIds.label_timer);

		// All sixteen dial labels are counter-rotated in stepRotation so their text stays upright.
		compassLabels = new ArrayList<View>();
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_direction_north));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_direction_south));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_direction_east));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_direction_west));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_degree_0));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_degree_30));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_degree_60));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_degree_90));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_degree_120));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_degree_150));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_degree_180));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_degree_210));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_degree_240));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_degree_270));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_degree_300));
		compassLabels.add(rootView.findViewById(ViewIds.label_compass_degree_330));

		headingImages = new ArrayList<View>();
		headingImages.add(rootView.findViewById(ViewIds.image_heading_set));
		headingImages.add(rootView.findViewById(ViewIds.image_heading_reverse));
		headingImages.add(rootView.findViewById(ViewIds.image_heading_left));
		headingImages.add(rootView.findViewById(ViewIds.image_heading_right));

		// Needs the views bound above. Each new view starts with no target, the placeholder timer
		// text and any running Timer cancelled.
		hideHeadingTarget();
		resetTimer();
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onCreate posts the rotation ticks again when the dialog is added once more.
		handler.removeCallbacks(rotationTask);
		// Cancels the Timer thread, which would otherwise keep posting updates to timerLabel.
		resetTimer();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The sensor is registered only between onResume and onPause, and stop is called again
		// here on detach.
		compassSensor.stop();
	}

	@Override
	public void onPause() {
		super.onPause();
		compassSensor.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		compassSensor.start();
	}
}
