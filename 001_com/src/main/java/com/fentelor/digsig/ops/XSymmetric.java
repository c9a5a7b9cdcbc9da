/*
 * Base type for symmetric ciphers. Initializing the class loads each listed class by name and
 * registers an instance with XAlgorithm; a class that fails to load is printed and skipped.
 * getXSymmetric looks up a URI and throws NoSuchAlgorithmException when nothing is registered or
 * the match is not an XSymmetric.
 */
package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;

public abstract class XSymmetric extends XAlgorithm {

	private static final String[] encrypt_algorithms = {
		"com.fentelor.digsig.ops.X3DES",
	};
	static {
		for (int i=0; i<encrypt_algorithms.length; ++i) {
			try {
				XAlgorithm.addXAlgorithm((XSymmetric) Class.forName(encrypt_algorithms[i]).newInstance());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public abstract byte[] encrypt(byte[] text, byte[] secret_key);
	public abstract byte[] decrypt(byte[] text, byte[] secret_key);

	public static final XSymmetric getXSymmetric(String ns) throws NoSuchAlgorithmException {
		XAlgorithm ret = XAlgorithm.getXAlgorithm(ns);
		if (ret == null) {
			throw new NoSuchAlgorithmException(ns);
		} else if (! (ret instanceof XSymmetric)) {
			throw new NoSuchAlgorithmException(ns+" is not of type XSymmetric");
		}
		return (XSymmetric) ret;
	}
}
