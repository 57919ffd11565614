/*
 * Checks the plan arithmetic in LogUtils and the pressure conversion in DiveSite. The plan helper
 * builds a one-tank calculated profile with a plan option, and LogUtils.recalculate fills in
 * whichever figure was left at zero.
 */
package com.galrelin.common.divelog.log;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import com.galrelin.common.simulation.DiveSiteAttributes;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest extends ServerTestBase {

	/**
	 * A depth or time of zero is the figure recalculate works out from the other.
	 */
	private static DiveLogProfile plan(float depth, float seconds, float oxygen, int option) {
		DiveLogProfile profile = new DiveLogProfile();
		TankInformation tank = new TankInformation();
		tank.oxygenFraction = oxygen;
		profile.addTank(tank);
		profile.setMaxDepth(depth);
		profile.setDiveTime(seconds);
		profile.setCalculated(true);
		profile.setPlanOption(option);
		LogUtils.recalculate(profile);
		return profile;
	}

	@Test
	public void plansWorkOutTheOpenFigureFromTheNoDecoLimits() {
		assertEquals(56, LogUtils.noDecoLimit(18), 0);
		assertEquals(34.33f, LogUtils.noDecoLimit(23), 0.01f);
		assertEquals(219, LogUtils.noDecoLimit(6), 0);
		assertEquals(0, LogUtils.noDecoLimit(45), 0);
		// This matches the equivalent air depth (30 + 10) × 0.68 / 0.79 − 10 = 24.43 m.
		assertEquals(24.43f, LogUtils.equivalentAirDepth(30, 0.32f), 0.01f);

		// by time: 20 min allow 30 m on air, deeper on nitrox
		assertEquals(30, plan(0, 1200, 0.21f, 0).getMaxDepth(), 0.01f);
		// 36.47 m on 32 % has an equivalent air depth of 46.47 × 0.68 / 0.79 − 10 = 30 m, the air
		// depth allowed for 20 minutes.
		assertEquals(36.47f, plan(0, 1200, 0.32f, 0).getMaxDepth(), 0.01f);

		List<PointF> stop = plan(18, 2400, 0.21f, LogUtils.PLAN_SAFETY_STOP).getDepthProfile();
		assertEquals(6, stop.size());
		// The fifth point sits at 5 m and 180 s after the fourth, and the last point is the 2400 s
		// end of the dive.
		assertEquals(5, stop.get(4).y, 0);
		assertEquals(180, stop.get(4).x - stop.get(3).x, 0.01f);
		assertEquals(2400, stop.get(5).x, 0.01f);
	}

	@Test
	public void sitePressuresFollowWaterAndElevation() {
		DiveSite sea = new DiveSite();
		assertEquals(4.03f, sea.getPressureAtDepth(30), 0.01f);
		assertEquals(30, sea.pressureToDepth(sea.getPressureAtDepth(30)), 0.001f);
		DiveSite lake = new DiveSite();
		lake.setWaterType(DiveSiteAttributes.WaterType.Fresh);
		lake.setElevation(2000);
		assertEquals(0.811f, lake.getSurfacePressure(), 0.001f);
		// In fresh water at 2000 m, one extra bar is 10.2 m deep, counted from a surface pressure
		// of 0.811 bar.
		assertEquals(10.2f, lake.pressureToDepth(lake.getPressureAtDepth(0) + 1), 0.01f);
	}
}
