/*
 * Filled by PacketParser.parseAbsoluteHeader; startAddress is a long so that unsigned 32-bit
 * addresses stay positive.
 */
package com.galrelin.common.bluebuddy.packets;

/**
 * Where a stored log lies in the device's memory: the address of its first sample and its number of
 * samples.
 */
public class AbsoluteHeader {
	public long startAddress;
	public int sampleCount;
}
