/*
 * Collects touch input into the Signature model and draws it back scaled to the present width.
 * onTouchEvent appends points to the latest glyph and asks for a redraw, and onDraw turns each
 * glyph into one path. The save and restore pair keeps the model when the view is recreated, and
 * clear swaps in an empty model.
 */
package com.galrelin.common.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galrelin.common.ui.Signature;

/**
 * Draws a signature with the finger: each touch starts a glyph and each move adds a stroke
 * point. Points are kept relative to the view width, so the signature scales with the view.
 */
public class SignatureView extends View {
	private Signature signature = new Signature();
	private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ink.setStyle(Paint.Style.STROKE);
		// Three density-independent pixels, so the line looks the same on any screen density.
		ink.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		ink.setStrokeCap(Paint.Cap.ROUND);
		ink.setColor(0xFF102060);
	}

	/** Touch coordinates are divided by this to store a stroke point. */
	public float getSignatureSizeBaseline() {
		return getWidth();
	}

	public Signature getSignature() {
		return signature;
	}

	public void clear() {
		// A new object, so a Signature handed out earlier by getSignature keeps its strokes.
		signature = new Signature();
		invalidate();
	}

	/** The signature drawn so far is kept with the view's state, so it survives a rotation. */
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("view", super.onSaveInstanceState());
		state.putParcelable("signature", signature);
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		// The bundle needs the class loader that knows Signature to rebuild it.
		bundle.setClassLoader(Signature.class.getClassLoader());
		signature = bundle.getParcelable("signature");
		super.onRestoreInstanceState(bundle.getParcelable("view"));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event, whether down, move or up, adds a point to the latest glyph; a down first
		// starts a new glyph.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			signature.addGlyph();
		signature.getGlyph(signature.getGlyphCount() - 1).add(new Signature.Stroke(event, this));
		invalidate();
		// Returning true keeps the move and up events of the gesture coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Points are stored as fractions of the width. A point at 0.25 lands at x 250 on a
		// 1000-pixel view and at 125 on a 500-pixel one.
		float scale = getSignatureSizeBaseline();
		for (int i = 0; i < signature.getGlyphCount(); i++) {
			Path path = new Path();
			Signature.Glyph glyph = signature.getGlyph(i);
			for (int j = 0; j < glyph.size(); j++) {
				Signature.Stroke stroke = glyph.get(j);
				// The first point starts the path, and the rest join it in straight lines.
				if (j == 0)
					path.moveTo(stroke.position.x * scale, stroke.position.y * scale);
				else
					path.lineTo(stroke.position.x * scale, stroke.position.y * scale);
			}
			canvas.drawPath(path, ink);
		}
	}
}
