/*
 * Starts a local SigningBox that holds one RSA private key and signs a small document through a
 * HardwarePrivateKey, which reaches the box by URL. The signature made by the box is then checked
 * with the public half of the same generated pair. Each test gets a fresh key, box and document,
 * and the box is stopped after each test.
 */
package com.fentelor.xmlsig;

import static org.junit.Assert.assertTrue;

import com.fentelor.resource.ResourceFactory;
import com.fentelor.xpath.XPath;

import java.io.StringReader;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import signingbox.SigningBox;

public class HwSignerTest {

    private KeyPair kp;
    private SigningBox box;
    private Document doc;

    @Before
    public void startBox() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        kp = g.generateKeyPair();
        box = new SigningBox(0).start();
        // key(1) later addresses /box=1/key=1, which uses the same numbers passed here.
        box.addKey(1, 1, "key1", kp.getPrivate());
        doc = ResourceFactory.getXMLResource().parseXML(new StringReader("<a><b>text</b></a>"));
    }

    @After
    public void stopBox() throws Exception {
        // Stops the box started in startBox so that it does not outlive the test.
        box.stop();
    }

    private HardwarePrivateKey key(int keyIndex) throws Exception {
        // The URL is built from the port the running box reports, so it is only valid after start.
        return new HardwarePrivateKey(new URL("http://127.0.0.1:" + box.getPort() + "/box=1/key=" + keyIndex));
    }

    /** Hardware keys: the box signs, and the result verifies with its public key. */
    @Test
    public void signsThroughTheBoxAndVerifies() throws Exception {
        // The public key is passed with the hardware key, and sign(/a) places the Signature under
        // a, which is why the Verifier looks at /a/dsig:Signature.
        Document signed = new Signer(doc, key(1), kp.getPublic()).sign(new XPath("/a"));
        Verifier v = new Verifier(signed, new XPath("/a/dsig:Signature",
                new String[] {"dsig", "http://www.w3.org/2000/09/xmldsig#"}));
        assertTrue(v.verify(kp.getPublic()));
    }
}
