/*
 * Each digital-signature node is run through produceDocument with a DataletContext that is built
 * the same way every time: the documents go into input slots 1 and up, and the parameters are
 * parsed from name=value strings. One RSA key pair is made once for the class and supplies the
 * private and public KeyInfo documents used for signing and verifying; the public half of a second
 * pair serves as the wrong key. Signed output is passed back into DigSigVerifier, whose result
 * root holds "true" or "false", and tamper then shows that the verdict flips. Further tests cover
 * canonical form, base64 encoding and comparison, HMAC-SHA1, triple DES, XPath extraction and X509
 * key info.
 */
package com.fentelor.digsig.node;

import static org.junit.Assert.*;

import com.prinenex.datalet.DataletContext;
import com.prinenex.datalet.DataletParameter;
import com.prinenex.datalet.JavaNode;
import com.prinenex.resource.ResourceFactory;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.keys.X509Data;
import com.fentelor.xmlsig.tools.KeyConverter;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The digsig nodes, run through the engine's context as the engine would. */
public class NodesDigSigTest {

    /**
     * Namespace used to look up Signature, Reference, KeyInfo, KeyValue and X509SKI elements by
     * local name.
     */
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * Set once by keys before any test runs and then shared by every test: priv and pub as the
     * signing and verifying KeyInfo documents, other as a public key that no signature here was
     * made with.
     */
    static Document priv, pub, other;

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        priv = KeyConverter.privateKeyToKeyInfo(kp.getPrivate());
        pub = KeyConverter.publicKeyToKeyInfo(kp.getPublic());
        // other comes from a second, independent key pair, so a signature made with priv must fail
        // to verify under it.
        other = KeyConverter.publicKeyToKeyInfo(g.generateKeyPair().getPublic());
    }

    static Document parse(String xml) throws Exception {
        return ResourceFactory.getXMLResource().parseXML(new StringReader(xml));
    }

    /** Runs a node on inputs 1.. and name=value parameters. */
    static Document run(JavaNode node, Document[] in, String... params) throws Exception {
        // Slot 0 stays null and the caller's documents shift up by one, so {priv, pub, doc} lands
        // in inputs[1], inputs[2] and inputs[3].
        Document[] inputs = new Document[in.length + 1];
        System.arraycopy(in, 0, inputs, 1, in.length);
        // Each parameter is split at its first '=', so "SpecifyKey=<k index='3'>true</k>" gives
        // the name SpecifyKey and keeps the later '=' inside the value. A string with no '=' makes
        // indexOf return -1, and substring then throws.
        Map<String, DataletParameter> p = new HashMap<String, DataletParameter>();
        for (String s : params)
            p.put(s.substring(0, s.indexOf('=')), new DataletParameter(s.substring(s.indexOf('=') + 1)));
        return node.produceDocument(new DataletContext(inputs, p));
    }

    /**
     * The verifier and compare nodes report their verdict as this root text, "true" or "false".
     */
    static String text(Document d) {
        return d.getDocumentElement().getTextContent();
    }

    /**
     * Wraps the UTF-8 bytes of data, base64-encoded by EncodingHelper mode 1, in a base64 root,
     * which is the form the crypto nodes read as input.
     */
    static Document b64(String data) throws Exception {
        return parse("<base64>" + EncodingHelper.encode(data.getBytes("UTF-8"), 1) + "</base64>");
    }

    /**
     * A new verifier with no parameters, so the key comes from the signature itself or, if given,
     * from input 2 (see verifierKeyFromSpecifyKeyOrInputTwo).
     */
    static String verify(Document... in) throws Exception {
        return text(run(new DigSigVerifier(), in));
    }

    /**
     * Changes the first a element in place and returns the same document, so the caller's signed
     * document stays altered; every test calls this last.
     */
    static Document tamper(Document d) throws Exception {
        Element a = (Element) d.getElementsByTagName("a").item(0);
        a.setTextContent("changed");
        return d;
    }

    @Test
    public void envelopingSignatureVerifiesAndFailsAfterChange() throws Exception {
        // Inputs: the private KeyInfo, the public KeyInfo to embed, and the content; with no
        // template the output root is the Signature itself.
        Document signed = run(new DigSigSigner(), new Document[] {priv, pub, parse("<doc><a>hi</a></doc>")});
        assertEquals("Signature", signed.getDocumentElement().getLocalName());
        assertEquals("true", verify(signed));
        assertEquals("false", verify(tamper(signed)));
    }

    @Test
    public void envelopedTemplateKeepsOwnIdAndTemplateKey() throws Exception {
        // A template whose root carries its own Id and whose SignedInfo and KeyInfo are empty; the
        // signer must fill these rather than add a second Signature.
        Document doc = parse("<doc Id='mine'><a>hi</a><ds:Signature xmlns:ds='" + DS
            + "'><ds:SignedInfo/><ds:SignatureValue/><ds:KeyInfo/></ds:Signature></doc>");
        // The template's KeyInfo receives a copy of pub's KeyValue; pub is left unchanged because
        // importNode copies the node.
        doc.getElementsByTagNameNS(DS, "KeyInfo").item(0).appendChild(
            doc.importNode(pub.getElementsByTagNameNS(DS, "KeyValue").item(0), true));
        // Input 2 is a placeholder without a key, so the only public key that verify can find is
        // the one already in the template.
        Document signed = run(new DigSigSigner(), new Document[] {priv, parse("<none/>"), doc});
        assertEquals("mine", signed.getDocumentElement().getAttribute("Id"));
        // The Reference points at the root's existing Id "mine" instead of a newly made one.
        assertEquals("#mine", ((Element) signed.getElementsByTagNameNS(DS, "Reference").item(0)).getAttribute("URI"));
        assertEquals(1, signed.getElementsByTagNameNS(DS, "Signature").getLength());
        assertEquals(1, signed.getElementsByTagNameNS(DS, "KeyInfo").getLength());
        assertEquals("true", verify(signed));
        assertEquals("false", verify(tamper(signed)));
    }

    @Test
    public void templateWithOwnReferenceSigns() throws Exception {
        // The template already holds a Reference with URI='' (the whole document), an
        // enveloped-signature transform and a SHA-1 DigestMethod, and the signer is expected to
        // keep them.
        Document doc = parse("<doc xmlns:ds='" + DS + "'><a>hi</a><ds:Signature><ds:SignedInfo><ds:Reference URI=''><ds:Transforms>"
            + "<ds:Transform Algorithm='" + DS + "enveloped-signature'/></ds:Transforms><ds:DigestMethod Algorithm='" + DS
            + "sha1'/><ds:DigestValue/></ds:Reference></ds:SignedInfo><ds:SignatureValue/></ds:Signature></doc>");
        Document signed = run(new DigSigSigner(), new Document[] {priv, pub, doc});
        assertEquals("", ((Element) signed.getElementsByTagNameNS(DS, "Reference").item(0)).getAttribute("URI"));
        assertEquals("true", verify(signed));
        assertEquals("false", verify(tamper(signed)));
    }

    @Test
    public void verifierKeyFromSpecifyKeyOrInputTwo() throws Exception {
        Document signed = run(new DigSigSigner(), new Document[] {priv, pub, parse("<doc><a>hi</a></doc>")});
        DigSigVerifier v = new DigSigVerifier();
        // SpecifyKey with text true takes the key from the input its index names: here input 3 is
        // other, so the verdict is false, while in the next line input 3 is pub, so it is true.
        assertEquals("false", text(run(v, new Document[] {signed, pub, other}, "SpecifyKey=<k index='3'>true</k>")));
        assertEquals("true", text(run(v, new Document[] {signed, other, pub}, "SpecifyKey=<k index='3'>true</k>")));
        // With text false the numbered input is not used as the key, so the key embedded in the
        // signature decides and the verdict is true even though input 2 is the wrong key.
        assertEquals("true", text(run(v, new Document[] {signed, other}, "SpecifyKey=<k index='2'>false</k>")));
        // With no parameter, input 2 is used as the key, so other makes verification fail; the
        // same verifier instance gave the results above, so one run does not carry over into the
        // next.
        assertEquals("false", verify(signed, other));
    }

    @Test
    public void canonicalizerGivesCanonicalForm() throws Exception {
        // The expected form sorts the attributes, drops the extra space, writes double quotes and
        // expands <e/> into a start and end tag; the bytes come back base64-wrapped, so getData
        // decodes them.
        Document out = run(new DigSigCanonicalizer(), new Document[] {parse("<d b='2'  a=\"1\"><e/></d>")});
        assertEquals("<d a=\"1\" b=\"2\"><e></e></d>", new String(Base64SchemaHandler.getData(out), "UTF-8"));
    }

    @Test
    public void base64EncodeThenCompare() throws Exception {
        // No input documents are needed: the value comes from the Value parameter, and "hello"
        // encodes to "aGVsbG8=".
        Document hello = run(new DigSigBase64Encode(), new Document[0], "Value=hello");
        assertEquals("aGVsbG8=", text(hello));
        // Both inputs are decoded before the bytes are compared; "hellO" differs from "hello" in a
        // single byte.
        assertEquals("true", text(run(new DigSigBase64Compare(), new Document[] {hello, b64("hello")})));
        assertEquals("false", text(run(new DigSigBase64Compare(), new Document[] {hello, b64("hellO")})));
    }

    @Test
    public void hmacSha1() throws Exception {
        // The expected MAC is computed with the JCE over the same key and data; the node takes the
        // data as input 1 and the key as input 2.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("key".getBytes(), "HmacSHA1"));
        Document out = run(new DigSigHMacSha1(), new Document[] {b64("data"), b64("key")});
        assertArrayEquals(mac.doFinal("data".getBytes()), Base64SchemaHandler.getData(out));
    }

    @Test
    public void tripleDesRoundTrip() throws Exception {
        // The key text is 24 ASCII bytes, the length of a triple-DES key.
        Document key = b64("0123456789abcdefghijklmn");
        Document enc = run(new DigSig3DES(), new Document[] {b64("secret text"), key});
        // The ciphertext must differ from the base64 of the plaintext; decrypting with the same
        // key must then restore the text.
        assertFalse(text(enc).equals(text(b64("secret text"))));
        Document dec = run(new DigSigUn3DES(), new Document[] {enc, key});
        assertEquals("secret text", new String(Base64SchemaHandler.getData(dec), "UTF-8"));
    }

    @Test
    public void rawExtractByXPathWithPrefixes() throws Exception {
        Document body = parse("<doc xmlns:q='urn:q'><q:c k='v'>c</q:c></doc>");
        // Input 2's root text is the XPath, and its prefix p is resolved through that input's own
        // xmlns:p declaration, so //p:c matches q:c because both prefixes map to urn:q.
        Document out = run(new RawExtract(), new Document[] {body, parse("<x xmlns:p='urn:q'>//p:c</x>")});
        assertEquals("v", out.getDocumentElement().getAttribute("k"));
        // An XPath that matches nothing gives a document whose root is error, not an exception.
        out = run(new RawExtract(), new Document[] {body, parse("<x xmlns:p='urn:q'>//p:none</x>")});
        assertEquals("error", out.getDocumentElement().getNodeName());
    }

    @Test
    public void nonBase64InputGivesErrorDocument() throws Exception {
        // Input 1 has no base64 root, so the node answers with an error document instead of
        // throwing.
        Document out = run(new DigSigHMacSha1(), new Document[] {parse("<text>data</text>"), b64("key")});
        assertEquals("error", out.getDocumentElement().getNodeName());
    }

    /** A 512-bit RSA certificate for CN=t whose SubjectKeyIdentifier is dt11zIoVrr0si3/IS+g3RBom7wY=. */
    static final String CERT = "MIIBMjCB3aADAgECAghG3IRaWBFj5jANBgkqhkiG9w0BAQsFADAMMQowCAYDVQQDEwF0MCAXDTI2MTIxNzE1MzEzMFoYDzIxMjYxMTIzMTUzMTMwWjAMMQowCAYDVQQDEwF0MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAKl4OxerTntOlXcAFhjBLyG9H/LzVXlZMHpKUqRR+e8"
        + "vAY7jxZDxlrfiWVJZiHPtA5vOO9keJXLMWJIc6TO6Q4sCAwEAAaMhMB8wHQYDVR0OBBYEFHbddcyKFa69LIt/yEvoN0QaJu8GMA0GCSqGSIb3DQEBCwUAA0EAPMJQ3jTZLpp+X0GfBC2JBDEn2fdT8XSRrmBg4QdSc1WgzAEZsxT5xJxEwklhILzcr1cPjhvu8Dy/7ph1ii8tHw==";

    @Test
    public void pkcs7ToKeyInfoWritesTheSubjectKeyIdentifier() throws Exception {
        // The certificate is passed as a base64 document, and the KeyName parameter names the
        // KeyInfo that is produced.
        Document out = run(new DigSigPKCS7ToKeyInfo(), new Document[] {parse("<base64>" + CERT + "</base64>")}, "KeyName=me");
        assertEquals("dt11zIoVrr0si3/IS+g3RBom7wY=", out.getElementsByTagNameNS(DS, "X509SKI").item(0).getTextContent());
    }

    @Test
    public void x509DataParsedWithoutCertificate() throws Exception {
        // X509Data is built over an element that holds only a subject name and no certificate.
        Element elem = parse("<X509Data xmlns='" + DS + "'><X509SubjectName>CN=t</X509SubjectName></X509Data>").getDocumentElement();
        X509Data data = new X509Data(elem);
        try {
            data.makeKeyInfo("n");
            fail("no certificate, no KeyInfo");
        } catch (CertificateException expected) {
        }
        // CERT is decoded with EncodingHelper mode 1 into DER bytes for the X.509
        // CertificateFactory; the flag asks for an X509Certificate child to be written.
        data.addCertificate((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(EncodingHelper.decode(CERT, 1))), X509Data.FLAG_USE_X509CERTIFICATE);
        // The new child is counted on elem itself, so X509Data writes into the element it was
        // constructed from.
        assertEquals(1, elem.getElementsByTagNameNS(DS, "X509Certificate").getLength());
    }
}
