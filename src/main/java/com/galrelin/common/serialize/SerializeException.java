/*
 * Carries either a message or a wrapped cause; the serializer classes throw it for unreadable
 * input or nesting a writer cannot do.
 */
package com.galrelin.common.serialize;

/**
 * Thrown when an object cannot be written or read. Unchecked, so Parcel constructors can pass it
 * up to their creators without declaring it.
 */
public class SerializeException extends RuntimeException {

	public SerializeException(String message) {
		super(message);
	}

	public SerializeException(Throwable cause) {
		super(cause);
	}
}
