/*
 * Connects objects to the reader and writer classes and to Android Parcels. writeToParcel collects
 * the fields through a JsonSerializer and stores the text as one string. The Parcel constructor
 * passes that string to a JsonDeserializer and then to readFields. A subclass has to override at
 * least one method of each pair.
 */
package com.galrelin.common.serialize;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrelin.common.serialize.json.JsonDeserializer;
import com.galrelin.common.serialize.json.JsonSerializer;

/**
 * An object written and read as named fields. Subclasses override either writeFields/readFields
 * or serialize/deserialize; each pair forwards to the other. A Parcel holds the fields as JSON.
 */
public abstract class Serializable implements Parcelable {

	protected Serializable() {
	}

	/** Reads what writeToParcel wrote; a failed read throws SerializeException. */
	protected Serializable(Parcel in) {
		try {
			readFields(new JsonDeserializer(in.readString()));
		} catch (SerializeException e) {
			// A SerializeException is rethrown unchanged so it is not wrapped twice; any other
			// runtime failure is wrapped, so callers only ever catch one type.
			throw e;
		} catch (RuntimeException e) {
			throw new SerializeException(e);
		}
	}

	public void writeFields(SerializeWriter writer) throws SerializeException {
		serialize(writer);
	}

	public void serialize(SerializeWriter writer) throws SerializeException {
		writeFields(writer);
	}

	public boolean readFields(SerializeReader reader) {
		return deserialize(reader);
	}

	public boolean deserialize(SerializeReader reader) {
		return readFields(reader);
	}

	public boolean parse(SerializeReader reader) {
		return readFields(reader);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		JsonSerializer writer = new JsonSerializer();
		writeFields(writer);
		// The whole record goes in as one string, which is exactly what the Parcel constructor
		// reads back.
		dest.writeString(writer.toString());
	}
}
