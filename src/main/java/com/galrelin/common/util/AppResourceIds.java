/*
 * Holds integer identifiers of string resources, grouped in a nested class, for calls such as
 * Context.getString.
 */
package com.galrelin.common.util;

public final class AppResourceIds
{
	/**
	 * String resource ids.
	 */
	public static final class Strings
	{
		public static final int acquiring = 2131230855;
		public static final int app_name;
		public static final int connecting = 2131231012;
		public static final int disconnect = 2131231157;
		public static final int initializing = 2131231301;
		public static final int initializing_is_long = 2131231302;
		public static final int not_applicable = 2131231649;
		public static final int scanning = 2131232010;
		
		static
		{
			app_name = 2131230867;
		}
	}
}
