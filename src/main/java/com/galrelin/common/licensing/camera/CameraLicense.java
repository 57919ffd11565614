/*
 * Mutable licence value: built empty, from a LoginResult (valid flag, access level and expiry
 * copied across) or as a field-by-field copy of another; getType maps the stored code through
 * CameraLicenseType.
 */
package com.galrelin.common.licensing.camera;

import com.galrelin.common.licensing.LoginResult;

/**
 * A camera or dive computer licence: its type code and expiry (epoch milliseconds).
 */
public class CameraLicense {
	public boolean active;
	public int typeCode;
	public long expiresAt;

	public CameraLicense(boolean active) {
		this.active = active;
	}

	public CameraLicense(LoginResult result) {
		active = result.valid;
		typeCode = result.accessLevel;
		expiresAt = result.expiration;
	}

	public CameraLicense(CameraLicense other) {
		active = other.active;
		typeCode = other.typeCode;
		expiresAt = other.expiresAt;
	}

	public CameraLicenseType getType() {
		return CameraLicenseType.decodeType(typeCode);
	}
}
