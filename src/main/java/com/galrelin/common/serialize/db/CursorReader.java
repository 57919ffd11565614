/*
 * Lets a Serializable fill itself from a Cursor row. next moves the cursor, and the typed reads
 * look up columns in whichever row is current. has is not overridden, so readObject always returns
 * false here.
 */
package com.galrelin.common.serialize.db;

import android.database.Cursor;

import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.ValueHolder;

/**
 * Reads fields from the columns of the cursor's current row; a key is present when the cursor
 * has a column of that name.
 */
public class CursorReader extends SerializeReader {
	private final Cursor cursor;

	public CursorReader(Cursor cursor) {
		this.cursor = cursor;
	}

	/** With prev null moves to the first row, otherwise to the next; null past the last row. */
	public Object next(Object prev) {
		// The returned position only tells the caller's loop that there is a row; the cursor
		// itself keeps track of which row it is.
		boolean moved = prev == null ? cursor.moveToFirst() : cursor.moveToNext();
		return moved ? cursor.getPosition() : null;
	}

	/** Clears the holder; gives the column of key, -1 when there is none, -2 when its value is null. */
	private int column(String key, ValueHolder<?> holder) {
		holder.set(null);
		int index = cursor.getColumnIndex(key);
		// For example, a column at index 3 that holds NULL gives -2, so the reader leaves null in
		// the holder but still returns true because the key exists.
		return index >= 0 && cursor.isNull(index) ? -2 : index;
	}

	@Override
	public boolean readString(String key, ValueHolder<String> holder) {
		int index = column(key, holder);
		if (index >= 0)
			holder.set(cursor.getString(index));
		return index != -1;
	}

	@Override
	public boolean readInt(String key, ValueHolder<Integer> holder) {
		int index = column(key, holder);
		if (index >= 0)
			holder.set(cursor.getInt(index));
		return index != -1;
	}

	@Override
	public boolean readFloat(String key, ValueHolder<Float> holder) {
		int index = column(key, holder);
		if (index >= 0)
			holder.set(cursor.getFloat(index));
		return index != -1;
	}

	@Override
	public boolean readDouble(String key, ValueHolder<Double> holder) {
		int index = column(key, holder);
		if (index >= 0)
			holder.set(cursor.getDouble(index));
		return index != -1;
	}

	@Override
	public boolean readBoolean(String key, ValueHolder<Boolean> holder) {
		int index = column(key, holder);
		// The value is read as an integer, so 0 reads false and any other value, such as 1 or 5,
		// reads true.
		if (index >= 0)
			holder.set(cursor.getInt(index) != 0);
		return index != -1;
	}
}
