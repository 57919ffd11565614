/*
 * Parses the text once into a JSONObject tree and keeps a stack of nodes. The top of the stack is
 * the node that every read and every navigation call uses. next and has push a child, and it is
 * popped by the following next call or by close. Callers must pair these calls so the stack stays
 * on the intended node.
 */
package com.galrelin.common.serialize.json;

import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.ValueHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads fields from JSON text. Reads look in the current node; next and has enter child nodes,
 * which may be single objects or arrays of objects. Text that is not a JSON object throws
 * SerializeException.
 */
public class JsonDeserializer extends SerializeReader {
	private final Deque<JSONObject> nodes = new ArrayDeque<JSONObject>();

	/**
	 * Iteration state returned by next. index starts at -1 so the first step lands on item 0.
	 */
	private static class Position {
		JSONArray items;
		int index = -1;
	}

	public JsonDeserializer(String json) {
		try {
			nodes.push(new JSONObject(json));
		} catch (JSONException e) {
			throw new SerializeException(e);
		}
	}

	private <T> boolean read(String key, ValueHolder<T> holder, Class<T> type) {
		JSONObject node = nodes.peek();
		Object value = node.opt(key);
		holder.set(null);
		if (value == null)
			return false;
		// An explicit JSON null counts as present and leaves null in the holder.
		if (value == JSONObject.NULL)
			return true;
		try {
			// A value of the wrong kind, such as non-numeric text where an int is expected, makes
			// the getter throw and is reported as missing.
			if (type == String.class)
				holder.set(type.cast(node.getString(key)));
			else if (type == Integer.class)
				holder.set(type.cast(node.getInt(key)));
			else if (type == Float.class)
				holder.set(type.cast((float) node.getDouble(key)));
			else if (type == Double.class)
				holder.set(type.cast(node.getDouble(key)));
			else
				holder.set(type.cast(node.getBoolean(key)));
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean readString(String key, ValueHolder<String> holder) {
		return read(key, holder, String.class);
	}

	@Override
	public boolean readInt(String key, ValueHolder<Integer> holder) {
		return read(key, holder, Integer.class);
	}

	@Override
	public boolean readFloat(String key, ValueHolder<Float> holder) {
		return read(key, holder, Float.class);
	}

	@Override
	public boolean readDouble(String key, ValueHolder<Double> holder) {
		return read(key, holder, Double.class);
	}

	@Override
	public boolean readBoolean(String key, ValueHolder<Boolean> holder) {
		return read(key, holder, Boolean.class);
	}

	@Override
	public Object next(Object prev, String name) {
		Position position;
		if (prev == null) {
			Object child = nodes.peek().opt(name);
			position = new Position();
			if (child instanceof JSONArray) {
				position.items = (JSONArray) child;
			} else {
				// A single object becomes a one-item list and anything else becomes an empty list,
				// so the stepping below handles all three cases the same way.
				position.items = new JSONArray();
				if (child instanceof JSONObject)
					position.items.put(child);
			}
		} else {
			position = (Position) prev;
			// Leaves the node entered by the previous step before moving on to the next one.
			nodes.pop();
		}
		position.index++;
		JSONObject node = position.items.optJSONObject(position.index);
		// Past the end, or at an item that is not an object, nothing is pushed and null ends the
		// loop, leaving the stack back on the parent.
		if (node == null)
			return null;
		nodes.push(node);
		return position;
	}

	@Override
	public boolean has(String key) {
		JSONObject child = nodes.peek().optJSONObject(key);
		if (child != null)
			nodes.push(child);
		return child != null;
	}

	@Override
	public void close() {
		nodes.pop();
	}
}
