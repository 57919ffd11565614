/*
 * Catalogues cylinder sizes as a name, working pressure and water capacity tied to a TankModel.
 * create builds a new spec for each model, and the list methods assemble fresh arrays from it.
 * selectBest scores every listed spec against a start pressure and gas volume and returns the best
 * match. TankInformation matches specs by name, so the fresh objects from each call still resolve
 * to the same entry.
 */
package com.galrelin.common.simulation.tank;

public class TankSpec {
	public String name;
	public float workingPressure;
	public float waterCapacity;
	public TankModel model;
	
	/**
	 * Private, so specs come only from create and the list methods built on it.
	 */
	private TankSpec(String name, float workingPressure,
			float waterCapacity, TankModel model) {
		this.name = name;
		this.workingPressure = workingPressure;
		this.waterCapacity = waterCapacity;
		this.model = model;
	}
	
	/**
	 * Starts at 600 minus the volume mismatch, then adds a pressure term. A tank rated below the
	 * start pressure gets 400 - 16d², where d is the shortfall: rated 185.6 against 200 gives 400
	 * - 16 * 14.4² ≈ -2918. A tank at or above the start pressure gets 400 - 131.4 * ln(d + 1),
	 * where d is the margin: rated 203.9 against 200 gives 400 - 131.4 * ln 4.9 ≈ 191.2, and rated
	 * 210.9 gives ≈ 74.6. So a pressure rating just above the start pressure scores highest.
	 */
	private static float score(TankSpec tank, float startPressure, float gasVolume) {
		float base = 600;
		float volume = Math.abs(gasVolume - tank.getGasVolume());
		return base - volume + (tank.workingPressure - startPressure < 0 ? (tank.workingPressure - startPressure)*(tank.workingPressure - startPressure)*-16 + 400 : 400 - (float)Math.log(tank.workingPressure - startPressure + 1) * 131.4f);
	}
	
	/**
	 * Capacity times working pressure: EU-12L gives 12 * 203.9 = 2446.8.
	 */
	public float getGasVolume() { return waterCapacity * workingPressure; }
	
	/**
	 * Only a strictly higher score replaces the current best, so ties go to the earlier entry;
	 * getTankList puts EU tanks first.
	 */
	public static TankSpec selectBest(float startPressure, float gasVolume) {
		TankSpec[] choices = getTankList();
		TankSpec best = null;
		
		if(choices.length > 0) {
			best = choices[0];
			float scoreBest = score(best, startPressure, gasVolume);
			
			for(int index = 1; index < choices.length; ++index) {
				float scoreCur = score(choices[index], startPressure, gasVolume);
				if(scoreCur > scoreBest) {
					scoreBest = scoreCur;
					best = choices[index];
				}
			}
		}
		
		return best;
	}
	
	public static TankSpec create(TankModel model) {
		TankSpec spec = null;
		// Has a case for every constant; Undefined yields null, and a null model throws
		// NullPointerException when the switch runs.
		switch(model) {
		case AL13:
			spec = new TankSpec("Al 13", 210.9f, 1.8f, model);
			break;
		case AL30:
			spec = new TankSpec("Al 30", 210.9f, 4.16f, model);
			break;
		case AL40:
			spec = new TankSpec("Al 40", 210.9f, 5.55f, model);
			break;
		case AL53:
			spec = new TankSpec("Al 53", 210.9f, 7.35f, model);
			break;
		case AL63:
			spec = new TankSpec("Al 63", 210.9f, 8.74f, model);
			break;
		case AL80:
			spec = new TankSpec("Al 80", 210.9f, 10.74f, model);
			break;
		case LP77:
			spec = new TankSpec("LP 77", 185.6f, 12.14f, model);
			break;
		case LP85:
			spec = new TankSpec("LP 85", 185.6f, 13.0f, model);
			break;
		case LP95:
			spec = new TankSpec("LP 95", 185.6f, 14.66f, model);
			break;
		case LP104:
			spec = new TankSpec("LP 104", 185.6f, 16.4f, model);
			break;
		case LP108:
			spec = new TankSpec("LP 108", 185.6f, 17.12f, model);
			break;
		case LP120:
			spec = new TankSpec("LP 120", 185.6f, 18.93f, model);
			break;
		case HP80:
			spec = new TankSpec("HP 80", 242.0f, 9.682f, model);
			break;
		case HP100:
			spec = new TankSpec("HP 100", 242.0f, 12.09f, model);
			break;
		case HP120:
			spec = new TankSpec("HP 120", 242.0f, 14.51f, model);
			break;
		case HP130:
			spec = new TankSpec("HP 130", 242.0f, 15.72f, model);
			break;
		case DoubleAL40:
			// Each double has twice the capacity of its single at the same working pressure, for
			// example 2 * 5.55 = 11.1.
			spec = new TankSpec("Double Al 40", 210.9f, 11.1f, model);
			break;
		case DoubleAL80:
			spec = new TankSpec("Double Al 80", 210.9f, 21.48f, model);
			break;
		case DoubleLP77:
			spec = new TankSpec("Double LP 77", 185.6f, 24.28f, model);
			break;
		case DoubleLP85:
			spec = new TankSpec("Double LP 85", 185.6f, 26.0f, model);
			break;
		case DoubleLP95:
			spec = new TankSpec("Double LP 95", 185.6f, 29.32f, model);
			break;
		case DoubleLP104:
			spec = new TankSpec("Double LP 104", 185.6f, 32.8f, model);
			break;
		case DoubleLP108:
			spec = new TankSpec("Double LP 108", 185.6f, 34.24f, model);
			break;
		case DoubleLP120:
			spec = new TankSpec("Double LP 120", 185.6f, 37.86f, model);
			break;
		case DoubleHP80:
			spec = new TankSpec("Double HP 80", 242.0f, 19.36f, model);
			break;
		case DoubleHP100:
			spec = new TankSpec("Double HP 100", 242.0f, 24.18f, model);
			break;
		case DoubleHP120:
			spec = new TankSpec("Double HP 120", 242.0f, 29.02f, model);
			break;
		case DoubleHP130:
			spec = new TankSpec("Double HP 130", 242.0f, 31.44f, model);
			break;
		case EU7:
			spec = new TankSpec("EU-7L", 203.9f, 7f, model);
			break;
		case EU10:
			spec = new TankSpec("EU-10L", 203.9f, 10f, model);
			break;
		case EU12:
			spec = new TankSpec("EU-12L", 203.9f, 12f, model);
			break;
		case EU14:
			spec = new TankSpec("EU-14L", 203.9f, 14f, model);
			break;
		case EU15:
			spec = new TankSpec("EU-15L", 203.9f, 15f, model);
			break;
		case EU18:
			spec = new TankSpec("EU-18L", 203.9f, 18f, model);
			break;
		case EU20:
			spec = new TankSpec("EU-20L", 203.9f, 20f, model);
			break;
		case DoubleEU7:
			spec = new TankSpec("Double EU-7L", 203.9f, 14f, model);
			break;
		case DoubleEU10:
			spec = new TankSpec("Double EU-10L", 203.9f, 20f, model);
			break;
		case DoubleEU12:
			spec = new TankSpec("Double EU-12L", 203.9f, 24f, model);
			break;
		case DoubleEU14:
			spec = new TankSpec("Double EU-14L", 203.9f, 28f, model);
			break;
		case DoubleEU15:
			spec = new TankSpec("Double EU-15L", 203.9f, 30f, model);
			break;
		case DoubleEU18:
			spec = new TankSpec("Double EU-18L", 203.9f, 36f, model);
			break;
		case DoubleEU20:
			spec = new TankSpec("Double EU-20L", 203.9f, 40f, model);
			break;
		case ClosedCircuit:
			// Zero pressure and capacity make every volume derived from this spec 0.
			spec = new TankSpec("CCR", 0.0f, 0.0f, model);
			break;
		case Undefined:
			spec = null;
		}
		
		return spec;
	}
	
	public static TankSpec[] getEuTanks() {
		
		// Fourteen entries: seven singles followed by their seven doubles.
		return new TankSpec[]{
			//single produced EU style
			create(TankModel.EU7),
			create(TankModel.EU10),
			create(TankModel.EU12),
			create(TankModel.EU14),
			create(TankModel.EU15),
			create(TankModel.EU18),
			create(TankModel.EU20),
			//Manufractured twinset sets
			create(TankModel.DoubleEU7),
			create(TankModel.DoubleEU10),
			create(TankModel.DoubleEU12),
			create(TankModel.DoubleEU14),
			create(TankModel.DoubleEU15),
			create(TankModel.DoubleEU18),
			create(TankModel.DoubleEU20)
		};
	}
	
	public static TankSpec[] getStandardTanks() {
		// Twenty-six entries. AL13, DoubleHP130, ClosedCircuit and Undefined appear in neither
		// list, so selectBest and name lookups over getTankList never return them.
		return new TankSpec[]{
			create(TankModel.AL30),
			create(TankModel.AL40),
			create(TankModel.AL53),
			create(TankModel.AL63),
			create(TankModel.AL80),
			create(TankModel.LP77),
			create(TankModel.LP85),
			create(TankModel.LP95),
			create(TankModel.LP104),
			create(TankModel.LP108),
			create(TankModel.LP120),
			create(TankModel.HP80),
			create(TankModel.HP100),
			create(TankModel.HP120),
			create(TankModel.HP130),
			//Manufactured twinset sets
			create(TankModel.DoubleAL40),
			create(TankModel.DoubleAL80),
			create(TankModel.DoubleLP77),
			create(TankModel.DoubleLP85),
			create(TankModel.DoubleLP95),
			create(TankModel.DoubleLP104),
			create(TankModel.DoubleLP108),
			create(TankModel.DoubleLP120),
			create(TankModel.DoubleHP80),
			create(TankModel.DoubleHP100),
			create(TankModel.DoubleHP120)
		};
	}
	
	/**
	 * The 40-entry list used by selectBest and the name lookups in TankInformation, with EU tanks
	 * first.
	 */
	public static TankSpec[] getTankList() {
		return getAllTanks();
	}
	
	public static TankSpec[] getAllTanks() {
		TankSpec[] euTanks = getEuTanks();
		TankSpec[] stdTanks = getStandardTanks();
		
		TankSpec[] allList = new TankSpec[euTanks.length + stdTanks.length];
		
		//Keep EU style at top of list
		System.arraycopy(euTanks, 0, allList, 0, euTanks.length);
		System.arraycopy(stdTanks, 0, allList, euTanks.length, stdTanks.length);
		
		return allList;
	}
	
	public static TankSpec[] getAllTanksStandardFirst() {
		TankSpec[] euTanks = getEuTanks();
		TankSpec[] stdTanks = getStandardTanks();
		
		TankSpec[] allList = new TankSpec[euTanks.length + stdTanks.length];
		
		//Keep standard tanks at top of list
		System.arraycopy(stdTanks, 0, allList, 0, stdTanks.length);
		System.arraycopy(euTanks, 0, allList, stdTanks.length, euTanks.length);
		
		return allList;
	}
	
	/**
	 * Constant names are written and read through toString and valueOf in TankInformation, so they
	 * act as the stored format.
	 */
	public static enum TankModel {
		// Single tanks
		AL13,
		AL30,
		AL40,
		AL53,
		AL63,
		AL80,
		LP77,
		LP85,
		LP95,
		LP104,
		LP108,
		LP120,
		HP80,
		HP100,
		HP120,
		HP130,
		// Double tanks
		DoubleAL40,
		DoubleAL80,
		DoubleLP77,
		DoubleLP85,
		DoubleLP95,
		DoubleLP104,
		DoubleLP108,
		DoubleLP120,
		DoubleHP80,
		DoubleHP100,
		DoubleHP120,
		DoubleHP130,
		//EU-Tanks
		EU7,
		EU10,
		EU12,
		EU14,
		EU15,
		EU18,
		EU20,
		DoubleEU7,
		DoubleEU10,
		DoubleEU12,
		DoubleEU14,
		DoubleEU15,
		DoubleEU18,
		DoubleEU20,
		//Closed Circuit
		ClosedCircuit,
		// undefined
		Undefined;
	}
}
