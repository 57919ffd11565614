/*
 * Stateless static decoders that wrap a byte array in a ByteBuffer, which reads big-endian by
 * default, and read fixed-width fields in order into plain records.
 */
package com.galrelin.common.bluebuddy.packets.parsing;

import com.galrelin.common.bluebuddy.packets.AbsoluteHeader;
import com.galrelin.common.bluebuddy.data.SampleEntry;

import java.nio.ByteBuffer;

/**
 * Decodes memory reads of the device. An absolute header is the start address and the sample count
 * (32 bits each); a sample takes 8 bytes: log number, time (s), pressure (mbar) and temperature
 * (°C), 16 bits each. All values are big-endian.
 */
public class PacketParser {

	/** Bytes of one sample in the device's memory */
	public static final int SAMPLE_SIZE = 8;

	public static AbsoluteHeader parseAbsoluteHeader(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		AbsoluteHeader header = new AbsoluteHeader();
		// The mask widens the signed int to an unsigned value: bytes FF FF FF FF give 4294967295,
		// not -1.
		header.startAddress = buffer.getInt() & 0xFFFFFFFFL;
		header.sampleCount = buffer.getInt();
		return header;
	}

	public static SampleEntry[] parseAbsoluteSamples(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// Integer division drops a trailing partial sample: 20 bytes give 2 samples and the last 4
		// bytes are ignored; an empty array gives an empty result.
		SampleEntry[] samples = new SampleEntry[data.length / SAMPLE_SIZE];
		for (int i = 0; i < samples.length; i++) {
			SampleEntry sample = new SampleEntry();
			sample.logNumber = buffer.getShort() & 0xFFFF;
			sample.time = buffer.getShort() & 0xFFFF;
			sample.pressure = buffer.getShort() & 0xFFFF;
			// Only temperature keeps its sign, so readings below zero stay negative; the other
			// three fields are masked to 0 through 65535.
			sample.temperature = buffer.getShort();
			samples[i] = sample;
		}
		return samples;
	}
}
