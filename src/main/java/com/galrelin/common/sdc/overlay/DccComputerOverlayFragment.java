/*
 * Renders simulated dive computer readings over another view. onCreateView inflates the base
 * layout, places the gauge, warning and numeric panels inside its frame with RelativeLayout rules,
 * looks up their child views and resolves the three text colours. onResume writes placeholders and
 * unit labels, and each later updateFromSimulation call writes the sample's values and picks
 * colours. Two cached fields, stopState and currentAlarm, let repeated samples skip re-laying out
 * the stop views and rewriting the warning text. Views and colours must exist before the first
 * sample; unit labels come from onResume, while the values use the preference read on each sample.
 */
package com.galrelin.common.sdc.overlay;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrelin.common.math.UnitConverter;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.sdc.views.DiveComputerViewInflater;
import com.galrelin.common.simulation.AlarmType;
import com.galrelin.common.simulation.DiveField;
import com.galrelin.common.simulation.DiveSample;

/**
 * Overlay that turns each simulation sample into the on-screen dive display: depth, times,
 * temperature, stop info, the two gauge bars and alarm text. onCreateView looks up the views and
 * updateFromSimulation fills them.
 */
public class DccComputerOverlayFragment extends BaseOverlayFragment {

    /**
     * Holds the inflated layout that onCreateView returns; the panels are placed inside its frame
     * view.
     */
    protected View rootView;

    /**
     * Resolved once in onCreateView and reused for every sample; being protected, subclasses can
     * colour their own views the same way.
     */
    protected int redTextColor;
    protected int yellowTextColor;
    protected int greenTextColor;

    private View depthPanel;
    private TextView depthHeading;
    private TextView timeRemainingHeading;
    private TextView depthText;
    private TextView timeText;
    private TextView tempText;
    private TextView timeRemainingText;

    private TextView stopHeading;
    private TextView stopDepthText;
    private TextView stopDepthUnits;
    private TextView stopTimeText;
    private TextView stopAscTimeText;
    private ImageView stopLockIcon;

    private View gaugePanel;
    private ProgressBar ascentBar;
    private ProgressBar nitrogenBar;

    private View warningPanel;
    private TextView warningLine1;
    private TextView warningLine2;

    /**
     * Which layout the stop views show: none, a yellow deep or safety stop, or a red deco stop
     * with ascent time.
     */
    private enum StopType {
        None, Safe, Deep, Deco
    };

    /**
     * Last stop layout applied. onCreateView hides the stop views and sets None, so with new views
     * the first sample that reports a stop shows them.
     */
    private StopType stopState;
    /**
     * Last alarm shown. It is set to None only when the warning panel exists. Otherwise it stays
     * null, and the first sample always goes through the switch.
     */
    private AlarmType currentAlarm;

    /**
     * Needs the fragment attached, because getActivity() supplies the context.
     */
    protected int resolveColor(int res) {
        return ContextCompat.getColor(getActivity(), res);
    }

    /**
     * Does nothing when the layout had no warning panel.
     */
    protected void hideWarning() {
        if (warningPanel != null) {
            warningPanel.setVisibility(View.GONE);
        }
    }

    /**
     * An id of 0 hides that line, so showWarning(x, 0, c) gives a one-line warning, and the colour
     * applies to every shown line. Missing line views are skipped, and the panel is made visible
     * last.
     */
    protected void showWarning(int line1Id, int line2Id, int color) {
        if (warningLine1 != null) {
            if (line1Id != 0) {
                warningLine1.setVisibility(View.VISIBLE);
                warningLine1.setText(line1Id);
                warningLine1.setTextColor(color);
            } else {
                warningLine1.setVisibility(View.GONE);
            }
        }
        if (warningLine2 != null) {
            if (line2Id != 0) {
                warningLine2.setVisibility(View.VISIBLE);
                warningLine2.setText(line2Id);
                warningLine2.setTextColor(color);
            } else {
                warningLine2.setVisibility(View.GONE);
            }
        }
        if (warningPanel != null) {
            warningPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called once per sample. Each step reads the sample directly, so the display follows the
     * latest sample, except for the stop layout and the alarm text, which change only on a
     * transition.
     */
    @Override
    protected void updateFromSimulation(DiveSample sample) {

        // Samples can arrive while the fragment is detached, and the calls below need
        // getActivity() and getString().
        if (!isAdded()) {
            return;
        }

        // CurrentTime is passed as it comes, while the two limits below are scaled by 60 first.
        setDiveTimeText(timeText, sample.getValue(DiveField.CurrentTime));

        // Both values are multiplied by 60 before setDiveTimeText. For example, 12.5 becomes 750.
        float noDecoTimeRemaining = sample.getValue(DiveField.NoDecoTime) * 60;
        float oxygenTimeRemaining = sample.getValue(DiveField.OxygenToxicityTimeRemaining) * 60;

        // Shows the smaller of the two limits, with a heading naming which one it is. For no-deco
        // 600 and oxygen 300, it shows 300 with the oxygen heading. A tie shows the nitrogen
        // heading.
        if (noDecoTimeRemaining > oxygenTimeRemaining) {
            // Taken only when no-deco is strictly larger; equal values fall to the else branch.
            setDiveTimeText(timeRemainingText, oxygenTimeRemaining);
            timeRemainingHeading.setText(R.string.label_dcc_dive_time_rem_heading_oxygen);
        } else {
            setDiveTimeText(timeRemainingText, noDecoTimeRemaining);
            timeRemainingHeading
                    .setText(R.string.label_dcc_dive_time_rem_heading_nitrogen);
        }

        // Either value at or below zero means the shown minimum has run out. Red takes precedence
        // over the yellow from the low-time alarms.
        if ((noDecoTimeRemaining <= 0) || (oxygenTimeRemaining <= 0)) {
            // Example: no-deco 0 and oxygen 300 show the no-deco 0 under the nitrogen heading,
            // coloured red.
            timeRemainingText.setTextColor(redTextColor);
        } else if (sample.isAlarmActive(AlarmType.LowNoDecoTime) || sample.isAlarmActive(AlarmType.LowOxygenTime)) {
            timeRemainingText.setTextColor(yellowTextColor);
        } else {
            timeRemainingText.setTextColor(greenTextColor);
        }

        float ascentRate = sample.getValue(DiveField.AscentRate);
        // The ascent bar uses 0.16667 (about 1/6) where the load bar below uses 1. Both pass the
        // same 1.2.
        setBarProgress(ascentBar, ascentRate, 0, 0.16667f, 1.2f);

        float compartmentLoad = sample.getValue(DiveField.CompartmentLoad);
        setBarProgress(nitrogenBar, compartmentLoad, 0, 1, 1.2f);

        // Depth stays in metres for the 40 m colour rule and the stop logic. Only the displayed
        // text is converted to feet.
        float currentDepthM = sample.getValue(DiveField.CurrentDepth);

        // Metric shows depth with one decimal and temperature in °C; imperial converts both and
        // shows whole numbers.
        if (DiveComputerPrefs.isScubaUnits(getActivity())) {
            setOneDecimalText(depthText, currentDepthM);
            // A reading of 0 or below shows the placeholder, so exactly 0 °C also appears as the
            // placeholder plus the unit.
            if (sample.getValue(DiveField.WaterTemperature) > 0) {
                // Example: 18.4 °C water is shown with one decimal and the °C unit, while a
                // reading of 0 or below gives the placeholder.
                setOneDecimalWithUnit(tempText, sample.getValue(DiveField.WaterTemperature), "°C");
            } else {
                tempText.setText(getString(R.string.label_dcc_dive_temp_null_cels)
                        + "°C");
            }
        } else {

            // Converted from metres only for display; the colour and stop rules keep using
            // currentDepthM.
            setIntegerText(depthText, UnitConverter.metersToFeet(currentDepthM));
            if (sample.getValue(DiveField.WaterTemperature) > 0) {
                setIntegerWithUnit(tempText,
                        UnitConverter.celsiusToFahrenheit(sample.getValue(DiveField.WaterTemperature)),
                        "°F");
            } else {
                // The imperial placeholder comes from its own resource, with °F appended.
                tempText.setText(getString(R.string.label_dcc_dive_temp_null_faren)
                        + "°F");
            }
        }

        // Both flags stay false outside deco. They set the depth colour and the stop icon below.
        boolean decoStopHold = false;
        boolean decoStopViolation = false;

        // Hold is true for deco without a DecoHold alarm, so deco with DecoHold active leaves it
        // false.
        if (sample.hasDecoStops() && !sample.isAlarmActive(AlarmType.DecoHold)) {
            decoStopHold = true;
        }
        // Violation needs both deco stops and the DecoViolation alarm; that alarm without deco
        // stops sets nothing.
        if (sample.hasDecoStops() && sample.isAlarmActive(AlarmType.DecoViolation)) {
            decoStopViolation = true;
        }

        // The violation check comes first, so red wins when both flags are set. Deeper than 40 m
        // is also red.
        if (currentDepthM > 40 || decoStopViolation) {
            // Examples: 45 m gives red, 30 m with deco stops and no DecoHold alarm gives yellow,
            // and 30 m without deco gives green.
            depthText.setTextColor(redTextColor);
        } else if (currentDepthM > 40 || decoStopHold) {
            depthText.setTextColor(yellowTextColor);
        } else {
            depthText.setTextColor(greenTextColor);
        }

        // select a stop state
        float stopDepth = 0;
        float stopTime = 0;
        float stopAscentTime = 0;

        // Stays None when no branch below matches, which hides the stop views on a transition.
        StopType newState = StopType.None;

        // Priority is deco, then safety stop, then deep stop. A stop depth of 0 means that stop is
        // absent. Ascent time is only filled for deco and stays 0 otherwise.
        if (sample.hasDecoStops()) {
            // Deco wins even when safety or deep stop depths are also non-zero; without deco, a
            // safety depth of 5 and a deep depth of 15 picks Safe.
            newState = StopType.Deco;
            stopDepth = sample.getValue(DiveField.DecoCeiling);
            stopTime = sample.getValue(DiveField.DecoFirstStopTimeRemaining);
            stopAscentTime = sample.getValue(DiveField.DecoTotalAscentTime);
        } else if (sample.getValue(DiveField.SafetyStopDepth) != 0) {
            newState = StopType.Safe;
            stopDepth = sample.getValue(DiveField.SafetyStopDepth);
            stopTime = sample.getValue(DiveField.SafetyStopTimeRemaining);
        } else if (sample.getValue(DiveField.DeepStopDepth) != 0) {
            newState = StopType.Deep;
            stopDepth = sample.getValue(DiveField.DeepStopDepth);
            stopTime = sample.getValue(DiveField.DeepStopTimeRemaining);
        }

        // Visibility, heading and colours change only when the stop type changes. The numbers
        // below refresh on every sample.
        if (newState != stopState) {
            // Stored before the views change, so the next sample with the same type skips this
            // block.
            stopState = newState;
            if (newState == StopType.None) {
                stopHeading.setVisibility(View.GONE);
                stopDepthText.setVisibility(View.GONE);
                stopDepthUnits.setVisibility(View.GONE);
                stopTimeText.setVisibility(View.GONE);
                stopLockIcon.setVisibility(View.GONE);
                stopAscTimeText.setVisibility(View.GONE);
            } else if (newState == StopType.Deep || newState == StopType.Safe) {
                stopHeading.setVisibility(View.VISIBLE);
                stopDepthText.setVisibility(View.VISIBLE);
                stopDepthUnits.setVisibility(View.VISIBLE);
                stopTimeText.setVisibility(View.VISIBLE);
                stopLockIcon.setVisibility(View.VISIBLE);
                // Deep and safety stops have no total ascent time, so that field stays hidden.
                stopAscTimeText.setVisibility(View.GONE);
                if (newState == StopType.Deep) {
                    stopHeading.setText(R.string.label_dcc_stop_deep);
                } else {
                    stopHeading.setText(R.string.label_dcc_stop_safety);
                }
                // Deep and safety stops share yellow; only the heading text differs.
                stopHeading.setTextColor(yellowTextColor);
                stopDepthText.setTextColor(yellowTextColor);
                stopDepthUnits.setTextColor(yellowTextColor);
                stopTimeText.setTextColor(yellowTextColor);
            } else {
                stopHeading.setVisibility(View.VISIBLE);
                stopDepthText.setVisibility(View.VISIBLE);
                stopDepthUnits.setVisibility(View.VISIBLE);
                stopTimeText.setVisibility(View.VISIBLE);
                stopLockIcon.setVisibility(View.VISIBLE);
                stopAscTimeText.setVisibility(View.VISIBLE);
                stopHeading.setText(R.string.label_dcc_stop_deco);
                // Deco colours all five text views red, including the ascent time that stays
                // hidden for other stops.
                stopHeading.setTextColor(redTextColor);
                stopDepthText.setTextColor(redTextColor);
                stopDepthUnits.setTextColor(redTextColor);
                stopTimeText.setTextColor(redTextColor);
                stopAscTimeText.setTextColor(redTextColor);
            }
        }

        // This runs on every sample while a stop is active. stopAscTimeText is written even when
        // hidden, holding 0 for non-deco stops.
        if (newState != StopType.None) {
            // The preference is read on every sample, as it is for the current depth above.
            if (DiveComputerPrefs.isScubaUnits(getActivity())) {
                // Stop depth shows a whole number in both unit systems, unlike the one-decimal
                // metric current depth.
                setIntegerText(stopDepthText, stopDepth);
            } else {

                // Stop depth is in metres, like the current depth.
                setIntegerText(stopDepthText, UnitConverter.metersToFeet(stopDepth));
            }
            // Stop times are passed unscaled, like CurrentTime and unlike the limits scaled by 60
            // earlier.
            setDiveTimeText(stopTimeText, stopTime);
            setDiveTimeText(stopAscTimeText, stopAscentTime);
            // For safety and deep stops both flags are false, so the icon is always the green
            // in-stop image.
            if (decoStopViolation) {
                // Violation takes precedence over hold, as in the depth colour: a red descend
                // icon, then a yellow ascend icon, else a green in-stop icon.
                stopLockIcon.setImageResource(R.drawable.stat_deco_descend);
                stopLockIcon.setColorFilter(redTextColor);
            } else if (decoStopHold) {
                stopLockIcon.setImageResource(R.drawable.stat_deco_ascend);
                stopLockIcon.setColorFilter(yellowTextColor);
            } else {
                stopLockIcon.setImageResource(R.drawable.stat_deco_in_stop);
                stopLockIcon.setColorFilter(greenTextColor);
            }
        }

        // update warning text
        if (currentAlarm != sample.getAlarmType()) {
            // Enum constants compare exactly by identity; a repeat of the same alarm leaves the
            // panel untouched.
            currentAlarm = sample.getAlarmType();
            switch (sample.getAlarmType()) {
                // default is listed first, but every case is still tried; None and any alarm type
                // not named below hide the panel.
                default:
                    hideWarning();
                    break;
                case FastAscent:
                    showWarning(R.string.label_dcc_alarm_ascent_1,
                            R.string.label_dcc_alarm_ascent_2, redTextColor);
                    break;
                case ExceededMaxDepth:
                    showWarning(R.string.label_dcc_alarm_max_depth_1,
                            R.string.label_dcc_alarm_max_depth_2, redTextColor);
                    break;
                case CNSLimit:
                    showWarning(R.string.label_dcc_alarm_cns_1,
                            R.string.label_dcc_alarm_cns_2, redTextColor);
                    break;
                case DecoViolation:
                    showWarning(R.string.label_dcc_alarm_deco_v_1,
                            R.string.label_dcc_alarm_deco_v_2, redTextColor);
                    break;
                case DecoHold:
                    // DecoHold is the only warning shown in green.
                    showWarning(R.string.label_dcc_alarm_deco_h_1,
                            R.string.label_dcc_alarm_deco_h_2, greenTextColor);
                    break;
                case DecoEntry:
                    // Entry into deco is shown in yellow, while the violations are red.
                    showWarning(R.string.label_dcc_alarm_deco_e_1,
                            R.string.label_dcc_alarm_deco_e_2, yellowTextColor);
                    break;
                case PPO2Violation:
                    showWarning(R.string.label_dcc_alarm_po2_v_1,
                            R.string.label_dcc_alarm_po2_v_2, redTextColor);
                    break;
                case ExceededElapsedDiveTime:
                    showWarning(R.string.label_dcc_alarm_edt, 0, yellowTextColor);
                    break;
                // Both low-time alarms share one single-line message.
                case LowNoDecoTime:
                    showWarning(R.string.label_dcc_alarm_dtr, 0, yellowTextColor);
                    break;
                case LowOxygenTime:
                    showWarning(R.string.label_dcc_alarm_dtr, 0, yellowTextColor);
                    break;
            }
        }
    }

    /**
     * Each panel added by DiveComputerViewInflater may be null. When one is, its fields stay null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Builds the dive computer overlay.
        // The view consists of three parts
        // 1) Gauge panel on the left with ascent rate and nitrogen load bars
        // 2) A numeric display showing the dive parameters
        // 3) A warning display for alarm messages

        rootView = inflater.inflate(R.layout.fragment_dcc_overlay, container, false);

        // The colours are resolved here, before updateFromSimulation runs, and are reused for
        // every sample.
        redTextColor = resolveColor(R.color.dcc_text_red);
        yellowTextColor = resolveColor(R.color.dcc_text_yellow);
        greenTextColor = resolveColor(R.color.dcc_text_green);

        // The panels get RelativeLayout.LayoutParams, so the frame must be a RelativeLayout for
        // these rules to take effect.
        ViewGroup rootLayout = (ViewGroup) rootView.findViewById(R.id.frame);
        DisplayMetrics metrics = new DisplayMetrics();
        // The screen metrics feed only the dp-to-pixel conversions below; the fragment must be
        // attached at this point.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The layout params are set after the panel comes back, replacing whatever it had.
        gaugePanel = DiveComputerViewInflater.addBars(rootLayout, inflater);
        if (gaugePanel != null) {

            // The gauge panel is pinned to the top left and spans the full height.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // Pinned to the top left with full height, and its width follows the bars' own
            // content.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            gaugePanel.setLayoutParams(params);

            ascentBar = (ProgressBar) gaugePanel.findViewById(R.id.pgb_bar_ascent);
            nitrogenBar = (ProgressBar) gaugePanel
                    .findViewById(R.id.pgb_bar_nitrogen);
        }

        warningPanel = DiveComputerViewInflater.addWarningText(rootLayout, inflater);
        if (warningPanel != null) {

            // The warning panel runs from the main display's left edge to the parent's right edge
            // and sits above the main display. This relies on dcc_main_display being a sibling in
            // the same RelativeLayout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.dcc_main_display);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ABOVE, R.id.dcc_main_display);
            // Converts dp to pixels, truncated by the cast. At density 2.0, 100 dp gives 200 px
            // and 20 dp gives 40 px.
            params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                    metrics);
            params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    metrics);
            warningPanel.setLayoutParams(params);

            // Either line may be missing from the panel; showWarning checks each one.
            warningLine1 = (TextView) warningPanel
                    .findViewById(R.id.label_dcc_warning_line_1);
            warningLine2 = (TextView) warningPanel
                    .findViewById(R.id.label_dcc_warning_line_2);

            // Starting hidden with None means a None alarm in the first sample changes nothing.
            hideWarning();
            currentAlarm = AlarmType.None;
        }

        // This panel holds every text and icon that updateFromSimulation and onResume write.
        depthPanel = DiveComputerViewInflater.addComputerDisplay(rootLayout, inflater);
        if (depthPanel != null) {

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The numeric display is anchored bottom-left, with a 10 dp bottom margin and a 20 dp
            // left margin.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // At density 1.5, 10 dp gives 15 px and 20 dp gives 30 px.
            params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    metrics);
            params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    metrics);
            depthPanel.setLayoutParams(params);

            // The depth heading is written only in onResume, with the unit chosen there.
            depthHeading = (TextView) depthPanel
                    .findViewById(R.id.label_dive_depth_heading);
            timeRemainingHeading = (TextView) depthPanel
                    .findViewById(R.id.label_dive_time_remaining_heading);
            depthText = (TextView) depthPanel.findViewById(R.id.label_dive_depth);
            timeText = (TextView) depthPanel.findViewById(R.id.label_dive_time);
            tempText = (TextView) depthPanel.findViewById(R.id.label_dive_temp);
            timeRemainingText = (TextView) depthPanel
                    .findViewById(R.id.label_dive_time_remaining);

            stopHeading = (TextView) depthPanel.findViewById(R.id.label_stop_heading);
            stopDepthText = (TextView) depthPanel.findViewById(R.id.label_stop_depth);
            stopDepthUnits = (TextView) depthPanel
                    .findViewById(R.id.label_stop_depth_units);
            stopTimeText = (TextView) depthPanel.findViewById(R.id.label_stop_time);
            stopAscTimeText = (TextView) depthPanel
                    .findViewById(R.id.label_stop_asc_time);
            // The icon's image and tint are set per sample in updateFromSimulation.
            stopLockIcon = (ImageView) depthPanel.findViewById(R.id.img_stop_lock);

            // Stop views stay hidden until a sample reports a stop.
            stopHeading.setVisibility(View.GONE);
            stopDepthText.setVisibility(View.GONE);
            stopDepthUnits.setVisibility(View.GONE);
            stopTimeText.setVisibility(View.GONE);
            stopAscTimeText.setVisibility(View.GONE);
            stopLockIcon.setVisibility(View.GONE);
            stopState = StopType.None;
        }

        // Returned even when some panels came back null.
        return rootView;
    }

    /**
     * Every resume resets the fields to placeholders and zeroes the bars, so old values are
     * cleared until the next sample. stopState is not reset here.
     */
    @Override
    public void onResume() {

        // Initialize the values of display fields

        timeRemainingHeading.setText(R.string.label_dcc_dive_time_rem_heading);
        // The time fields share one placeholder; the next sample overwrites the dive time and
        // remaining time, and the stop times only while a stop is active.
        timeText.setText(R.string.label_dcc_dive_time_null);
        timeRemainingText.setText(R.string.label_dcc_dive_time_null);
        stopTimeText.setText(R.string.label_dcc_dive_time_null);
        stopAscTimeText.setText(R.string.label_dcc_dive_time_null);

        // Leaves indeterminate mode so the bar shows the determinate value set next.
        ascentBar.setIndeterminate(false);
        setBarProgress(ascentBar, 0, 0, 1, 1);
        nitrogenBar.setIndeterminate(false);
        setBarProgress(nitrogenBar, 0, 0, 1, 1);

        // Units and placeholders follow the metric preference read at resume. updateFromSimulation
        // re-reads it on every sample.
        if (DiveComputerPrefs.isScubaUnits(getActivity())) {
            // The heading and stop unit labels are set only here, so a unit change reaches them at
            // the next resume, while the values switch at the next sample.
            depthHeading.setText(R.string.label_dcc_dive_depth_heading_m);
            depthText.setText(R.string.label_dcc_dive_depth_null_m);
            stopDepthText.setText(R.string.label_dcc_dive_depth_null_m);
            tempText.setText(R.string.label_dcc_dive_temp_null_cels);
            stopDepthUnits.setText(R.string.label_dcc_stop_units_metric);
        } else {
            depthHeading.setText(R.string.label_dcc_dive_depth_heading_ft);
            depthText.setText(R.string.label_dcc_dive_depth_null_ft);
            stopDepthText.setText(R.string.label_dcc_dive_depth_null_ft);
            tempText.setText(R.string.label_dcc_dive_temp_null_faren);
            stopDepthUnits.setText(R.string.label_dcc_stop_units_imperial);
        }

        super.onResume();
    }
}
