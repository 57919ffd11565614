/*
 * Turns each typed write into a ContentValues put under the same key, so a Serializable's fields
 * become column values for one row. Nested objects throw, because the base beginElement throws.
 */
package com.galrelin.common.serialize.db;

import android.content.ContentValues;

import com.galrelin.common.serialize.SerializeWriter;

import java.io.IOException;

/**
 * Writes fields as the columns of one database row into the given ContentValues.
 */
public class ContentValuesWriter extends SerializeWriter {
	private final ContentValues values;

	public ContentValuesWriter(ContentValues values) {
		this.values = values;
	}

	@Override
	public void write(String key, String value) {
		values.put(key, value);
	}

	@Override
	public void write(String key, int value) {
		values.put(key, value);
	}

	@Override
	public void write(String key, float value) {
		values.put(key, value);
	}

	@Override
	public void write(String key, double value) {
		values.put(key, value);
	}

	@Override
	public void write(String key, boolean value) {
		// A boolean goes in as a Boolean; CursorReader reads it back with getInt, where nonzero
		// means true.
		values.put(key, value);
	}

	/** Values go straight into the ContentValues, so there is nothing left to write. */
	public void commit() throws IOException {
	}
}
