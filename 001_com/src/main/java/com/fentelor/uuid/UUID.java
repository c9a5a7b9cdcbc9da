package com.fentelor.uuid;

import java.security.SecureRandom;

/**
 * A 128-bit universally unique identifier, written in the 8-4-4-4-12 hex form.
 */
public class UUID {

	private static UUIDGenerator generator;

	private final long mostSigBits;
	private final long leastSigBits;

	UUID(long mostSigBits, long leastSigBits) {
		this.mostSigBits = mostSigBits;
		this.leastSigBits = leastSigBits;
	}

	/**
	 * Generates a time-based (version 1) UUID. The node is a random 48-bit number with the
	 * multicast bit set, as RFC 4122 asks of nodes that are not a network address.
	 * 
	 * @return a new UUID
	 */
	public static UUID generate() {
		synchronized (UUID.class) {
			if (generator == null) {
				byte[] node = new byte[6];
				new SecureRandom().nextBytes(node);
				node[0] |= 0x01;
				generator = new TimestampUUIDGenerator(1, node);
			}
		}
		return generator.nextUUID();
	}

	public String toString() {
		return hex(mostSigBits >>> 32, 8) + '-' + hex(mostSigBits >>> 16, 4) + '-'
				+ hex(mostSigBits, 4) + '-' + hex(leastSigBits >>> 48, 4) + '-'
				+ hex(leastSigBits, 12);
	}

	private static String hex(long value, int digits) {
		long hi = 1L << (digits * 4);
		return Long.toHexString(hi | (value & (hi - 1))).substring(1);
	}
}
