/*
 * Computes an MD5 digest of a byte array, reusing MessageDigest engines from a stack held by the
 * object.
 */
package com.fentelor.digsig.ops;

import java.security.MessageDigest;
import java.util.EmptyStackException;
import java.util.Stack;

public class XMD5Digest extends XDigest {
	public static final String NAME = "MD5";
	public static final String NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#md5";
	public static final String [] COMPAT_NAMESPACE_URIs = new String [] { "http://www.w3.org/2000/03/xmldsig#md5" };
    private Stack md5_engines = new Stack();
	public XMD5Digest () {
	}
	
	public String getName() { return NAME; }
	public String getNamespaceURI() { return NAMESPACE_URI; }
	public String[] getCompatibleNamespaceURIs() { return COMPAT_NAMESPACE_URIs; }

	public byte[] getDigest(byte[] bytes) {
		try {
            MessageDigest md = null;
            try {
                // An empty stack throws EmptyStackException, which is the signal to create a new
                // engine.
                md = (MessageDigest) md5_engines.pop();
            }
            catch (EmptyStackException ese) {
			    md = MessageDigest.getInstance("MD5");
            }
			md.reset();
			md.update(bytes);
			byte [] b = md.digest();
			// The engine is pushed back only after a successful digest; on any exception the trace
			// is printed and an empty array is returned instead of the 16-byte result.
			md5_engines.push(md);
			return b;
		} catch (Exception che1) {
			che1.printStackTrace();
		}
		return new byte[0];
	}
}
