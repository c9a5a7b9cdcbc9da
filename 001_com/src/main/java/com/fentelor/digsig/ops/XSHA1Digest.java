/*
 * Computes SHA-1 digests, registered under the xmldsig sha1 URI and two older URIs. getDigest pops
 * a cached MessageDigest, or creates one when the stack is empty. It resets and fills the engine,
 * then pushes it back so later calls reuse it. Any failure is printed and rethrown as a
 * RuntimeException.
 */
package com.fentelor.digsig.ops;

import java.security.MessageDigest;
import java.util.EmptyStackException;
import java.util.Stack;

public class XSHA1Digest extends XDigest {
	public static final String NAME = "SHA1";
	public static final String NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#sha1";
	public static final String[] COMPAT_NAMESPACE_URIs = {
		"http://www.w3.org/2000/03/xmldsig#sha1",
		"http://www.w3.org/2000/02/xmldsig#sha1",
	};

	private Stack sha1_engines = new Stack();

	public String getName() { return NAME; }
	public String getNamespaceURI() { return NAMESPACE_URI; }
	public String[] getCompatibleNamespaceURIs() { return COMPAT_NAMESPACE_URIs; }

	public byte[] getDigest(byte[] input) {
		try {
			MessageDigest engine = null;
			try {
				engine = (MessageDigest) sha1_engines.pop();
			} catch (EmptyStackException ese) {
				engine = MessageDigest.getInstance("SHA1");
			}
			engine.reset();
			engine.update(input);
			byte[] ret = engine.digest();
			sha1_engines.push(engine);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("SHA1 digest could not be computed", e);
		}
	}
}
