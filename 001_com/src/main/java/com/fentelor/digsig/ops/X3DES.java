/*
 * Encrypts and decrypts byte arrays with Triple DES through the JCE DESede cipher, registered
 * under the 3DES name and namespace URIs. Both methods force the key to 24 bytes and borrow a
 * Cipher from a shared stack. They initialize it with a key from SecretKeyFactory, run doFinal,
 * and push the Cipher back in finally for reuse.
 */
package com.fentelor.digsig.ops;

import java.util.EmptyStackException;
import java.util.Stack;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class X3DES extends XSymmetric {

    public static final String NAME = "3DES";

    public static final String NAMESPACE_URI =
        "http://www.w3.org/2000/09/xmldsig#3des";

    public static final String[] COMPAT_NAMESPACE_URIs = {
        "http://www.w3.org/2000/03/xmldsig#3des"
    };

    public String getName() {
	return NAME;
    }

    public String getNamespaceURI() {
	return NAMESPACE_URI;
    }

    public String[] getCompatibleNamespaceURIs() {
	return COMPAT_NAMESPACE_URIs;
    }

    private Stack encrypt_engines = new Stack();

    public byte[] encrypt(byte[] bytes, byte[] keybytes) {
	// Shorter keys are zero-padded and longer ones truncated. Example: a 16-byte key fills bytes 0
	// to 15 and leaves 16 to 23 zero; a 30-byte key keeps bytes 0 to 23.
	if (keybytes.length != 24) {
	    byte newkeybytes[] = new byte[24];
	    if (keybytes.length < 24) {
		System.arraycopy(keybytes, 0, newkeybytes, 0, keybytes.length);
	    }
	    else {
		System.arraycopy(keybytes, 0, newkeybytes, 0, 24);
	    }
	    keybytes = newkeybytes;
	}

	Cipher c = null;
	SecretKeyFactory skf = null;
	try {
	    try {
		// The stack is shared by encrypt and decrypt. A SecretKeyFactory is created on every call
		// either way.
		c = (Cipher) encrypt_engines.pop();
	    } catch (EmptyStackException ex) {
		c = Cipher.getInstance("DESede");
		skf = SecretKeyFactory.getInstance("DESede");
	    }
	    if (skf == null) {
		skf = SecretKeyFactory.getInstance("DESede");
	    }

	    c.init(Cipher.ENCRYPT_MODE, skf.generateSecret(new DESedeKeySpec(keybytes)));

	    return c.doFinal(bytes);
	}
	catch (Exception e) {
	    // On any failure the stack trace is printed and an empty array is returned instead of an
	    // exception.
	    e.printStackTrace();
	}
	finally {
	    // The cipher is returned even after a failure; init at the start of the next call resets
	    // it.
	    if (c != null) encrypt_engines.push(c);
	}
	return new byte[0];
    }

    public byte[] decrypt(byte[] bytes, byte[] keybytes) {
	if (keybytes.length != 24) {
	    byte newkeybytes[] = new byte[24];
	    if (keybytes.length < 24) {
		System.arraycopy(keybytes, 0, newkeybytes, 0, keybytes.length);
	    }
	    else {
		System.arraycopy(keybytes, 0, newkeybytes, 0, 24);
	    }
	    keybytes = newkeybytes;
	}

	Cipher c = null;
	SecretKeyFactory skf = null;
	try {
	    try {
		c = (Cipher) encrypt_engines.pop();
	    } catch (EmptyStackException ex) {
		c = Cipher.getInstance("DESede");
		skf = SecretKeyFactory.getInstance("DESede");
	    }
	    if (skf == null) {
		skf = SecretKeyFactory.getInstance("DESede");
	    }

            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESedeKeySpec(keybytes)));

	    return c.doFinal(bytes);
	}
	catch (Exception e) {
	    // Here failures such as a wrong key or bad padding surface as IllegalArgumentException
	    // carrying the cause's text.
	    throw new IllegalArgumentException(e.toString());
	}
	finally {
	    if (c != null) encrypt_engines.push(c);
	}
    }

}
