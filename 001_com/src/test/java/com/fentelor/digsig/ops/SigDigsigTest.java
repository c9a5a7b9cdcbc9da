/*
 * The signing and verifying classes are exercised directly, without the node layer. Each signing
 * test builds KeyInfo elements from RSA or HMAC key values, sets the keys, the digest algorithm
 * and targets or references on a DigSigner, signs, and publishes the owner document to text. That
 * text is reparsed by a fresh DigVerifier, which is why tampering is done by editing the string,
 * for example replacing "hello". The last test checks the digest, MAC, triple-DES, transform and
 * canonicalizer registries, both EncodingHelper modes, and that failures throw instead of
 * returning empty results.
 */
package com.fentelor.digsig.ops;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAKey;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.keys.XHMACKeyValue;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XKeyValue;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

public class SigDigsigTest {

	/**
	 * One XML resource shared by all helpers and tests.
	 */
	static XMLResource x = ResourceFactory.getXMLResource();

	static Document parse(String s) throws Exception {
		// The false argument keeps whitespace-only text nodes, as ResourceXMLTest shows, so the
		// reparsed text matches what was signed byte for byte.
		return x.parseXML(new ByteArrayInputStream(s.getBytes("UTF-8")), false);
	}

	static String publish(Node n) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Mode 1 writes compact XML with no indentation added.
		x.publish(n, bo, 1);
		return bo.toString("UTF-8");
	}

	/**
	 * Wraps a key value in a new KeyInfo built inside d and returns its element.
	 */
	static Element keyInfo(XKeyValue kv, Document d) {
		XKeyInfo ki = new XKeyInfo(d);
		ki.setKeyValue(kv);
		return ki.getElement();
	}

	/**
	 * Requires exactly one signature; a null key means the key embedded in the signature is used,
	 * otherwise the given KeyInfo is used.
	 */
	static boolean verify(String signed, XKeyInfo key) throws Exception {
		DigVerifier v = new DigVerifier(parse(signed));
		assertEquals(1, v.getNumberOfSignatures());
		return key == null ? v.verifySignatureAndReferences(0) : v.verifySignatureAndReferences(0, key);
	}

	// an RSA signature over an Id'd target placed in the Signature's Object
	@Test
	public void rsaEnveloping() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(512);
		KeyPair kp = g.generateKeyPair();
		Document owner = x.createDocument();
		DigSigner s = new DigSigner(owner);
		// Both KeyInfo elements are imported into owner: the signing one holds the private RSA key
		// and the verifying one the public key, which verify(out, null) later finds embedded in
		// the signature.
		s.setSigningKey((Element) owner.importNode(keyInfo(new XRSAKeyValue(owner, (RSAKey) kp.getPrivate()), owner), true));
		s.setVerifyingKey((Element) owner.importNode(keyInfo(new XRSAKeyValue(owner, (RSAKey) kp.getPublic()), owner), true));
		s.setDigestAlgorithm("SHA1");
		Element target = (Element) owner.importNode(parse("<p:doc xmlns:p=\"urn:p\"><p:a>hello</p:a></p:doc>").getDocumentElement(), true);
		try {
			// A target without an Id attribute is refused with IdRequiredException; once Id t1 is
			// set, the same element is accepted.
			s.addSigTarget(target);
			fail("no Id");
		} catch (IdRequiredException expected) {
		}
		target.setAttribute("Id", "t1");
		s.addSigTarget(target);
		s.sign();
		String out = publish(owner);
		assertTrue(verify(out, null));
		// A one-letter textual change to the signed content must break the digest.
		assertFalse(verify(out.replace("hello", "hellp"), null));
		Document other = x.createDocument();
		kp = g.generateKeyPair();
		// A public key from a freshly generated pair must not verify the signature.
		assertFalse(verify(out, new XKeyInfo(keyInfo(new XRSAKeyValue(other, (RSAKey) kp.getPublic()), other))));
		// a verdict with the embedded key is not reused for another key
		DigVerifier v = new DigVerifier(parse(out));
		assertTrue(v.verifySignature(0));
		// The same instance, having already returned true with the embedded key, must evaluate
		// again for the new key and return false.
		assertFalse(v.verifySignature(0, new XKeyInfo(keyInfo(new XRSAKeyValue(other, (RSAKey) kp.getPublic()), other))));
	}

	// a signer on a document with a root element signs into that root; the parsed signature
	// gives back its SignatureMethod and SignatureValue
	@Test
	public void signsUnderRootAndParsesBack() throws Exception {
		Document owner = parse("<r/>");
		// An HMAC key is symmetric, so the same KeyInfo element both signs and is later passed to
		// verify.
		Element key = keyInfo(new XHMACKeyValue(owner, "secret".getBytes()), owner);
		DigSigner s = new DigSigner(owner);
		s.setSigningKey(key);
		s.setDigestAlgorithm("SHA1");
		Element target = (Element) owner.importNode(parse("<doc Id=\"t1\"><a>hello</a></doc>").getDocumentElement(), true);
		s.addSigTarget(target);
		s.sign();
		String out = publish(owner);
		assertTrue(verify(out, new XKeyInfo(key)));
		// The Signature is expected as the first child of the root r.
		Element sig = (Element) parse(out).getDocumentElement().getFirstChild();
		// A DigSigner built over an existing Signature parses it, and getElement must publish it
		// back with the HMAC SignatureMethod URI and the same SignatureValue text.
		String again = publish(new DigSigner(sig).getElement());
		assertTrue(again.contains("SignatureMethod Algorithm=\"" + XHMACKeyValue.TAG_SIG_NAMESPACE_URI + "\""));
		String value = sig.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0).getFirstChild().getNodeValue();
		assertTrue(again.contains(">" + value + "<"));
	}

	// an HMAC signature filled into a Signature template, enveloped in the signed document
	@Test
	public void hmacTemplate() throws Exception {
		// The template is an empty Signature that is the last child of a root with Id d1.
		Document owner = parse("<p:doc xmlns:p=\"urn:p\" Id=\"d1\"><p:a>hello</p:a>"
			+ "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"/></p:doc>");
		Element key = keyInfo(new XHMACKeyValue(owner, "secret".getBytes()), owner);
		DigSigner s = new DigSigner((Element) owner.getDocumentElement().getLastChild());
		try {
			// Signing before a key is set throws InvalidKeyException.
			s.sign();
			fail("no key");
		} catch (InvalidKeyException expected) {
		}
		s.setSigningKey(key);
		s.setDigestAlgorithm("SHA1");
		// The reference points at d1 with an XPath enveloped transform, so the Signature inside
		// the root is left out of the digest it covers.
		s.addReference("d1", new XTransform[] { new XPathEnvelopedTransform() }, owner.getDocumentElement());
		s.sign();
		String out = publish(owner);
		// The filled Signature stays in place right after p:a and is published with the dsig
		// prefix.
		assertTrue(out.contains("<p:a>hello</p:a><dsig:Signature"));
		assertTrue(verify(out, new XKeyInfo(key)));
		assertFalse(verify(out.replace("hello", "hellp"), new XKeyInfo(key)));
		Document other = x.createDocument();
		// A key that differs by one extra byte must fail verification.
		assertFalse(verify(out, new XKeyInfo(keyInfo(new XHMACKeyValue(other, "secrets".getBytes()), other))));
	}

	// the algorithm registry by URI and by name, and the encoders
	@Test
	public void algorithmsAndEncoders() throws Exception {
		byte[] abc = "abc".getBytes();
		// The expected value is the SHA-1 digest of "abc" in base64, looked up by its algorithm
		// URI.
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", EncodingHelper.encode(
			XDigest.getXDigest("http://www.w3.org/2000/09/xmldsig#sha1").getDigest(abc), 1));
		// The short name and the older 2000/03 URI resolve to the same registered instance.
		assertSame(XDigest.getXDigest("SHA1"), XDigest.getXDigest("http://www.w3.org/2000/03/xmldsig#sha1"));
		// getMac takes the data first and the key second.
		assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=", EncodingHelper.encode(XMac.getXMac("HMAC-SHA1")
			.getMac("what do ya want for nothing?".getBytes(), "Jefe".getBytes()), 1));
		// A 9-byte key still round-trips, so this cipher accepts keys shorter than a full
		// triple-DES key.
		XSymmetric des = XSymmetric.getXSymmetric("http://www.w3.org/2000/09/xmldsig#3des");
		byte[] c = des.encrypt("secret text".getBytes(), "short key".getBytes());
		assertEquals("secret text", new String(des.decrypt(c, "short key".getBytes())));
		assertTrue(XTransform.getXTransform(XEnvelopedTransform.NAMESPACE_URI) instanceof XEnvelopedTransform);
		// The canonicalizer looked up by its URI drops the comment.
		assertEquals("<doc>text</doc>", new String(XCanonicalize.getXCanonicalize(Xw3cCanonicalizer.NAMESPACE_URI)
			.getCanonicalForm(parse("<doc><!-- c -->text</doc>").getDocumentElement()), "UTF-8"));
		// A MAC name is not a digest, so the digest lookup throws NoSuchAlgorithmException.
		try {
			XDigest.getXDigest("HMAC-SHA1");
			fail("not a digest");
		} catch (java.security.NoSuchAlgorithmException expected) {
		}

		// The byte values are i*7 truncated to a byte, so they wrap past 127 into negative values.
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		String b64 = EncodingHelper.encode(data, 1);
		// 100 bytes make 34 groups of three, giving 34*4 = 136 characters, so mode 1 inserts no
		// line breaks at this length.
		assertEquals(136, b64.length());
		// Decoding skips the CR, LF and space inserted after character 60.
		assertArrayEquals(data, EncodingHelper.decode(b64.substring(0, 60) + "\r\n " + b64.substring(60), 1));
		// Mode 2 writes each byte as hex with the low nibble first: 0x1F becomes "F1" and 0xA0
		// becomes "0A".
		assertEquals("F10A", EncodingHelper.encode(new byte[] { 0x1F, (byte) 0xA0 }, 2));
		assertArrayEquals(data, EncodingHelper.decode(EncodingHelper.encode(data, 2), 2));

		// failures are reported, not returned as an empty result
		try {
			// 5 bytes are not a whole 8-byte DES block, so decryption throws
			// IllegalArgumentException.
			des.decrypt(new byte[5], "short key".getBytes());
			fail("not a whole block");
		} catch (IllegalArgumentException expected) {
		}
		try {
			XMac.getXMac("HMAC-SHA1").getMac(abc, new byte[0]);
			fail("empty key");
		} catch (IllegalArgumentException expected) {
		}
		// id() of an Id no element carries selects nothing
		Node none = XPathTransform.evalXPointer(parse("<doc Id=\"a\"/>").getDocumentElement(), "#xpointer(id('b'))");
		assertNull(none.getFirstChild());
	}
}
