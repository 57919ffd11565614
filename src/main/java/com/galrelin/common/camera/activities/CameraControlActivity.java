/*
 * Base activity that drives up to four multifunction buttons and a five-row item dialog.
 * initControls must run before any other method: it binds the buttons, tags them 1 to 4, and
 * collects the views the dialog hides. One shared touch listener turns each press into
 * onButtonClicked or, once the preference delay passes, onButtonLongPressed. Subclasses supply
 * per-mode row labels through getItemState and react to choices. Modes form a stack through
 * pushMode and goBack: showItemDialog opens at mode 1, and mode 0 means the dialog is closed.
 */
package com.galrelin.common.camera.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.camera.R;

import java.util.ArrayList;
import java.util.List;

public abstract class CameraControlActivity extends AppCompatActivity {

    /**
     * Backgrounds last set through setButtonBackground, reapplied by hideItemDialog after the
     * dialog has swapped in its own arrow icons.
     */
    private int savedBackground1;
    private int savedBackground2;
    private int savedBackground3;
    private int savedBackground4;
    private Button multiFunctionButton1;
    private Button multiFunctionButton2;
    private Button multiFunctionButton3;
    private Button multiFunctionButton4;
    /**
     * 0 while the dialog is closed and positive for dialog modes; it starts at 0, so the first
     * showItemDialog sees a change and fills the rows.
     */
    private int currentMode;
    private View dialogLayout;
    /**
     * Views hidden while the dialog is open, paired by index with savedVisibilities; entries may
     * be null, such as an absent fourth button, and are skipped.
     */
    private List<View> controlViews;
    private List<Integer> savedVisibilities;
    /**
     * Index into items of the checked row.
     */
    private int selectedItem;
    private ItemHolder[] items;
    /**
     * Modes left by pushMode, popped by goBack; cleared each time the dialog opens.
     */
    private List<Integer> modeHistory;
    /**
     * Long-press threshold in milliseconds, reread from preferences on every onResume.
     */
    private int longPressDelay;
    private Handler handler;
    /**
     * Tag of the button currently held, or 0 when none; shared by the touch listener and the
     * long-press runnable, so only one button is tracked at a time.
     */
    private int pressedButton;

    protected void initControls(Bundle savedInstanceState) {
        dialogLayout = findViewById(R.id.layout_button_dialog);

        multiFunctionButton1 = (Button) findViewById(R.id.button_mf_1);
        multiFunctionButton2 = (Button) findViewById(R.id.button_mf_2);
        multiFunctionButton3 = (Button) findViewById(R.id.button_mf_3);
        multiFunctionButton4 = (Button) findViewById(R.id.button_mf_4);

        // Tags double as the button ids passed to onButtonClicked and onButtonLongPressed; the
        // touch listener unboxes them, so every view given that listener needs one.
        multiFunctionButton1.setTag(1);
        multiFunctionButton2.setTag(2);
        multiFunctionButton3.setTag(3);

        // The fourth button is optional in the layout.
        if (multiFunctionButton4 != null) {
            multiFunctionButton4.setTag(4);
            multiFunctionButton4.setOnTouchListener(touchListener);
        }

        multiFunctionButton1.setOnTouchListener(touchListener);
        multiFunctionButton2.setOnTouchListener(touchListener);
        multiFunctionButton3.setOnTouchListener(touchListener);

        controlViews = new ArrayList<View>();
        savedVisibilities = new ArrayList<Integer>();

        controlViews.add(multiFunctionButton4);
        controlViews.add(findViewById(R.id.layout_mode_large));
        controlViews.add(findViewById(R.id.layout_mode_small));
        controlViews.add(findViewById(R.id.layout_playback_status));
        controlViews.add(findViewById(R.id.button_open_mode));
        controlViews.add(findViewById(R.id.layout_gps));

        // Seeded with 0, which is View.VISIBLE, until showItemDialog records real values.
        for (int i = 0; i < controlViews.size(); i++) {
            savedVisibilities.add(0);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Always five rows, matching the fixed calls in setMode; the rows stay null when the
        // layout has no dialog, so the dialog methods need a layout that includes it.
        items = new ItemHolder[5];

        if (dialogLayout != null) {
            dialogLayout.setVisibility(View.INVISIBLE);
            items[0] = new ItemHolder(dialogLayout.findViewById(R.id.layout_item_one));
            items[1] = new ItemHolder(dialogLayout.findViewById(R.id.layout_item_two));
            items[2] = new ItemHolder(dialogLayout.findViewById(R.id.layout_item_three));
            items[3] = new ItemHolder(dialogLayout.findViewById(R.id.layout_item_four));
            items[4] = new ItemHolder(dialogLayout.findViewById(R.id.layout_item_five));

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            // dp are converted to pixels for this screen, e.g. 31 dp at density 2.0 gives 62 px;
            // portrait and the other rotations swap the top and right margins.
            p.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 31, metrics);
            if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
                p.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 126, metrics);
                p.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 31, metrics);
            } else {
                p.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, metrics);
                p.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 126, metrics);
            }
            dialogLayout.setLayoutParams(p);
        }

        modeHistory = new ArrayList<Integer>();
        handler = new Handler();
    }

    /**
     * Adds another view to hide with the dialog; the lists exist only after initControls.
     */
    protected void addControlView(View controlView) {
        controlViews.add(controlView);
        savedVisibilities.add(0);
    }


    /**
     * index is the button tag 1 to 4; other values are ignored.
     */
    protected void setButtonBackground(int backgroundId, int index) {
        switch (index) {
            case 1:
                savedBackground1 = backgroundId;
                multiFunctionButton1.setBackgroundResource(backgroundId);
                break;
            case 2:
                savedBackground2 = backgroundId;
                multiFunctionButton2.setBackgroundResource(backgroundId);
                break;
            case 3:
                savedBackground3 = backgroundId;
                multiFunctionButton3.setBackgroundResource(backgroundId);
                break;
            case 4:
                savedBackground4 = backgroundId;
                if (multiFunctionButton4 != null) {
                    multiFunctionButton4.setBackgroundResource(backgroundId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the string resource shown for row index in mode, or 0 to hide that row; the
     * selection helpers also treat 0 as the end of the list.
     */
    protected abstract int getItemState(int mode, int index);

    /**
     * Does nothing when the mode is unchanged, so the checked row is kept; otherwise relabels all
     * five rows and checks row 0.
     */
    protected void setMode(int mode) {
        if (currentMode != mode) {
            currentMode = mode;
            items[0].setLabel(getItemState(mode, 0));
            items[1].setLabel(getItemState(mode, 1));
            items[2].setLabel(getItemState(mode, 2));
            items[3].setLabel(getItemState(mode, 3));
            items[4].setLabel(getItemState(mode, 4));
            selectItem(0);
        }
    }

    /**
     * Saves the current mode so goBack can return to it.
     */
    protected void pushMode(int mode) {
        modeHistory.add(currentMode);
        setMode(mode);
    }

    /**
     * Unchecks the previous row before checking the new one, so only one checkbox shows as
     * checked.
     */
    protected void selectItem(int i) {
        items[selectedItem].setChecked(false);
        selectedItem = i;
        items[selectedItem].setChecked(true);
    }

    protected boolean isModeActive() {
        return currentMode > 0;
    }

    protected abstract void cancelPress();

    protected int getMode() {
        return currentMode;
    }

    @Override
    protected void onResume() {
        super.onResume();

        longPressDelay = CameraPrefs.getButtonDelayMillis(this);
    }

    protected int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Each gesture tracks one button: DOWN starts the long-press timer only when no button is
     * held, and UP on that same button cancels the timer and reports a click. If the timer fires
     * first it clears pressedButton, so the later UP is ignored and no click follows.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = (Integer) v.getTag();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (pressedButton == 0) {
                        // cancelPress runs before each new press and on every release.
                        cancelPress();
                        handler.postDelayed(longPressRunnable, longPressDelay);
                        pressedButton = id;
                    }
                    break;
                // Cancel resets pressedButton itself, so the fall-through check below fails and no
                // click is reported.
                case MotionEvent.ACTION_CANCEL:
                    if (pressedButton == id) {
                        cancelPress();
                        handler.removeCallbacks(longPressRunnable);
                        pressedButton = 0;
                    }
                    // falls through to ACTION_UP
                case MotionEvent.ACTION_UP:
                    if (pressedButton == id) {
                        cancelPress();
                        handler.removeCallbacks(longPressRunnable);
                        pressedButton = 0;
                        onButtonClicked(id);
                    }
                    break;
                default:
                    break;
            }
            // Always consumes the event so the button keeps receiving the rest of the gesture.
            return true;
        }
    };

    private Runnable longPressRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs on the handler's thread once longPressDelay ms pass with the button still held.
            onButtonLongPressed(pressedButton);
            pressedButton = 0;
        }
    };

    protected abstract void onButtonClicked(int button);

    protected abstract void onButtonLongPressed(int button);

    protected abstract void onItemSelected(int mode, int itemPosition);

    /**
     * Records and hides every control view, puts the arrow and set icons on buttons 1 to 3, and
     * starts at mode 1 with an empty history.
     */
    protected void showItemDialog() {
        dialogLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < controlViews.size(); i++) {
            if (controlViews.get(i) != null) {
                savedVisibilities.set(i, controlViews.get(i).getVisibility());
                controlViews.get(i).setVisibility(View.GONE);
            }
        }
        multiFunctionButton1.setBackgroundResource(R.drawable.ic_button_up);
        multiFunctionButton2.setBackgroundResource(R.drawable.ic_button_down);
        multiFunctionButton3.setBackgroundResource(R.drawable.ic_button_set_back);
        modeHistory.clear();
        setMode(1);
    }

    /**
     * Undoes showItemDialog: restores the recorded visibilities and the backgrounds saved by
     * setButtonBackground, then sets mode 0.
     */
    protected void hideItemDialog() {
        dialogLayout.setVisibility(View.INVISIBLE);
        for (int i = 0; i < controlViews.size(); i++) {
            if (controlViews.get(i) != null) {
                controlViews.get(i).setVisibility(savedVisibilities.get(i));
            }
        }
        multiFunctionButton1.setBackgroundResource(savedBackground1);
        multiFunctionButton2.setBackgroundResource(savedBackground2);
        multiFunctionButton3.setBackgroundResource(savedBackground3);
        if (multiFunctionButton4 != null) {
            multiFunctionButton4.setBackgroundResource(savedBackground4);
        }

        setMode(0);
    }

    /**
     * Pops one level, and an empty history closes the dialog. Example: after showItemDialog,
     * pushMode(3) leaves history [1]; goBack returns to mode 1, and a second goBack hides the
     * dialog.
     */
    protected void goBack() {
        int idx = modeHistory.size() - 1;
        if (idx >= 0) {
            setMode(modeHistory.get(idx));
            modeHistory.remove(idx);
        } else {
            hideItemDialog();
        }
    }

    /**
     * Moving up from row 0 wraps to the row just before the first index above 0 whose state is 0.
     * Example: states 5, 7, 9, 0 for rows 0 to 3 give i = 1, 2, 3, stopping at 3, so row 2 is
     * selected.
     */
    protected void selectPreviousItem() {
        int i = getSelectedItem() - 1;
        if (i < 0) {
            // wrap around to the last item that has a label
            i = 0;
            do {
                i++;
            } while (getItemState(getMode(), i) != 0);
            i--;
        }

        selectItem(i);
    }

    /**
     * Moving down past the last labelled row wraps to row 0, e.g. from row 2 when row 3 has state
     * 0.
     */
    protected void selectNextItem() {
        int i = getSelectedItem() + 1;
        int state = getItemState(getMode(), i);
        if (state == 0) {
            i = 0;
        }
        selectItem(i);
    }

    /**
     * Hands the current mode and row to the subclass, which decides whether to push, go back or
     * close.
     */
    protected void confirmSelection() {
        onItemSelected(currentMode, selectedItem);
    }

    /**
     * Wraps one dialog row: its container, checkbox image and label.
     */
    private class ItemHolder {
        public View itemView;
        public ImageView checkBox;
        public TextView label;

        public ItemHolder(View view) {
            itemView = view;
            checkBox = (ImageView) view.findViewById(R.id.image_item_checkbox);
            label = (TextView) view.findViewById(R.id.label_item_name);
        }

        /**
         * id is a string resource; 0 removes the row from the layout with GONE.
         */
        public void setLabel(int id) {
            if (id == 0) {
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
                label.setText(id);
            }
        }

        public void setChecked(boolean checked) {
            if (checked) {
                checkBox.setImageResource(R.drawable.select_checked);
            } else {
                checkBox.setImageResource(R.drawable.select_empty);
            }
        }
    }
}
