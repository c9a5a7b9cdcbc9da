/*
 * Runs the xmlsig datalet nodes end to end with a real RSA key pair. Before any test, keytool
 * creates a keystore in a temporary directory, user.home is pointed there, and the output of
 * KeyPair.main is split into the private and public KeyInfo documents that all tests share.
 * Documents reach a node through run, which puts them in a DataletContext from index 1. The tests
 * cover signing then verifying and the effect of tampering, option documents for reference and
 * location, a missing verification key, KeyInfo expansion, NodeUtils.publish, and PKCS7-to-KeyInfo
 * conversion. The original user.home is restored after all tests.
 */
package com.fentelor.xmlsig.node;

import static org.junit.Assert.*;

import com.prinenex.datalet.DataletContext;
import com.prinenex.datalet.DataletParameter;
import com.prinenex.datalet.JavaNode;
import com.prinenex.resource.ResourceFactory;
import com.prinenex.xmlengine.CannotProcessException;
import com.fentelor.digsig.node.DigSigPKCS7ToKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The xmlsig nodes, with a key pair from a keytool keystore in a temp home. */
public class NodesXmlSigTest {

    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * This static state is filled once by the BeforeClass method and only read by the tests: the
     * keystore file, the original user.home, the printed KeyPair output, the base64 certificate,
     * and the two parsed KeyInfo documents.
     */
    static File ks;
    static String home, printed, cert;
    static Document priv, pub;

    @BeforeClass
    public static void keystore() throws Exception {
        File dir = Files.createTempDirectory("nodes").toFile();
        ks = new File(dir, "test.keystore");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        // keytool is taken from the running JDK, its output is discarded, and an exit code other
        // than 0 fails the whole class before any test runs.
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keystore", ks.getPath(), "-storetype", "jks",
            "-storepass", "storepass", "-keypass", "storepass", "-alias", "rely4", "-keyalg", "RSA",
            "-keysize", "1024", "-dname", "CN=rely4", "-validity", "2").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        java.security.KeyStore store = java.security.KeyStore.getInstance("jks");
        store.load(new java.io.FileInputStream(ks), "storepass".toCharArray());
        // The stored certificate is read back so tests can look for its base64 text in the printed
        // output and pass it to the nodes as input.
        cert = Base64.getEncoder().encodeToString(store.getCertificate("rely4").getEncoded());
        // KeyPair reads ~/test.keystore
        home = System.getProperty("user.home");
        // user.home is a JVM-wide property, so it stays pointed at the temporary directory until
        // restoreHome runs.
        System.setProperty("user.home", dir.getPath());
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            KeyPair.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        printed = buf.toString("UTF-8");
        // Splitting on XML declarations leaves text before the first declaration at index 0, so
        // the private KeyInfo is at index 1 and the public one at index 2.
        String[] docs = printed.split("<\\?xml[^>]*>");
        priv = parse(docs[1]);
        pub = parse(docs[2]);
    }

    @AfterClass
    public static void restoreHome() {
        System.setProperty("user.home", home);
        ks.delete();
        // The directory can only be deleted once the keystore inside it is gone, which is why the
        // file is deleted first.
        ks.getParentFile().delete();
    }

    static Document parse(String xml) throws Exception {
        // trim removes the whitespace that splitting leaves around each document, because text
        // before the root element would stop the parse.
        return ResourceFactory.getXMLResource().parseXML(new ByteArrayInputStream(xml.trim().getBytes("UTF-8")));
    }

    static Document run(JavaNode node, Document... in) throws Exception {
        // Index 0 is left null and the given documents start at index 1, for example run(node, a,
        // b) passes [null, a, b] with an empty parameter map.
        Document[] inputs = new Document[in.length + 1];
        System.arraycopy(in, 0, inputs, 1, in.length);
        return node.produceDocument(new DataletContext(inputs, new HashMap<String, DataletParameter>()));
    }

    static Document keys() throws Exception {
        // The template has no whitespace, so getFirstChild and getLastChild return PrivateKey and
        // PublicKey, and importNode is needed because the KeyInfo elements belong to other
        // documents.
        Document keys = parse("<Keys><PrivateKey/><PublicKey/></Keys>");
        keys.getDocumentElement().getFirstChild().appendChild(keys.importNode(priv.getDocumentElement(), true));
        keys.getDocumentElement().getLastChild().appendChild(keys.importNode(pub.getDocumentElement(), true));
        return keys;
    }

    static void assertFails(Document... in) throws Exception {
        try {
            run(new VerifierNode(), in);
            fail("verified");
        } catch (CannotProcessException e) {
            // A failed verification has to surface as a CannotProcessException whose message is
            // exactly "Verification Failed".
            assertEquals("Verification Failed", e.getMessage());
        }
    }

    @Test
    public void keyPairPrintsPrivateAndCertificateKeyInfo() {
        assertTrue(printed.contains("Private Key"));
        assertTrue(printed.contains("Public Key"));
        // The printed output has to contain the certificate's base64 text; its first 40 characters
        // are enough to show it is there.
        assertTrue(printed.contains(cert.substring(0, 40)));
    }

    @Test
    public void signerNodeDefaultLocationThenVerifierNode() throws Exception {
        // With no options document, the Signature is appended as the last child of the root and
        // carries one X509Certificate.
        Document signed = run(new SignerNode(), parse("<doc><a>hi</a><b/></doc>"), keys());
        Element sig = (Element) signed.getDocumentElement().getLastChild();
        assertEquals("Signature", sig.getLocalName());
        assertTrue(sig.getElementsByTagNameNS(DS, "X509Certificate").getLength() == 1);
        // On success the VerifierNode returns the very document it was given.
        assertSame(signed, run(new VerifierNode(), signed));
        signed.getElementsByTagName("a").item(0).setTextContent("changed");
        assertFails(signed);
    }

    @Test
    public void signerNodeOptionsLocationAndReference() throws Exception {
        // Reference limits the signature to /doc/a, and Location puts the Signature inside b, so
        // it is b's first child.
        Document signed = run(new SignerNode(), parse("<doc><a>hi</a><b/><c>free</c></doc>"), priv,
            parse("<Options><Reference>/doc/a</Reference><Location>/doc/b</Location></Options>"));
        assertEquals("Signature", signed.getElementsByTagName("b").item(0).getFirstChild().getLocalName());
        // local-name() is used because this location has no prefix mapping for the dsig namespace.
        Document loc = parse("<L><Location>/doc/b/*[local-name()='Signature']</Location></L>");
        // c is outside the reference, so changing it must not affect verification, while the later
        // change to a must.
        signed.getElementsByTagName("c").item(0).setTextContent("not signed");
        assertSame(signed, run(new VerifierNode(), signed, pub, loc));
        signed.getElementsByTagName("a").item(0).setTextContent("changed");
        assertFails(signed, pub, loc);
    }

    @Test
    public void verifierNodeWithNoKeyAnywhere() throws Exception {
        // Signing with only the private KeyInfo gives the verifier no key of its own, so it fails
        // until pub is passed in.
        Document signed = run(new SignerNode(), parse("<doc><a>hi</a></doc>"), priv);
        try {
            run(new VerifierNode(), signed);
            fail("verified");
        } catch (CannotProcessException e) {
            assertEquals("No verification key set", e.getCause().getMessage());
        }
        assertSame(signed, run(new VerifierNode(), signed, pub));
    }

    @Test
    public void expandKeyInfoFromCertificates() throws Exception {
        // The certificate is given as bare base64 text, and ExpandKeyInfo must produce an RSA key
        // value and the subject name from it.
        Document out = run(new ExpandKeyInfo(), parse("<certs>" + cert + "</certs>"));
        assertEquals(1, out.getElementsByTagNameNS(ExpandKeyInfo.XMLSEC_NAMESPACE_URI, "RSAPublicKeyValue").getLength());
        assertEquals("CN=rely4", out.getElementsByTagNameNS(DS, "X509SubjectName").item(0).getTextContent());
        // X509SKI is the certificate's 20-byte subject key identifier, the end of its extension value
        byte[] ext = ((java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)))).getExtensionValue("2.5.29.14");
        assertArrayEquals(java.util.Arrays.copyOfRange(ext, ext.length - 20, ext.length),
            Base64.getMimeDecoder().decode(out.getElementsByTagNameNS(DS, "X509SKI").item(0).getTextContent()));
        // Given the public KeyInfo document instead of a certificate, the node must keep the
        // KeyName and produce one KeyValue.
        out = run(new ExpandKeyInfo(), pub);
        assertEquals("Public Key", out.getElementsByTagNameNS(DS, "KeyName").item(0).getTextContent());
        assertEquals(1, out.getElementsByTagNameNS(DS, "KeyValue").getLength());
        assertEquals(1, out.getElementsByTagNameNS(ExpandKeyInfo.XMLSEC_NAMESPACE_URI, "RSAPublicKeyValue").getLength());
    }

    @Test
    public void publishWritesToTheGivenStream() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        NodeUtils.publish("pub", pub.getDocumentElement(), buf);
        NodeUtils.publish("none", null, buf);
        String s = buf.toString("UTF-8");
        // Each publish call writes its label followed by a colon, and a null node prints as "none:
        // null", which is why that line ends the buffer.
        assertTrue(s, s.startsWith("pub:") && s.contains("Public Key") && s.trim().endsWith("none: null"));
    }

    @Test
    public void pkcs7ToKeyInfoOnCertificate() throws Exception {
        HashMap<String, DataletParameter> p = new HashMap<String, DataletParameter>();
        p.put("KeyName", new DataletParameter("rely4"));
        Document out = new DigSigPKCS7ToKeyInfo().produceDocument(new DataletContext(
            new Document[] {null, parse("<base64>" + cert + "</base64>")}, p));
        assertEquals("rely4", out.getElementsByTagNameNS(DS, "KeyName").item(0).getTextContent());
        assertEquals(1, out.getElementsByTagNameNS(DS, "X509Certificate").getLength());
    }
}
