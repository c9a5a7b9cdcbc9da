/*
 * Computes HMAC-SHA1 over a byte array with a caller-supplied key through the JCA Mac class,
 * reusing engines from a stack held by the object.
 */
package com.fentelor.digsig.ops;

import java.security.NoSuchAlgorithmException;
import java.util.Stack;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class XHMAC_SHA1 extends XMac {
	public static final String NAME = "HMAC-SHA1";
	public static final String NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
	public static final String [] COMPAT_NAMESPACE_URIs = new String [] { "http://www.w3.org/2000/03/xmldsig#hmac-sha1" };

	/**
	 * getInstance is not overridden, so the lookup hands every caller this one object and this one
	 * stack.
	 */
	private Stack mac_engines = new Stack();
	public XHMAC_SHA1 () {
	}
	
	public String getName() { return NAME; }
	public String getNamespaceURI() { return NAMESPACE_URI; }
	public String[] getCompatibleNamespaceURIs() { return COMPAT_NAMESPACE_URIs; }

	public byte[] getMac(byte[] bytes, byte [] seed) {
	    Mac mac_engine = null; 
		try {
            // use cached MAC, if possible.
			if (mac_engines.isEmpty()) {
                try {
				    // Three provider names are tried in turn; if the last fails, its exception is
				    // caught below and rethrown as IllegalArgumentException.
				    mac_engine = Mac.getInstance("HmacSHA1");
                }
                catch (NoSuchAlgorithmException ne1) {
                    try {
                        // alternative provider name
				        mac_engine = Mac.getInstance("HMAC-SHA1");
                    }
                    catch (NoSuchAlgorithmException ne2) {
                        // alternative provider name
				        mac_engine = Mac.getInstance("HMAC/SHA");
                    }
                }
			}
			else {
				mac_engine = (Mac) mac_engines.pop();
			}
			
			SecretKeySpec key = new SecretKeySpec(seed,"RAW");
			// Calling init with the new key resets any state left on a pooled engine.
			mac_engine.init(key);
			byte [] b = mac_engine.doFinal(bytes);
			return b;
		} catch (Exception che1) {
			throw new IllegalArgumentException(che1.toString());
		} finally {
            // store MAC for later use, if it is not null.
			if (mac_engine != null) {
				// The engine goes back on the stack even when init or doFinal failed.
				mac_engines.push(mac_engine);
            }
        }
	}
}
