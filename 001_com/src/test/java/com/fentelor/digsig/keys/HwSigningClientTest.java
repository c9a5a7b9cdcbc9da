/*
 * Drives SigningClient against a SigningBox started afresh for each test on a free port. The box
 * holds two entries for the same private key: box 1 key 1, and box 3 key 0x8001, whose index is
 * above the signed 16-bit range. The client tests capture standard output through run and compare
 * it with results computed locally from the key pair. The XKeyInfo tests parse KeyInfo XML and
 * sign through the key they describe, and then check the signature with the public key.
 */
package com.fentelor.digsig.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.fentelor.resource.ResourceFactory;

import signingbox.SigningBox;

public class HwSigningClientTest {

    private static KeyPair kp;
    private SigningBox box;
    private String port;

    @BeforeClass
    public static void genKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // One pair is generated for the class because key generation is slow; each box's entries
        // only read the private key.
        g.initialize(1024);
        kp = g.generateKeyPair();
    }

    @Before
    public void startBox() throws Exception {
        // Port 0 gives a free port, and getPort reports it for the client arguments.
        box = new SigningBox(0);
        box.addKey(1, 1, "key1", kp.getPrivate());
        // 0x8001 is 32769, which would turn negative if read as a signed 16-bit value.
        box.addKey(3, 0x8001, "big", kp.getPrivate());
        box.start();
        // The port is kept as a string because it is passed to main as an argument.
        port = "" + box.getPort();
    }

    @After
    public void stopBox() throws IOException {
        box.stop();
    }

    private static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            SigningClient.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    /** Encrypt prints the box's private-key result over the bytes 1..32. */
    @Test
    public void encryptPrintsTheResultOfTheBoxKey() throws Exception {
        // The arguments are the function, host, port, box index and key index.
        String out = run("encrypt", "127.0.0.1", port, "1", "1");
        byte[] data = new byte[32];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 1);
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // PKCS#1 encryption with a private key uses fixed padding bytes, so it gives the same
        // output each time and the expected value can be computed locally.
        rsa.init(Cipher.ENCRYPT_MODE, kp.getPrivate());
        // The sign argument 1 keeps a leading 1 bit from making the number negative; the hex text
        // has no leading zeros.
        String expected = new BigInteger(1, rsa.doFinal(data)).toString(16);
        assertTrue(out, out.contains("encrypted: " + expected + System.lineSeparator() + "done."));
    }

    /** A key index above 0x7FFF comes back whole, and the box index is not spoiled by it. */
    @Test
    public void getPrintsBoxAndKeyIndexes() throws Exception {
        String out = run("get", "127.0.0.1", port, "626967"); // "big"
        // 32769 is 0x8001, read back in full instead of as a negative number.
        assertTrue(out, out.contains("Box index: 3 Key index: 32769"));
        try (Socket s = new Socket("127.0.0.1", box.getPort())) {
            // The result packs the box index into the high 16 bits and the key index into the low
            // 16 bits; box 1 and key 1 give 65537.
            assertEquals((1 << 16) | 1, SigningClient.getIndexesByName(s, "key1".getBytes()));
        }
    }

    @Test
    public void unknownKeyOrNamePrintsTheBoxError() {
        // Box 1 has no key 2, so the box returns an error code and the client still prints done.
        String out = run("encrypt", "127.0.0.1", port, "1", "2");
        assertTrue(out, out.contains("Got error code 1 from server"));
        assertTrue(out, out.contains("done."));
        out = run("get", "127.0.0.1", port, "6e6f6e65"); // "none"
        assertTrue(out, out.contains("Got error code from signing server 1"));
    }

    /** A KeyInfo naming the box key by URL signs through the box (SHA-1 DigestInfo, RSA). */
    @Test
    public void hardwareKeyInfoSignsThroughTheBox() throws Exception {
        // The spaces around the URL text test that the key reference is read despite surrounding
        // whitespace; box 3 and key 32769 point at the second entry.
        Element ki = ResourceFactory.getXMLResource().parseXML(new java.io.StringReader(
                "<KeyInfo><SigningHardware><HardwareSigningKey> http://127.0.0.1:" + port
                + "/box=3/key=32769 </HardwareSigningKey></SigningHardware></KeyInfo>")).getDocumentElement();
        byte[] data = "to be signed".getBytes();
        byte[] sig = new XKeyInfo(ki).getKeyValue().signData(data);
        // Verifying with the public key of the pair that the box holds shows the signature was
        // made by that key.
        Signature v = Signature.getInstance("SHA1withRSA");
        v.initVerify(kp.getPublic());
        v.update(data);
        assertTrue(v.verify(sig));
    }

    /** A KeyInfo rebuilt after a setter keeps its hardware key; a key made from a URL writes it. */
    @Test
    public void rebuiltKeyInfoKeepsTheHardwareKey() throws Exception {
        String url = "http://127.0.0.1:" + port + "/box=1/key=1";
        XKeyInfo parsed = new XKeyInfo(ResourceFactory.getXMLResource().parseXML(new java.io.StringReader(
                "<KeyInfo><SigningHardware><HardwareSigningKey>" + url
                + "</HardwareSigningKey></SigningHardware></KeyInfo>")).getDocumentElement());
        // The setter makes getElement rebuild the KeyInfo, which must still carry the hardware key
        // reference.
        parsed.setKeyName("box key");
        byte[] data = "to be signed".getBytes();
        byte[] sig = new XKeyInfo(parsed.getElement()).getKeyValue().signData(data);
        Signature v = Signature.getInstance("SHA1withRSA");
        v.initVerify(kp.getPublic());
        v.update(data);
        assertTrue(v.verify(sig));
        // A hardware key value built from a URL writes that URL as its element text.
        assertEquals(url, new XHWKeyValue(new java.net.URL(url)).getElement().getTextContent());
    }

    /** A KeyInfo rebuilt after a setter keeps its HMAC key and shows a retrieval method set later. */
    @Test
    public void rebuiltKeyInfoKeepsHmacKeyAndRetrievalMethod() throws Exception {
        Document doc = ResourceFactory.getXMLResource().parseXML(new java.io.StringReader(
                "<KeyInfo><KeyValue><HMACKeyValue>c2VjcmV0</HMACKeyValue></KeyValue></KeyInfo>"));
        XKeyInfo ki = new XKeyInfo(doc.getDocumentElement());
        // The MAC is taken before the setter, so the later comparison shows the rebuilt element
        // keeps the same key.
        byte[] mac = ki.getKeyValue().signData("data".getBytes());
        ki.setKeyName("mac key");
        Element rebuilt = ki.getElement();
        assertArrayEquals(mac, new XKeyInfo(rebuilt).getKeyValue().signData("data".getBytes()));
        ki.setRetrievalMethod(new XRetrievalMethod(doc, "http://example.com/key", "X509Data"));
        // Exactly one RetrievalMethod element appears, matched in any namespace.
        assertEquals(1, ki.getElement().getElementsByTagNameNS("*", "RetrievalMethod").getLength());
    }

    /** A non-default encoding is written and read back; setEncoding keeps a parsed key. */
    @Test
    public void rsaKeyValueKeepsItsEncoding() throws Exception {
        Document doc = ResourceFactory.getXMLResource().createDocument();
        XRSAKeyValue built = new XRSAKeyValue(doc, (RSAKey) kp.getPublic());
        // Encoding 2 is written into the element and must survive the re-parse on the next line.
        built.setEncoding(2);
        XRSAKeyValue parsed = new XRSAKeyValue(built.getElement());
        assertEquals(kp.getPublic(), parsed.getAsRSAPublicKey());
        // Changing the encoding of a parsed value must keep the key that was parsed.
        parsed.setEncoding(1);
        assertEquals(kp.getPublic(), parsed.getAsPublicKey());
    }
}
