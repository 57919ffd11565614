/*
 * Lets each read report presence through its boolean and the value through this holder.
 */
package com.galrelin.common.serialize;

/**
 * Receives one value from a SerializeReader; holds null when the value was missing.
 */
public class ValueHolder<T> {
	private T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
