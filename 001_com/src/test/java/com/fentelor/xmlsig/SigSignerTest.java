/*
 * Signs a small prefixed document with a fixed RSA key in enveloping and enveloped forms, then
 * reparses the published output and verifies it. The verified helper also checks that a one-word
 * change makes verification fail. Other tests check the certificate and chain the Verifier
 * reports, refusal of XPaths that select nothing or the wrong node, rebuilding SignedInfo from a
 * parsed Signature, and the printed version string.
 */
package com.fentelor.xmlsig;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.fentelor.digsig.ops.Xw3cCanonicalizer;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.xmlsig.elements.Signature;
import com.fentelor.xpath.XPath;

public class SigSignerTest {

	// a 512-bit RSA key with its certificate (CN=EE), issued by CN=CA
	static final String KEY = "MIIBVMJZALCPRujtvquX5d9HFHURGXRKFN0vrzF5DrAQWyHMjaeQCI8HfD1GZs6gB8Gzsx8+f7tBpkTtjsGrFaEpiWV86no4sIc/"
		+ "DQKOiRx8juWB5yzttoxV2NYeuiN2YvM0CrREBJLZWlDn0SUoT5V+HgNnzvzAhssya6uRlP0vCpdelnYffm6w06QaDcOdZS4GsvoQ"
		+ "DoCI0lgA7m4FwioG4lUhlINlJzSrHoMF/DtMKqZvIuh1HIaJgGjwWcAcnikJTfGePsY4iQZUGu7IPXDyBCFjQ7pZOkLsqTkiA2QU"
		+ "EJJOvK8AiYwpCyzOuudCrUHrEXepXSjKF6YcVp+x/uKOGvJoNLgq2c8KCX4gJbMPNmuZXDUMgHL5/DIIyOl6Em0MoMxFXzQJfe3Q"
		+ "kBFUNouppFlY0FMpUUFzcPPcfjEyBgYIqx6ZYYrIxw9SkO9LDfFel79CA0Ai";
	static final String EE = "MIIBVzCCAQGgAwIBAgIJAJ6y9+AVPiHrMA0GCSqGSIb3DQEBCwUAMA0xCzAJBgNVBAMTAkNBMCAXDTI2MTIxNzEyNTY0MFoYDzIx"
		+ "MjYxMTIzMTI1NjQwWjANMQswCQYDVQQDEwJFRTBcMA0GCSqGSIb3DQEBAQUAA0sAMEgCQQCq+ZIpL098/Q82fvMD0axy7X57bBK5"
		+ "ouWzFO8hxFqZM/rvKPxxVz8NAo6IfH2xo9LXBprGtonQtjByQbs29LkDAgMBAAGjQjBAMB0GA1UdDgQWBBSlUzZp/MUKt2vvp+EW"
		+ "myTOcR7c+zAfBgNVHSMEGDAWgBTLFU/81QUMSmlGcopvKMjrwihc0zANBgkqhkiG9w0BAQsFAANBAHncsFuonH0kpILPldRwq/7P"
		+ "GYEvVtDYqcIstecyu914C9kV/zmYurk2MHOkcGBPnwQgtXrb2zM9q+Su87CR4zY=";
	static final String CA = "MIIBRjCB8aADAgECAgkAqD43pd5MXCMwDQYJKoZIhvcNAQELBQAwDTELMAkGA1UEAxMCQ0EwIBcNMjYxMjE3MTI1NjM1WhgPMjEy"
		+ "NjExMjMxMjU2MzVaMA0xCzAJBgNVBAMTAkNBMFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAL0gdbWQrkXN8eefotrZsF9EDSlOa+aV"
		+ "acbUM0goCzdSz5zIxUdZAeSAU5Byy8dR1UfmHrz94Fn5yLvYCx54S/kCAwEAAaMyMDAwHQYDVR0OBBYEFMsVT/zVBQxKaUZyim8o"
		+ "yOvCKFzTMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADQQBKrwHdMNpcoVMHDPR4j7DxsvqTgOd6MjH2g5n3+eD6SOwL"
		+ "Ba8XXeOawLa3M7brYYaLywqyO6sgiOIKij0JiLpc";

	/**
	 * The root has two children and no whitespace between them, which the child-index check in
	 * envelopedBefore relies on.
	 */
	static final String DOC = "<p:doc xmlns:p=\"urn:p\"><p:a Id=\"x\">hello</p:a><p:b>world</p:b></p:doc>";
	/**
	 * NS holds prefix and URI pairs, so NS[3] is the dsig namespace URI used with
	 * getElementsByTagNameNS.
	 */
	static final String[] NS = { "p", "urn:p", "dsig", "http://www.w3.org/2000/09/xmldsig#" };

	static Document parse(String s) throws Exception {
		return ResourceFactory.getXMLResource().parseXML(new ByteArrayInputStream(s.getBytes("UTF-8")), false);
	}

	static String publish(Node n) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ResourceFactory.getXMLResource().publish(n, bo, 1);
		return bo.toString("UTF-8");
	}

	static PrivateKey key() throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY)));
	}

	static X509Certificate cert(String b64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
	}

	// signs, then checks the signed form verifies and that one changed character does not
	static Verifier verified(Document signed, String location, String from, String to) throws Exception {
		// Verification runs on a reparsed copy of the published text, so the serialized form is
		// what gets tested. replace changes every occurrence of from, for example "world" becomes
		// "worle" wherever it appears.
		String out = publish(signed);
		// The tampered copy is checked first and must not verify, and the untouched copy must then
		// verify.
		assertFalse(new Verifier(parse(out.replace(from, to)), new XPath(location, NS)).verify());
		Verifier v = new Verifier(parse(out), new XPath(location, NS));
		assertTrue(v.verify());
		return v;
	}

	// enveloping signature over the whole document, public key in KeyInfo
	@Test
	public void envelopingWithPublicKey() throws Exception {
		PublicKey pub = cert(EE).getPublicKey();
		// sign() with no location makes the Signature the document element, so the location is
		// /dsig:Signature.
		Verifier v = verified(new Signer(parse(DOC), key(), pub).sign(), "/dsig:Signature", "world", "worle");
		assertTrue(v.verify(pub));
		assertEquals(pub, v.getVerifyingKey());
		// Only a public key was given to the Signer, so the Verifier has no certificate to report.
		assertNull(v.getCertificate());
		// The CA's public key does not match the signing key, so verification has to fail.
		assertFalse(v.verify(cert(CA).getPublicKey()));
	}

	// enveloping signature over a prefixed element found by a reference XPath
	@Test
	public void envelopingReferenceKeepsNamespaces() throws Exception {
		Signer s = new Signer(parse(DOC), key(), cert(EE));
		// The reference selects the prefixed p:a element, and a change inside it must break
		// verification.
		s.addReference(new XPath("/p:doc/p:a", NS));
		verified(s.sign(), "/dsig:Signature", "hello", "hellp");
	}

	// enveloped signature inside the selected node, reference by XPath, certificate chain
	@Test
	public void envelopedWithChain() throws Exception {
		// The chain is passed leaf first, and getCertificate is expected to return that CN=EE
		// leaf.
		Signer s = new Signer(parse(DOC), key(), new X509Certificate[] { cert(EE), cert(CA) });
		s.addReference(new XPath("/p:doc/p:a", NS));
		// The Signature sits inside p:b but covers p:a through the reference, so a change to
		// "hello" must still be caught.
		Verifier v = verified(s.sign(new XPath("/p:doc/p:b", NS)), "/p:doc/p:b/dsig:Signature", "hello", "hellp");
		assertEquals("CN=EE", v.getCertificate().getSubjectX500Principal().getName());
		assertEquals(2, v.getCertificateChain().length);
	}

	// enveloped signature placed before the selected node, over the whole document
	@Test
	public void envelopedBefore() throws Exception {
		// The true flag inserts the Signature before p:b instead of inside it, so it becomes child
		// 1 of p:doc, after p:a at index 0.
		Document signed = new Signer(parse(DOC), key(), cert(EE)).sign(new XPath("/p:doc/p:b", NS), true);
		assertEquals("Signature", signed.getDocumentElement().getChildNodes().item(1).getLocalName());
		verified(signed, "/p:doc/dsig:Signature", "world", "worle");
	}

	// references and locations that select nothing or the wrong node are refused
	@Test
	public void badXPaths() throws Exception {
		// These are a path that matches nothing, one using here(), and a relative path that starts
		// by going up.
		String[] bad = { "/p:doc/p:none", "here()", "../p:a" };
		for (int i = 0; i < bad.length; i++) {
			// A fresh Signer for each path keeps an earlier bad reference out of the next attempt,
			// and the failure must surface at sign(), not at addReference.
			Signer s = new Signer(parse(DOC), key());
			s.addReference(new XPath(bad[i], NS));
			try {
				s.sign();
				fail(bad[i]);
			} catch (com.fentelor.xpath.XPathException expected) {
			} catch (java.util.NoSuchElementException expected) {
			}
		}
		try {
			// A location that selects nothing leaves no node to place the Signature into.
			new Signer(parse(DOC), key()).sign(new XPath("/p:doc/p:none", NS));
			fail("nothing to sign into");
		} catch (com.fentelor.xpath.XPathException expected) {
		} catch (java.util.NoSuchElementException expected) {
		}
		try {
			// The Verifier constructor itself has to throw when the location selects an element
			// that is not a Signature.
			new Verifier(parse(DOC), new XPath("/p:doc/p:a", NS));
			fail("not a Signature");
		} catch (com.fentelor.xpath.XPathException expected) {
		}
	}

	// a Signature read back from a signed document rebuilds the SignedInfo it was read from
	@Test
	public void parsedSignatureRebuildsSignedInfo() throws Exception {
		// The first document is enveloping and the second is enveloped inside p:b, so SignedInfo
		// is rebuilt in both placements.
		Document[] signed = { new Signer(parse(DOC), key()).sign(), new Signer(parse(DOC), key()).sign(new XPath("/p:doc/p:b", NS)) };
		for (int i = 0; i < signed.length; i++) {
			Document d = parse(publish(signed[i]));
			Node sig = d.getElementsByTagNameNS(NS[3], "Signature").item(0);
			// The canonical SignedInfo read straight from the reparsed document must equal, byte
			// for byte, the one rebuilt from the parsed Signature object.
			assertEquals(new String(new Xw3cCanonicalizer().getCanonicalForm(d.getElementsByTagNameNS(NS[3], "SignedInfo").item(0)), "UTF-8"),
				new String(Signature.fromDOM(sig).getSignedInfo().getCanonicalForm(sig), "UTF-8"));
		}
	}

	// the version string
	@Test
	public void versionMain() throws Exception {
		java.io.PrintStream out = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// System.out is replaced to capture what main prints, and the finally block puts it back
		// even if main throws.
		System.setOut(new java.io.PrintStream(bo, true, "UTF-8"));
		try {
			Version.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// trim removes the line ending that main prints.
		assertEquals("xmlsig 1.0.1", bo.toString("UTF-8").trim());
	}
}
