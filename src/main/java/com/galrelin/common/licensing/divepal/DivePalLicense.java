/*
 * Mutable DivePal licence value, built empty or from a LoginResult whose valid flag, access level
 * and expiry it copies; getTier decodes the code through DivePalTier.
 */
package com.galrelin.common.licensing.divepal;

import com.galrelin.common.licensing.LoginResult;

/**
 * A DivePal licence: its tier code and expiry (epoch milliseconds).
 */
public class DivePalLicense {
	public boolean valid;
	public int tierCode;
	public long expiration;

	public DivePalLicense(boolean valid) {
		this.valid = valid;
	}

	public DivePalLicense(LoginResult result) {
		valid = result.valid;
		tierCode = result.accessLevel;
		expiration = result.expiration;
	}

	public DivePalTier getTier() {
		return DivePalTier.decode(tierCode);
	}
}
