/*
 * Converts between licence codes and constants by ordinal, so reordering or inserting constants
 * changes what every stored or server code means.
 */
package com.galrelin.common.licensing.camera;

/**
 * Camera and dive computer licence types, lowest first. The code of a type (the server's licence
 * level) is its position in this list; 0 is no licence.
 */
public enum CameraLicenseType {
	None, AdvancedCamera, BasicComputer, AdvancedComputer, NitroxComputer;

	public static int encodeType(CameraLicenseType type) {
		return type.ordinal();
	}

	/** Unknown codes give None. */
	public static CameraLicenseType decodeType(int code) {
		return code >= 0 && code < values().length ? values()[code] : None;
	}
}
