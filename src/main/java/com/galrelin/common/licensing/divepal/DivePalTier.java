/*
 * Decoding checks the range, so a code of -1 or 5 yields None instead of throwing, and the order
 * of the constants fixes every code.
 */
package com.galrelin.common.licensing.divepal;

/**
 * DivePal licence tiers, lowest first. The code of a tier (the server's access level) is its
 * position in this list.
 */
public enum DivePalTier {
	None, Basic, Full, Nitrox, Tech;

	public static int encode(DivePalTier tier) {
		return tier.ordinal();
	}

	/** Unknown codes give None. */
	public static DivePalTier decode(int code) {
		return code >= 0 && code < values().length ? values()[code] : None;
	}
}
