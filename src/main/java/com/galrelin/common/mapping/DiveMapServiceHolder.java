/*
 * Holds one MapService in a static field for shared use.
 */
package com.galrelin.common.mapping;

import com.galrelin.common.mapping.comm.MapService;

public class DiveMapServiceHolder
{
	public static MapService webService;
}
