/*
 * Generates 20000 UUIDs, checks each against the version-1 text layout with variant digit 8 to b
 * and for duplicates, then decodes the last one's timestamp to check that it falls within the
 * test's run time.
 */
package com.fentelor.uuid;

import static org.junit.Assert.*;

import java.util.HashSet;

import org.junit.Test;

public class UuidGenerateTest {

	// UUIDs are unique, version 1 in the RFC 4122 layout, and carry the current time
	@Test
	public void uniqueAndTimeBased() {
		long before = System.currentTimeMillis();
		HashSet seen = new HashSet();
		String s = null;
		for (int i = 0; i < 20000; i++) {
			s = UUID.generate().toString();
			assertTrue(s, s.matches("[0-9a-f]{8}-[0-9a-f]{4}-1[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"));
			assertTrue(s, seen.add(s));
		}
		// Rebuilds the 60-bit timestamp as hex from time_hi (characters 15-17, skipping the
		// version digit at 14), then time_mid (9-12), then time_low (0-7).
		long ts = Long.parseLong(s.substring(15, 18) + s.substring(9, 13) + s.substring(0, 8), 16);
		// Subtracts the UUID time origin's offset from the Unix epoch in 100-nanosecond units,
		// then divides by 10000 to get milliseconds.
		long millis = (ts - 0x01B21DD213814000L) / 10000;
		// Allows 1000 ms of slack past the current time.
		assertTrue(millis >= before && millis <= System.currentTimeMillis() + 1000);
	}
}
