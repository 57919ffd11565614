/*
 * Describes a dive site and converts between depth and absolute pressure from its elevation and
 * water type. writeFields uses the same keys as the sites table columns, so DiveLogStore stores a
 * site through a ContentValuesWriter and reads it back through a CursorReader with these same two
 * methods. CREATOR lets Android rebuild a site from a Parcel through the protected constructor.
 */
package com.galrelin.common.divelog.log;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.SerializeWriter;
import com.galrelin.common.serialize.ValueHolder;
import com.galrelin.common.simulation.DiveSiteAttributes;

/**
 * A dive site: names, position, elevation and water type. The local id is 0 until the site is
 * stored; the server id is set for sites that come from the web service.
 */
public class DiveSite extends Serializable {
	private int id;
	private String serverId;
	private String name;
	private String locality;
	private String subAdminArea;
	private String adminArea;
	private String country;
	private double latitude;
	private double longitude;
	private float elevation;
	private DiveSiteAttributes.WaterType waterType;

	/**
	 * createFromParcel goes through the Parcel constructor, newArray just sizes an array.
	 */
	public static final Parcelable.Creator<DiveSite> CREATOR = new Parcelable.Creator<DiveSite>() {
		@Override
		public DiveSite createFromParcel(Parcel source) {
			return new DiveSite(source);
		}

		@Override
		public DiveSite[] newArray(int size) {
			return new DiveSite[size];
		}
	};

	public DiveSite() {
		waterType = DiveSiteAttributes.WaterType.Salt;
	}

	/**
	 * Unlike the no-argument constructor, it sets no default water type here.
	 */
	protected DiveSite(Parcel in) {
		super(in);
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	/**
	 * Null or empty for a site that did not come from the web service; DiveLogStore.findId then
	 * uses the local id.
	 */
	public String getRemoteId() { return serverId; }
	public void setServerId(String serverId) { this.serverId = serverId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getLocality() { return locality; }
	public void setLocality(String locality) { this.locality = locality; }
	public void setSubAdminArea(String subAdminArea) { this.subAdminArea = subAdminArea; }
	public String getState() { return adminArea; }
	public void setAdminArea(String adminArea) { this.adminArea = adminArea; }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public float getElevation() { return elevation; }
	public void setElevation(float elevation) { this.elevation = elevation; }
	public DiveSiteAttributes.WaterType getWaterType() { return waterType; }
	public void setWaterType(DiveSiteAttributes.WaterType waterType) { this.waterType = waterType; }

	/**
	 * Takes latitude, longitude and altitude (as the elevation) from the location.
	 */
	public void setLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// Android's Location reports altitude 0 when it has none, which here reads as sea level.
		elevation = (float) location.getAltitude();
	}

	/**
	 * Air pressure at the site's elevation in technical atmospheres (kgf/cm2), the dive models' unit,
	 * in which each metre of water adds a tenth of its density (barometric formula).
	 */
	public float getSurfacePressure() {
		// At elevation 0 this is 1.0332; at 1000 m it is 1.0332 times 0.97744 to the power
		// 5.25588, about 0.916.
		return (float) (1.0332 * Math.pow(1 - 2.25577e-5 * elevation, 5.25588));
	}

	/**
	 * Water density in kg/l.
	 */
	public float getWaterDensity() {
		// Every water type other than Fresh counts as salt water.
		return waterType == DiveSiteAttributes.WaterType.Fresh ? 1.0f : 1.025f;
	}

	/**
	 * Absolute pressure in bar at a depth in metres.
	 */
	public float getPressureAtDepth(float depth) {
		// At sea level in salt water, 10 m gives (1.0332 + 10 × 1.025 / 10) × 0.980665, about
		// 2.018 bar.
		return (getSurfacePressure() + depth * getWaterDensity() / 10) * 0.980665f;
	}

	/**
	 * Depth in metres of an absolute pressure in bar.
	 */
	public float pressureToDepth(float pressure) {
		// The inverse of getPressureAtDepth: 2.018 bar at sea level in salt water gives back about
		// 10 m.
		return (pressure / 0.980665f - getSurfacePressure()) / (getWaterDensity() / 10);
	}

	@Override
	public void writeFields(SerializeWriter writer) throws SerializeException {
		// DiveLogStore.save removes _id from the written values, so the row key is never
		// overwritten.
		writer.write("_id", id);
		writer.write("server_id", serverId);
		writer.write("name", name);
		writer.write("locality", locality);
		writer.write("sub_admin_area", subAdminArea);
		writer.write("state", adminArea);
		writer.write("country", country);
		writer.write("latitude", latitude);
		writer.write("longitude", longitude);
		writer.write("elevation", elevation);
		// waterType must not be null here.
		writer.write("water_type", waterType.toString());
	}

	@Override
	public boolean readFields(SerializeReader reader) {
		ValueHolder<String> text = new ValueHolder<String>();
		ValueHolder<Integer> number = new ValueHolder<Integer>();
		ValueHolder<Double> position = new ValueHolder<Double>();
		ValueHolder<Float> value = new ValueHolder<Float>();

		if (reader.readInt("_id", number) && number.get() != null) id = number.get();
		if (reader.readString("server_id", text)) serverId = text.get();
		if (reader.readString("name", text)) name = text.get();
		if (reader.readString("locality", text)) locality = text.get();
		if (reader.readString("sub_admin_area", text)) subAdminArea = text.get();
		if (reader.readString("state", text)) adminArea = text.get();
		if (reader.readString("country", text)) country = text.get();
		if (reader.readDouble("latitude", position) && position.get() != null) latitude = position.get();
		if (reader.readDouble("longitude", position) && position.get() != null) longitude = position.get();
		if (reader.readFloat("elevation", value) && value.get() != null) elevation = value.get();
		// Only the exact text Fresh gives fresh water; a missing field or any other text sets
		// Salt, so the water type is always reset on reading.
		waterType = reader.readString("water_type", text) && "Fresh".equals(text.get())
				? DiveSiteAttributes.WaterType.Fresh : DiveSiteAttributes.WaterType.Salt;
		return true;
	}
}
