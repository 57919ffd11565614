/*
 * Keeps one bitmap that setup sizes and every render redraws and returns, so setup must run before
 * rendering and callers share that bitmap. Each render builds point series indexed like FIELDS and
 * COLORS, plus grey depth series, and draw scales them all. Time runs left to right up to the
 * latest time of any depth series; depth and the ceiling share a 0-to-deepest scale, while
 * temperature, ascent rate and no-deco time are each stretched between their own minimum and
 * maximum.
 */
package com.galrelin.common.divelog.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.simulation.DiveField;
import com.galrelin.common.simulation.DiveSample;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a dive profile over time into a bitmap: depth downwards, and the other enabled series
 * (0 depth, 1 water temperature, 2 ascent rate, 3 no-deco time, 4 deco ceiling) each scaled to
 * the graph's height. It draws the dive computer's samples as well as a log's profile, with
 * earlier dives of the log in grey.
 */
public class DiveGraphData {
	/**
	 * The order fixes each series' index in enabled, COLORS and setSeries.
	 */
	private static final DiveField[] FIELDS = { DiveField.CurrentDepth, DiveField.WaterTemperature,
		DiveField.AscentRate, DiveField.NoDecoTime, DiveField.DecoCeiling };
	private static final int[] COLORS = { Color.BLUE, Color.RED, Color.GREEN, Color.MAGENTA, Color.DKGRAY };

	/**
	 * Only depth starts enabled; the others need setSeries.
	 */
	private final boolean[] enabled = new boolean[FIELDS.length];
	/**
	 * Grows by one with each live sample; nothing in this class clears it.
	 */
	private final List<DiveSample> history = new ArrayList<DiveSample>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap bitmap;

	public DiveGraphData() {
		enabled[0] = true;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
	}

	/**
	 * The index must be 0 to 4, or the array access throws.
	 */
	public void setSeries(boolean enable, int index) {
		enabled[index] = enable;
	}

	public boolean isReady() {
		return bitmap != null;
	}

	public void setup(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Adds the sample to the ones drawn so far and draws them all.
	 */
	public Bitmap render(DiveSample sample, Context context) {
		history.add(sample);
		return render(history, context);
	}

	public Bitmap render(List<DiveSample> samples, Context context) {
		List<List<PointF>> series = new ArrayList<List<PointF>>();
		for (int i = 0; i < FIELDS.length; i++) {
			List<PointF> points = new ArrayList<PointF>();
			for (DiveSample sample : samples) {
				// x is the sample's time and y the field's value, giving one point per sample in
				// every series.
				points.add(new PointF(sample.getValue(DiveField.CurrentTime), sample.getValue(FIELDS[i])));
			}
			series.add(points);
		}
		// Live samples have no grey earlier dives.
		return draw(series, new ArrayList<List<PointF>>());
	}

	/**
	 * Draws the profile's depth and temperatures, and the depth of the earlier profiles.
	 */
	public Bitmap render(DiveLogProfile profile, List<DiveLogProfile> earlier) {
		List<List<PointF>> series = new ArrayList<List<PointF>>();
		List<PointF> depth = profile.getDepthProfile();
		series.add(depth);
		List<PointF> temperatures = new ArrayList<PointF>();
		// Temperatures pair with depth points by position and take their time; the shorter list
		// sets the count. Only two series are built, so ascent rate, no-deco and ceiling never
		// show for a log.
		for (int i = 0; i < depth.size() && i < profile.getTemperatures().size(); i++) {
			temperatures.add(new PointF(depth.get(i).x, profile.getTemperatures().get(i)));
		}
		series.add(temperatures);
		List<List<PointF>> others = new ArrayList<List<PointF>>();
		for (DiveLogProfile other : earlier) {
			others.add(other.getDepthProfile());
		}
		return draw(series, others);
	}

	private Bitmap draw(List<List<PointF>> series, List<List<PointF>> others) {
		// Start at 1, not 0, so an empty or all-zero profile never divides by zero in drawLine.
		float maxTime = 1;
		float maxDepth = 1;
		// Earlier dives share the axes, so a longer or deeper earlier dive shrinks the current
		// one.
		List<List<PointF>> depths = new ArrayList<List<PointF>>(others);
		depths.add(series.get(0));
		for (List<PointF> points : depths) {
			for (PointF p : points) {
				maxTime = Math.max(maxTime, p.x);
				maxDepth = Math.max(maxDepth, p.y);
			}
		}

		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		paint.setColor(Color.LTGRAY);
		for (List<PointF> points : others) {
			drawLine(canvas, points, maxTime, 0, maxDepth);
		}
		for (int i = 0; i < series.size(); i++) {
			if (!enabled[i] || series.get(i).isEmpty()) continue;
			float min = 0;
			float max = maxDepth;
			// The ceiling shares the depth scale; other series span their own range, e.g.
			// temperatures 24 to 28 put 24 at the top and 28 at the bottom.
			if (i != 0 && i != 4) {
				min = Float.MAX_VALUE;
				max = -Float.MAX_VALUE;
				for (PointF p : series.get(i)) {
					min = Math.min(min, p.y);
					max = Math.max(max, p.y);
				}
			}
			paint.setColor(COLORS[i]);
			drawLine(canvas, series.get(i), maxTime, min, max);
		}
		return bitmap;
	}

	/**
	 * Values from min at the top to max at the bottom; a flat series runs through the middle.
	 */
	private void drawLine(Canvas canvas, List<PointF> points, float maxTime, float min, float max) {
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			float x = points.get(i).x / maxTime * width;
			// With min 0, max 30 and height 300, a depth of 15 lands at y 150; time 1800 of 3600
			// on width 600 lands at x 300.
			float y = max > min ? (points.get(i).y - min) / (max - min) * height : height / 2;
			if (i == 0) path.moveTo(x, y);
			else path.lineTo(x, y);
		}
		canvas.drawPath(path, paint);
	}
}
