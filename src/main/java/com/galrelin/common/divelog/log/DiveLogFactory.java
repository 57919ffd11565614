/*
 * Builds a new local log in steps: reads the gear settings once, then gives the header a profile
 * and user data made from them.
 */
package com.galrelin.common.divelog.log;

import android.content.Context;

import com.galrelin.common.divelog.DiveLogManager;
import com.galrelin.common.simulation.tank.TankInformation;

/**
 * Creates new logs, filled from the default gear set and dated now.
 */
public class DiveLogFactory {

	public static DiveLogHeader createHeader(int type, Context context) {
		DiveLogManager.GearSettingsValues gear = DiveLogManager.getGearSettings(context);
		DiveLogHeader header = new DiveLogHeader(DiveLogHeader.Source.Local);
		header.setType(type);
		header.setProfile(createProfile(context, gear));
		header.setUserData(createUserData(type, gear));
		return header;
	}

	/**
	 * A profile with one tank of the gear set's type and mix, filled to its working pressure.
	 */
	public static DiveLogProfile createProfile(Context context, DiveLogManager.GearSettingsValues gear) {
		DiveLogProfile profile = new DiveLogProfile();
		TankInformation tank = new TankInformation();
		tank.setSpec(gear.tank);
		tank.oxygenFraction = gear.tankAirMix;
		// Start pressure is the tank spec's working pressure; end pressure comes from the gear
		// settings.
		tank.startPressure = gear.tank.workingPressure;
		tank.endPressure = gear.tankEndPressure;
		// Fixed at 1.4 for every new tank rather than taken from the gear settings.
		tank.maxPpo2 = 1.4f;
		profile.addTank(tank);
		return profile;
	}

	/**
	 * Copies only suit, weights and BCD from the gear set; everything else stays as a new
	 * DiveLogUserData has it.
	 */
	public static DiveLogUserData createUserData(int type, DiveLogManager.GearSettingsValues gear) {
		DiveLogUserData userData = new DiveLogUserData();
		userData.setSuitType(gear.suitType);
		userData.setSuitForm(gear.suitForm);
		userData.setSuitBrand(gear.suitBrand);
		userData.setSuitThickness(gear.suitThickness);
		userData.setWeights(gear.weights);
		userData.setBcdModel(gear.bcdModel);
		userData.setBcdType(gear.bcdType);
		return userData;
	}
}
