/*
 * Checks the tank catalogue as a whole: every entry of getAllTanksStandardFirst has a distinct
 * name and a positive gas volume, each doubled model holds twice the water of its single, and
 * selectBest, given a tank's own working pressure and gas volume, returns that same model.
 */
package com.galrelin.common.simulation.tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TankSpecTest {

	@Test
	public void catalogueFiguresAndBestMatch() {
		// Each listed tank has a name of its own, a working pressure and a gas volume.
		Set<String> names = new HashSet<String>();
		for (TankSpec t : TankSpec.getAllTanksStandardFirst()) {
			// Set.add returns false for a name seen before, so a duplicate fails with the tank's
			// name as the message.
			assertTrue(t.name, names.add(t.name));
			assertTrue(t.name, t.getGasVolume() > 0);
		}
		// Equal counts mean the standard-first listing has as many distinct names as getAllTanks
		// has entries.
		assertEquals(TankSpec.getAllTanks().length, names.size());

		// A set of two holds twice the water of one.
		assertEquals(2 * TankSpec.create(TankSpec.TankModel.AL40).waterCapacity,
				TankSpec.create(TankSpec.TankModel.DoubleAL40).waterCapacity, 0.01f);
		assertEquals(2 * TankSpec.create(TankSpec.TankModel.EU7).waterCapacity,
				TankSpec.create(TankSpec.TankModel.DoubleEU7).waterCapacity, 0.01f);

		// The tank whose own figures are asked for is the best match; EU tanks win ties.
		for (TankSpec.TankModel m : new TankSpec.TankModel[] { TankSpec.TankModel.EU7,
				TankSpec.TankModel.EU10, TankSpec.TankModel.DoubleHP100, TankSpec.TankModel.AL80 }) {
			TankSpec t = TankSpec.create(m);
			assertEquals(m, TankSpec.selectBest(t.workingPressure, t.getGasVolume()).model);
		}
		// A fixed figure for AL80, so a change in how the gas volume is worked out fails here, not
		// only in the relative checks above.
		assertEquals(2265.07f, TankSpec.create(TankSpec.TankModel.AL80).getGasVolume(), 0.01f);
	}
}
