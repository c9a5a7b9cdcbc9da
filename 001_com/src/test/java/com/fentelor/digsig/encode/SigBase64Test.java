/*
 * Writes 200 generated bytes to a temporary file, runs Base64.main on it with output captured, and
 * checks the printed pass markers and the encoding against the JDK encoder.
 */
package com.fentelor.digsig.encode;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SigBase64Test {

	// each file is encoded and decoded back
	@Test
	public void mainPasses() throws Exception {
		File f = File.createTempFile("b64", ".bin");
		f.deleteOnExit();
		byte[] data = new byte[200];
		// Multiplying by 13 and casting to byte wraps around, which gives a mix of values over the
		// full byte range.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 13);
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(data);
		}
		PrintStream out = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo, true, "UTF-8"));
		try {
			Base64.main(new String[] { f.getPath() });
		} finally {
			System.setOut(out);
		}
		String s = bo.toString("UTF-8");
		// Splitting with limit -1 keeps a trailing empty piece, so the piece count minus one is
		// exactly the number of PASS!! markers, which must be two.
		assertEquals(2, s.split("PASS!!", -1).length - 1);
		assertFalse(s.contains("FAIL"));
		assertTrue(s.contains(Base64.encode(data)));
		// 200 bytes encode to 268 characters, so a line length of 1000 adds no breaks and the text
		// can match the standard encoder.
		assertEquals(java.util.Base64.getEncoder().encodeToString(data), Base64.encode(data, 1000, null));
	}
}
