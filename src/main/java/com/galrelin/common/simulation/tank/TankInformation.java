/*
 * Describes one cylinder's gas mix, start and end pressures and maximum ppO2, with an optional
 * TankSpec giving its size. serialize and deserialize share the same six keys, with the tank
 * stored by enum name under archetype. readLegacy maps older key names onto the same fields and
 * picks a spec either by name or by scoring against a stored volume. Every volume getter returns 0
 * while no spec is set.
 */
package com.galrelin.common.simulation.tank;

import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.SerializeWriter;
import com.galrelin.common.serialize.ValueHolder;

public class TankInformation extends Serializable {
	// Tank specs
	protected TankSpec spec; // exact tank specifications (opt)
	public float oxygenFraction;
	public float heliumFraction;
	public float startPressure;
	public float endPressure;
	public float maxPpo2;
	
	public float depthLimit; //Not used
	
	/**
	 * With no spec this gives Undefined, which deserialize turns back into a null spec through
	 * setArchetype.
	 */
	public TankSpec.TankModel getArchetype() { return spec != null ? spec.model : TankSpec.TankModel.Undefined; }
	
	@Override
	public void serialize(SerializeWriter stream) throws SerializeException {
		stream.write("airmix_o2", oxygenFraction);
		stream.write("airmix_he", heliumFraction);
		stream.write("pressure_start", startPressure);
		stream.write("pressure_end", endPressure);
		stream.write("max_ppo2", maxPpo2);
		// Stores the enum constant's name, so renaming a TankModel constant stops older data from
		// loading.
		stream.write("archetype", getArchetype().toString());
	}

	public void setArchetype(TankSpec.TankModel t) {
		spec = TankSpec.create(t);
	}
	
	public void setSpec(TankSpec s) {
		spec = s;
	}

	@Override
	public boolean deserialize(SerializeReader stream) {
		ValueHolder<Float> floatHolder = new ValueHolder<Float>();
		ValueHolder<String> stringHolder = new ValueHolder<String>();
		
		stream.readFloat("airmix_o2", floatHolder); oxygenFraction = floatHolder.get();
		stream.readFloat("airmix_he", floatHolder); heliumFraction = floatHolder.get();
		stream.readFloat("pressure_start", floatHolder); startPressure = floatHolder.get();
		stream.readFloat("pressure_end", floatHolder); endPressure = floatHolder.get();
		// Data without max_ppo2 defaults to 1.4.
		if(stream.readFloat("max_ppo2", floatHolder))
			maxPpo2 = floatHolder.get();
		else
			maxPpo2 = 1.4f;
		
		// Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
		if(stream.readString("archetype", stringHolder))
			setArchetype(TankSpec.TankModel.valueOf(stringHolder.get()));
		else if(stream.readString("type_name", stringHolder)) {
			for(TankSpec s : TankSpec.getTankList()) {
				if(s.name.equals(stringHolder.get())) {
					setSpec(s);
					break;
				}
			}
		}
		
		// Reports success in every case.
		return true;
	}
	
	public String getTankName() {
		return spec == null ? null : spec.name;
	}
	
	public boolean readLegacy(SerializeReader stream) {
		ValueHolder<Float> floatHolder = new ValueHolder<Float>();
		ValueHolder<String> stringHolder = new ValueHolder<String>();
		
		stream.readFloat("air_mix", floatHolder); oxygenFraction = floatHolder.get();
		stream.readFloat("helium_mix", floatHolder); heliumFraction = floatHolder.get();
		stream.readFloat("max_pressure", floatHolder); startPressure = floatHolder.get();
		stream.readFloat("final_pressure", floatHolder); endPressure = floatHolder.get();
		if(stream.readString("type_name", stringHolder)) {
			for(TankSpec s : TankSpec.getTankList()) {
				if(s.name.equals(stringHolder.get())) {
					spec = s;
					break;
				}
			}
		} else if(stream.readFloat("max_volume", floatHolder)) {
			spec = TankSpec.selectBest(startPressure, floatHolder.get());
		}
		
		return true;
	}
	
	public float getWaterCapacity() {
		return spec == null ? 0.0f : spec.waterCapacity;
	}
	
	@Override
	public Object clone() {
		return copy();
	}
	
	public float getWorkingPressure() {
		return spec == null ? 0.0f : spec.workingPressure;
	}
	
	public float getGasVolume() {
		return spec == null ? 0.0f : spec.getGasVolume();
	}
	
	public float getNitrogenFraction() {
		// Whatever is not oxygen or helium: 0.32 O2 and 0 He give 0.68.
		return 1.0f - oxygenFraction - heliumFraction;
	}
	
	public float getStartGasVolume() {
		// Scales water capacity by pressure and two fixed factors: capacity 10 at 200 gives 10 /
		// 1.03325 * 200 * 1.01972 ≈ 1973.8.
		return spec == null ? 0.0f : (spec.waterCapacity/1.03325f) * startPressure * 1.01972f;
	}
	
	public float getEndGasVolume() {
		return spec == null ? 0.0f : (spec.waterCapacity/1.03325f) * endPressure * 1.01972f;
	}
	
	/**
	 * The copy points at the same TankSpec object as this one.
	 */
	public TankInformation copy() {
		TankInformation info = new TankInformation();
		info.spec = spec;
		info.oxygenFraction = oxygenFraction;
		info.heliumFraction = heliumFraction;
		info.startPressure = startPressure;
		info.endPressure = endPressure;
		info.maxPpo2 = maxPpo2;
		return info;
	}
}
