/*
 * Drives the signature pad activity under Robolectric. Touch events are dispatched straight to the
 * pad view, the clear, save and cancel buttons are clicked, and the result the activity sets is
 * read back through its shadow. The saved Signature is checked glyph by glyph after the result
 * Intent has gone through a Parcel, and again after the activity is recreated mid-signature.
 * Cancel is checked to return no Intent at all.
 */
package com.galrelin.common.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;

import com.galrelin.common.ui.R;
import com.galrelin.common.ui.Signature;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignatureActivityTest extends ServerTestBase {
	/**
	 * The extra key the activity stores the Signature under; it must match the activity's key
	 * exactly or getParcelableExtra gives null and the asserts fail on it.
	 */
	private static final String EXTRA = "com.galrelin.common.widges.EXTRA_SIGNATURE";

	/**
	 * setupActivity runs create, start and resume; idling the main looper then runs what was
	 * posted to the main thread before the test touches the pad.
	 */
	private static SignatureActivity open() {
		SignatureActivity activity = Robolectric.setupActivity(SignatureActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Sends one MotionEvent of the given action at x, y to the view, with down time, event time
	 * and meta state all zero.
	 */
	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void drawnSignatureIsSavedAsResultAndSurvivesAParcel() {
		SignatureActivity activity = open();
		View pad = activity.findViewById(R.id.sign_preview);
		float width = pad.getWidth();
		assertTrue(width > 0);

		// A scribble that is cleared, then two glyphs.
		touch(pad, MotionEvent.ACTION_DOWN, 5, 5);
		activity.findViewById(R.id.button_clear).performClick();
		// The lone DOWN at 5, 5 was cleared, so two glyphs remain: DOWN, MOVE, UP gives the first
		// three points and DOWN, UP the second two, as the size asserts count.
		touch(pad, MotionEvent.ACTION_DOWN, 10, 20);
		touch(pad, MotionEvent.ACTION_MOVE, 30, 40);
		touch(pad, MotionEvent.ACTION_UP, 50, 40);
		touch(pad, MotionEvent.ACTION_DOWN, 60, 10);
		touch(pad, MotionEvent.ACTION_UP, 70, 10);
		activity.findViewById(R.id.button_save).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// Writing the result Intent to a Parcel and reading it back makes the Signature pass
		// through its Parcelable code instead of being handed over as the same object; the class
		// loader lets the extras unparcel the Signature class.
		Parcel parcel = Parcel.obtain();
		result.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		delivered.setExtrasClassLoader(Signature.class.getClassLoader());
		Signature signature = delivered.getParcelableExtra(EXTRA);

		assertEquals(2, signature.getGlyphCount());
		assertEquals(3, signature.getGlyph(0).size());
		assertEquals(2, signature.getGlyph(1).size());
		// Points are kept relative to the pad width.
		Signature.Stroke move = signature.getGlyph(0).get(1);
		// Both coordinates are divided by the pad width, y as well: with a pad 400 pixels wide the
		// MOVE at 30, 40 is stored as 0.075, 0.1.
		assertEquals(30 / width, move.position.x, 1e-6);
		assertEquals(40 / width, move.position.y, 1e-6);
		assertEquals(70 / width, signature.getGlyph(1).get(1).position.x, 1e-6);
	}

	@Test
	public void signatureDrawnBeforeARotationIsSaved() {
		// The controller is kept so this same activity can be recreated as on a configuration
		// change.
		ActivityController<SignatureActivity> controller = Robolectric.buildActivity(SignatureActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		touch(controller.get().findViewById(R.id.sign_preview), MotionEvent.ACTION_DOWN, 10, 20);
		touch(controller.get().findViewById(R.id.sign_preview), MotionEvent.ACTION_UP, 30, 40);
		// recreate saves the instance state and builds a new activity from it; the save below runs
		// on the new instance, so the two points must come through that state.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		SignatureActivity activity = controller.get();
		activity.findViewById(R.id.button_save).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Read without the Parcel round trip of the first test.
		Signature signature = shadowOf(activity).getResultIntent().getParcelableExtra(EXTRA);
		assertEquals(1, signature.getGlyphCount());
		assertEquals(2, signature.getGlyph(0).size());
	}

	@Test
	public void cancelReturnsNoSignature() {
		SignatureActivity activity = open();
		// A stroke is begun before cancel, so the result is not merely that of an empty pad.
		touch(activity.findViewById(R.id.sign_preview), MotionEvent.ACTION_DOWN, 10, 20);
		activity.findViewById(R.id.button_cancel).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// Cancel sets no Intent at all, rather than an Intent without the extra.
		assertNull(shadowOf(activity).getResultIntent());
	}
}
