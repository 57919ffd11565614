/*
 * Shows the number picker and slider dialogs on a bare activity and checks what their listeners
 * receive when OK or Cancel is clicked. Each listener writes into a one-element array, since a
 * lambda can only capture effectively final locals; -1 in it means the listener was not called.
 */
package com.galrelin.common.ui.dialogs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;

import com.galrelin.common.ui.R;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends ServerTestBase {

	@Test
	public void numberPickerReportsClampedValueOnOk() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] got = {-1};
		// The dialog is given 15 along with 1 and 10; OK reports 10, the clamped value.
		NumberPickerDialog dialog = new NumberPickerDialog(activity, (picker, number) -> got[0] = number, 15, 1, 10);
		dialog.show();
		((Button) dialog.findViewById(R.id.btn_ok)).performClick();
		assertEquals(10, got[0]);
	}

	@Test
	public void sliderStepsAndReportsOnOk() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final float[] got = {-1};
		// One press of plus takes the starting 2.34 to 2.4, a tenth's step to the next mark, not a
		// whole unit to 3.34.
		SliderDialog dialog = new SliderDialog(activity, (v, value) -> got[0] = value, 2.34f, 0, 5, 1);
		dialog.show();
		((Button) dialog.findViewById(R.id.btn_plus)).performClick();
		((Button) dialog.findViewById(R.id.btn_ok)).performClick();
		assertEquals(2.4f, got[0], 1e-4);
		// Cancel reports nothing.
		got[0] = -1;
		SliderDialog other = new SliderDialog(activity, (v, value) -> got[0] = value, 1, 0, 5, 1);
		other.show();
		((Button) other.findViewById(R.id.btn_cancel)).performClick();
		// Delta 0 demands the -1 marker exactly, so any listener call on cancel fails.
		assertEquals(-1f, got[0], 0);
	}
}
