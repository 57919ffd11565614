package com.galrelin.common.util;

public class CoordinateFormatter
{
	/**
	 * Prints a longitude value to a String in degrees, minutes and seconds followed by E or W.
	 * @param value The longitude value in decimal degrees.
	 * @param precision 0 gives degrees only ("0°"), 1 adds minutes ("0°0'") and 2 adds seconds ("0°0'0.0"").
	 * Any other value gives only the hemisphere letter.
	 */
	public static String formatLongitude(final double value, final int precision)
	{
		String ret = formatDegrees(value, precision);
		// A value of exactly 0 counts as west, because the test is strictly greater than zero.
		return value > 0 ? ret.concat("E") : ret.concat("W");
	}
	
	/**
	 * Prints a latitude value to a String in degrees, minutes and seconds followed by N or S.
	 * @param value The latitude value in decimal degrees.
	 * @param precision 0 gives degrees only ("0°"), 1 adds minutes ("0°0'") and 2 adds seconds ("0°0'0.0"").
	 * Any other value gives only the hemisphere letter.
	 */
	public static String formatLatitude(final double value, final int precision)
	{
		String ret = formatDegrees(value, precision);
		// A value of exactly 0 counts as south.
		return value > 0 ? ret.concat("N") : ret.concat("S");
	}
	
	private static String formatDegrees(final double value, final int precision)
	{
		String ret = new String();
		
		// The casts truncate toward zero, so degrees, minutes and seconds all carry the sign and
		// are printed as absolute values. -12.5 gives "12°30'0.0"".
		final int degrees = (int)value;
		final int minutes = (int)((value - degrees) * 60);
		final double seconds = (value - degrees - minutes / 60f) * 3600;
		
		// The missing breaks are deliberate. Each case prepends the next larger unit. Precisions
		// outside 0 to 2 leave the string empty.
		switch (precision)
		{
			case 2:
				ret = String.format("%.1f\"", Math.abs(seconds));
			case 1:
				ret = String.format("%d'%s", Math.abs(minutes), ret);
			case 0:
				ret = String.format("%d°%s", Math.abs(degrees), ret);
				break;
		}
		
		return ret;
	}
}
