/*
 * Base for writers of one record. The typed writes are abstract, and writeObject can only nest in
 * writers that override beginElement and endElement.
 */
package com.galrelin.common.serialize;

/**
 * Writes named values into the current node. Elements open a named child node; writing an
 * element name again makes a list of nodes under that name.
 */
public abstract class SerializeWriter {

	public abstract void write(String key, String value) throws SerializeException;

	public abstract void write(String key, int value) throws SerializeException;

	public abstract void write(String key, float value) throws SerializeException;

	public abstract void write(String key, double value) throws SerializeException;

	public abstract void write(String key, boolean value) throws SerializeException;

	/** Writers of flat records have no child nodes. */
	public void beginElement(String name) throws SerializeException {
		throw new SerializeException("No nested element " + name + " in a flat record");
	}

	public void endElement() throws SerializeException {
		throw new SerializeException("No nested element in a flat record");
	}

	public void writeObject(String name, Serializable object) throws SerializeException {
		// The nested fields are written between begin and end, so they land inside the child node;
		// a flat writer throws here before anything is written.
		beginElement(name);
		object.writeFields(this);
		endElement();
	}
}
