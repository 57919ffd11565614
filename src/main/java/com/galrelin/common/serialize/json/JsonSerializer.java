/*
 * Builds a tree of org.json objects as the writer is driven. A stack holds the open objects, with
 * the root at the bottom. write puts a value into the top object, beginElement links a new child
 * object into the top one and pushes it, and endElement pops it. Calls must nest, each
 * beginElement matched by exactly one endElement, and toString prints the root with everything
 * linked under it.
 */
package com.galrelin.common.serialize.json;

import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.SerializeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes fields into a JSON object; toString gives the text JsonDeserializer reads. An element
 * name written twice in one node becomes an array of objects.
 */
public class JsonSerializer extends SerializeWriter {
	private final JSONObject root = new JSONObject();
	/**
	 * Never empty while begin and end calls stay balanced; an extra endElement pops the root, and
	 * the next write then fails on a null top.
	 */
	private final Deque<JSONObject> nodes = new ArrayDeque<JSONObject>();

	public JsonSerializer() {
		nodes.push(root);
	}

	private void put(String key, Object value) throws SerializeException {
		try {
			// JSONObject.NULL keeps the key in the object, where a plain null would remove it. A
			// null key or a NaN or infinite number makes org.json throw, which is rethrown as
			// SerializeException.
			nodes.peek().put(key, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			throw new SerializeException(e);
		}
	}

	@Override
	public void write(String key, String value) throws SerializeException {
		put(key, value);
	}

	@Override
	public void write(String key, int value) throws SerializeException {
		put(key, value);
	}

	@Override
	public void write(String key, float value) throws SerializeException {
		// Widened so every float lands in the object as a Double, e.g. 0.1f becomes
		// 0.10000000149011612 in the text.
		put(key, (double) value);
	}

	@Override
	public void write(String key, double value) throws SerializeException {
		put(key, value);
	}

	@Override
	public void write(String key, boolean value) throws SerializeException {
		put(key, value);
	}

	@Override
	public void beginElement(String name) throws SerializeException {
		JSONObject node = new JSONObject();
		Object existing = nodes.peek().opt(name);
		// The second begin of "stop" in one node turns {"stop":{...}} into {"stop":[{...},{...}]},
		// and a third begin appends to that array.
		if (existing instanceof JSONArray) {
			((JSONArray) existing).put(node);
		} else if (existing != null) {
			JSONArray list = new JSONArray();
			list.put(existing);
			list.put(node);
			put(name, list);
		} else {
			put(name, node);
		}
		nodes.push(node);
	}

	@Override
	public void endElement() throws SerializeException {
		nodes.pop();
	}

	@Override
	public String toString() {
		// Open elements need no endElement first, since children are linked into their parents as
		// soon as they begin.
		return root.toString();
	}
}
