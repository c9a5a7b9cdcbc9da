package com.fentelor.uuid;

import java.security.SecureRandom;

/**
 * Generates time-stamp UUIDs in the RFC 4122 layout: a 60-bit count of 100-nanosecond intervals
 * since 15 October 1582, the version, the variant, a 14-bit clock sequence and a 48-bit node.
 * Not thread safe: callers that share an instance hold a lock around checkSystemTime() and
 * nextUUID().
 */
public class UnsynchronizedTimestampUUIDGenerator implements UUIDGenerator {

	/** 100-nanosecond intervals between 1582-10-15 and 1970-01-01 */
	private static final long GREGORIAN_OFFSET = 0x01B21DD213814000L;

	private final int version;
	private final long node;
	private int clockSequence;
	private long lastTimestamp;

	/**
	 * Constructor
	 * 
	 * @param version
	 *            the UUID version
	 * @param node
	 *            the node address, 6 bytes
	 */
	public UnsynchronizedTimestampUUIDGenerator(int version, byte[] node) {
		this.version = version;
		long n = 0;
		for (int i = 0; i < 6; i++)
			n = (n << 8) | (node[i] & 0xff);
		this.node = n;
		this.clockSequence = new SecureRandom().nextInt(0x4000);
	}

	private static long currentTimestamp() {
		return System.currentTimeMillis() * 10000 + GREGORIAN_OFFSET;
	}

	/**
	 * When the system clock has been set back, takes a new clock sequence, so that the times met
	 * again do not repeat UUIDs already made.
	 */
	protected void checkSystemTime() {
		long now = currentTimestamp();
		if (now < lastTimestamp - 10000) {
			clockSequence = (clockSequence + 1) & 0x3fff;
			lastTimestamp = now - 1;
		}
	}

	/**
	 * Generates a new time-stamp UUID; within one clock tick each UUID takes the next
	 * 100-nanosecond interval.
	 * 
	 * @return a new UUID
	 */
	public UUID nextUUID() {
		long ts = currentTimestamp();
		if (ts <= lastTimestamp)
			ts = lastTimestamp + 1;
		lastTimestamp = ts;
		long msb = (ts << 32) | ((ts >>> 16) & 0xffff0000L)
				| ((version & 0xf) << 12) | ((ts >>> 48) & 0x0fff);
		long lsb = (0x8000L | clockSequence) << 48 | node;
		return new UUID(msb, lsb);
	}
}
