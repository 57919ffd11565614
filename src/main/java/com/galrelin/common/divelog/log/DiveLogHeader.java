/*
 * Holds one dive log's header fields, an ordered property map, a profile and user data, and moves
 * them to and from the serialize framework through writeFields and readFields. Parsing can leave
 * the profile or user data null, so finish must run before getSiteRef, setSite, resetProfile or
 * recalculate, which use them without a check. recalculate hands the profile to LogUtils, which
 * fills missing plan values and draws samples.
 */
package com.galrelin.common.divelog.log;

import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.SerializeWriter;
import com.galrelin.common.serialize.ValueHolder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One dive log: its kind, owner and properties, the profile and the user data. Types: 0 web, 1
 * virtual (simulated), 2 plan, 3 manual, 4 imported from a dive computer.
 */
public class DiveLogHeader extends Serializable {

	public enum Source {
		Server,
		Local
	}

	/**
	 * Set only by the constructor; writeFields never writes it, so a parsed log carries whatever
	 * Source its constructor was given.
	 */
	private Source source;
	private int id;
	private int type;
	private int userId;
	private String owner;
	/**
	 * Not written by writeFields, so it does not survive a save and reload.
	 */
	private boolean foreign;
	private boolean uploaded;
	private Map<String, String> properties;
	private DiveLogProfile profile;
	private DiveLogUserData userData;

	public DiveLogHeader(Source source) {
		this.source = source;
		// Insertion order is kept, so writeFields emits property elements in the order they were
		// first put; a repeated key replaces the value but keeps its first position.
		properties = new LinkedHashMap<String, String>();
	}

	/** The local id, 0 until the log is stored. */
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getUserId() { return userId; }
	public String getOwner() { return owner; }
	public boolean isForeign() { return foreign; }
	public void setForeign(boolean foreign) { this.foreign = foreign; }
	public boolean isUploaded() { return uploaded; }
	public void setUploaded(boolean uploaded) { this.uploaded = uploaded; }
	public DiveLogProfile getProfile() { return profile; }
	public void setProfile(DiveLogProfile profile) { this.profile = profile; }
	public DiveLogUserData getUserData() { return userData; }
	public void setUserData(DiveLogUserData userData) { this.userData = userData; }

	public void putDeviceInfo(String key, String value) {
		properties.put(key, value);
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Needs userData to be set, as it is after finish; on a freshly constructed header it is null.
	 */
	public DiveLogUserData.SiteRef getSiteRef() {
		return userData.getSiteRef();
	}

	public void setSite(DiveSite site) {
		userData.setSite(site);
	}

	/**
	 * Called after parsing: a log that came without a profile or user data gets empty ones.
	 */
	public void finish() {
		if (profile == null) profile = new DiveLogProfile();
		if (userData == null) userData = new DiveLogUserData();
	}

	/**
	 * Drops the recorded samples so that recalculate builds them again from depth and time.
	 */
	public void resetProfile() {
		// Emptying the depth points is what makes recalculate's empty-list test pass, so it draws
		// a new profile from depth and time.
		profile.getDepthProfile().clear();
		profile.getTemperatures().clear();
	}

	/**
	 * Works out what the profile leaves open: on a calculated plan the missing depth or time, and
	 * without samples a profile drawn from depth and time.
	 */
	public void recalculate() {
		LogUtils.recalculate(profile);
	}

	@Override
	public void writeFields(SerializeWriter writer) throws SerializeException {
		// The id is not written here; DiveLogStore keeps it in the _id column and sets it again
		// after parsing.
		writer.write("type", type);
		writer.write("user_id", userId);
		writer.write("owner", owner);
		writer.write("uploaded", uploaded);
		for (Map.Entry<String, String> property : properties.entrySet()) {
			writer.beginElement("property");
			writer.write("key", property.getKey());
			writer.write("value", property.getValue());
			writer.endElement();
		}
		// A null profile or user data is simply left out, and readFields then leaves the field
		// null until finish.
		if (profile != null) writer.writeObject("profile", profile);
		if (userData != null) writer.writeObject("details", userData);
	}

	@Override
	public boolean readFields(SerializeReader reader) {
		ValueHolder<String> text = new ValueHolder<String>();
		ValueHolder<String> value = new ValueHolder<String>();
		ValueHolder<Integer> number = new ValueHolder<Integer>();
		ValueHolder<Boolean> flag = new ValueHolder<Boolean>();

		// A field changes only when the reader finds it with a non-null value; otherwise the
		// current value stays, which is 0 or false on a new header.
		if (reader.readInt("type", number) && number.get() != null) type = number.get();
		if (reader.readInt("user_id", number) && number.get() != null) userId = number.get();
		if (reader.readString("owner", text)) owner = text.get();
		if (reader.readBoolean("uploaded", flag) && flag.get() != null) uploaded = flag.get();
		// Each property element adds one entry; a key seen twice keeps the later value.
		for (Object o = reader.next(null, "property"); o != null; o = reader.next(o, "property")) {
			reader.readString("key", text);
			reader.readString("value", value);
			properties.put(text.get(), value.get());
		}
		// Reads into a fresh object and assigns it only when the element exists, so an absent
		// profile keeps the current one.
		DiveLogProfile readProfile = new DiveLogProfile();
		if (reader.readObject("profile", readProfile)) profile = readProfile;
		DiveLogUserData readUserData = new DiveLogUserData();
		if (reader.readObject("details", readUserData)) userData = readUserData;
		// Always reports success, whatever was missing.
		return true;
	}
}
