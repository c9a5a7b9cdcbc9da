/*
 * Runs the KeyConverter command line in both directions with a fresh RSA key pair. It converts a
 * serialized public or private key to KeyInfo XML and back, capturing what main prints. The
 * private key is also recovered directly through keyInfoToPrivateKey so its modulus and exponent
 * can be compared.
 */
package com.fentelor.xmlsig.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class SigKeyConverterTest {

	/**
	 * Captures everything KeyConverter.main prints and restores System.out in finally, even if
	 * main throws.
	 */
	static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo, true, "UTF-8"));
		try {
			KeyConverter.main(args);
		} finally {
			System.setOut(out);
		}
		return bo.toString("UTF-8");
	}

	/**
	 * A non-null object is written with Java serialization, and otherwise the text is written as
	 * UTF-8, so one helper feeds both directions of the conversion. The temporary files are
	 * removed when the JVM exits.
	 */
	static File write(Object o, String text) throws Exception {
		File f = File.createTempFile("key", ".tmp");
		f.deleteOnExit();
		try (FileOutputStream fo = new FileOutputStream(f)) {
			if (o != null)
				new ObjectOutputStream(fo).writeObject(o);
			else
				fo.write(text.getBytes("UTF-8"));
		}
		return f;
	}

	// serialized keys to KeyInfo XML and back
	@Test
	public void roundTrips() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(512);
		KeyPair kp = g.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		RSAPrivateKey priv = (RSAPrivateKey) kp.getPrivate();

		String pubXml = run("pu2k", write(pub, null).getPath());
		assertTrue(pubXml.contains("Public Key</"));
		String back = run("k2pu", write(null, pubXml).getPath(), "/*");
		assertTrue(back.contains("modulus: " + pub.getModulus()));
		// 65537 is the default public exponent of the JDK's RSA key generator.
		assertTrue(back.contains("public exponent: 65537"));

		String privXml = run("pr2k", write(priv, null).getPath());
		assertTrue(privXml.contains("Private Key</"));
		RSAPrivateKey k = (RSAPrivateKey) KeyConverter.keyInfoToPrivateKey(com.fentelor.resource.ResourceFactory.getXMLResource()
			.parseXML(new java.io.StringReader(privXml)), new com.fentelor.xpath.XPath("/*"));
		assertEquals(priv.getModulus(), k.getModulus());
		assertEquals(priv.getPrivateExponent(), k.getPrivateExponent());
		// k2pr prints the key object itself, whose text on the JDK provider starts with that class
		// name.
		assertTrue(run("k2pr", write(null, privXml).getPath(), "/*").startsWith("sun.security.rsa.RSAPrivate"));
	}
}
