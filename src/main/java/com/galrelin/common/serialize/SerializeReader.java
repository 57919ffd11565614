/*
 * Base for readers of flat rows and of nested trees. The typed reads are abstract, and navigation
 * defaults to a flat record that has no child nodes.
 */
package com.galrelin.common.serialize;

/**
 * Reads named values of the current node. Each read returns true when the key is present (its
 * value may still be null) and false when it is missing, leaving null in the holder.
 */
public abstract class SerializeReader {

	public abstract boolean readString(String key, ValueHolder<String> holder);

	public abstract boolean readInt(String key, ValueHolder<Integer> holder);

	public abstract boolean readFloat(String key, ValueHolder<Float> holder);

	public abstract boolean readDouble(String key, ValueHolder<Double> holder);

	public abstract boolean readBoolean(String key, ValueHolder<Boolean> holder);

	/**
	 * With prev null, enters the first child node called name; otherwise leaves prev's node and
	 * enters the next one. Returns a position to pass back in, or null when there is none left.
	 * Flat records have no child nodes.
	 */
	public Object next(Object prev, String name) {
		return null;
	}

	/** Enters the child node called key if there is one; close leaves it. */
	public boolean has(String key) {
		return false;
	}

	public void close() {
	}

	/** Reads the child node called key into target; false when there is no such node. */
	public boolean readObject(String key, Serializable target) {
		// has enters the child node, so readFields sees the child's keys, and close must follow to
		// return to the parent. When the child is absent nothing was entered, so close is skipped.
		boolean found = has(key);
		if (found) {
			target.readFields(this);
			close();
		}
		return found;
	}
}
