/*
 * The XKMS client request classes run against a local XKMSService that is given key names mapped
 * to shared secrets, over SOAP, bare and document transports. Registrations cover a server-made
 * key, certificate-signed auth, a cleartext pass phrase, process info and a PKCS10 request;
 * locate, validate and revoke then query the service, which keeps registrations between tests. Two
 * RSA pairs made once are shared: kp2 is registered under several names and kp1 is passed to
 * XKMSValidate. One test builds a validate reply by hand, signed with the service's own key read
 * by reflection, and another calls the date parser from two threads at once.
 */
package com.fentelor.xkms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.messaging.XmlTransport;
import com.fentelor.messaging.XmlTransportDoc;
import com.fentelor.messaging.XmlTransportNaked;
import com.fentelor.messaging.XmlTransportSOAP;
import com.prinenex.resource.ResourceFactory;
import com.prinenex.xpath.XPathAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xkmsservice.XKMSService;

/**
 * The XKMS client API beyond what SampleXKMSClient uses, against the stand-in XKMS service.
 */
public class XKMSApiTest {
    /**
     * Holds the PKCS12 keystore that keytool writes; the rule removes it after the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static XKMSService service;
    static URL url;
    static XmlTransport soap;
    static KeyPair kp1, kp2;
    /**
     * Every locate and validate asks for the key name and key value in its answer.
     */
    static String[] respond = {XKMSLocate.KeyName, XKMSLocate.KeyValue};

    @BeforeClass
    public static void start() throws Exception {
        Map secrets = new HashMap();
        // The tests expect letter case in the secret not to matter: "Made Secret" is stored, but
        // registration sends "made secret", and "Clear Secret" is accepted against "clear secret".
        secrets.put("made", "Made Secret");
        secrets.put("clear", "clear secret");
        secrets.put("info", "info secret");
        secrets.put("rev", "rev secret");
        secrets.put("pkcs", "pkcs secret");
        service = new XKMSService(0, secrets);
        // The URL uses whatever port getPort reports for the started service.
        url = new URL("http://127.0.0.1:" + service.getPort() + "/xkms");
        soap = new XmlTransportSOAP(url);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        kp1 = kpg.generateKeyPair();
        kp2 = kpg.generateKeyPair();
    }

    @AfterClass
    public static void stop() {
        service.stop();
    }

    /**
     * Signs three bytes with the private key and verifies them with the public key, proving the
     * two keys form a pair without comparing their encodings.
     */
    static void assertPair(PublicKey pub, PrivateKey priv) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(priv);
        s.update(new byte[] {1, 2, 3});
        byte[] sig = s.sign();
        s.initVerify(pub);
        s.update(new byte[] {1, 2, 3});
        assertTrue(s.verify(sig));
    }

    static XKMSRegisterResponse register(KeyPair kp, String name, XKMSAuthInfo auth, XmlTransport t) throws Exception {
        return new XKMSRegister(new XKMSKeyData(kp, new XKMSKeyName(name)), auth).sendRequest(t);
    }

    @Test
    public void serverMadeKeyComesBackWithItsPrivateHalf() throws Exception {
        // Key data with only a name and no key pair, so the service makes the pair and returns its
        // private half.
        XKMSRegisterResponse r = new XKMSRegister(new XKMSKeyData(new XKMSKeyName("made")),
            new XKMSAuthInfo("phrase", "made secret")).sendRequest(soap);
        assertEquals("made", r.getKeyName());
        assertPair(r.getPublicKey(), r.getPrivateKey());
    }

    @Test
    public void certificateSignedAuthThenLocateAndValidateByCertificate() throws Exception {
        File ks = new File(tmp.getRoot(), "c.p12");
        // The JDK's keytool, found under java.home, writes a self-signed RSA certificate and key
        // into a PKCS12 file protected by storepw.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "storepw", "-alias", "c",
            "-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=Carol,O=Test").redirectErrorStream(true).start();
        // Reading all of the output before waitFor keeps the process from blocking on a full pipe;
        // exit code 0 is required.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "storepw".toCharArray());
        X509Certificate cert = (X509Certificate)store.getCertificate("c");
        PrivateKey priv = (PrivateKey)store.getKey("c", "storepw".toCharArray());
        KeyPair certKeys = new KeyPair(cert.getPublicKey(), priv);
        // The key name is derived from the certificate, so registration, locate and validate all
        // agree on it.
        String name = CertificateToKeyName.certToKeyName(cert);
        try {
            // The auth is signed with kp1's private key instead of the certificate's key, so the
            // service must refuse it with a failure exception.
            register(certKeys, name, new XKMSAuthInfo("p", cert, kp1.getPrivate()), soap);
            fail("key binding signed by a key other than the certificate's accepted");
        } catch (XKMSServiceFailureException e) {
        }
        assertTrue(register(certKeys, name, new XKMSAuthInfo("p", cert, priv), soap).getStatus());

        // Locating by certificate must return exactly one key info carrying the same name and
        // public key.
        XKMSLocateResponse l = new XKMSLocate(cert, respond).sendRequest(soap);
        assertEquals(1, l.getKeyInfos().size());
        XKMSKeyInfo ki = (XKMSKeyInfo)l.getXKMSKeyInfos().get(0);
        assertEquals(name, ki.getKeyName());
        assertEquals(cert.getPublicKey(), ki.getPublicKey());

        // Validating by certificate must report Valid, a validity interval that contains now, a
        // key usage that includes Signature, and a key ID.
        XKMSValidateResponse v = new XKMSValidate(cert, respond, kp1).sendRequest(soap);
        assertEquals("Valid", v.getAssertionStatus());
        assertEquals(name, v.getKeyName());
        assertEquals(cert.getPublicKey(), v.getPublicKey());
        Date now = new Date();
        assertFalse(v.getNotBefore().after(now));
        assertTrue(v.getNotAfter().after(now));
        assertTrue(v.getKeyUsage().contains("Signature"));
        assertNotNull(v.getKeyID());
    }

    @Test
    public void cleartextPassPhraseAuth() throws Exception {
        try {
            // The four-argument form selects a cleartext pass phrase; the wrong phrase is refused.
            register(kp1, "clear", new XKMSAuthInfo("wrong", null, XKMSAuthInfo.CLEARTEXT_PASSPHRASE, null), soap);
            fail("wrong cleartext pass phrase accepted");
        } catch (XKMSServiceFailureException e) {
        }
        assertTrue(register(kp1, "clear", new XKMSAuthInfo("Clear Secret", null,
            XKMSAuthInfo.CLEARTEXT_PASSPHRASE, null), soap).getStatus());
    }

    @Test
    public void processInfoTravelsWithTheRegistration() throws Exception {
        // The attribute table is expected to appear in the published request as a department
        // element holding Sales.
        Hashtable attrs = new Hashtable();
        attrs.put("department", "Sales");
        XKMSRegister reg = new XKMSRegister(new XKMSKeyData(kp2, new XKMSKeyName("info")),
            new XKMSAuthInfo("p", "info secret"), new VerisignProcessInfo(attrs));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ResourceFactory.getXMLResource().publish(reg.getXML(), bos, 1);
        assertTrue(bos.toString(), bos.toString().contains("<department>Sales</department>"));
        assertTrue(reg.sendRequest(soap).getStatus());
    }

    @Test
    public void revokeByKeyPairAndName() throws Exception {
        // The same pair, name and pass phrase that registered the key are used to revoke it, after
        // which a validate by name must report Invalid.
        register(kp2, "rev", new XKMSAuthInfo("rev phrase", "rev secret"), soap);
        assertTrue(new XKMSRevoke(kp2, "rev", "rev phrase").sendRequest(soap).getStatus());
        assertEquals("Invalid", new XKMSValidate("rev", respond, kp1).sendRequest(soap).getAssertionStatus());
    }

    @Test
    public void bareAndStreamTransports() throws Exception {
        XmlTransport naked = new XmlTransportNaked(url);
        XKMSRegisterResponse r = new XKMSRegister(new XKMSKeyData(new XKMSKeyName("made")),
            new XKMSAuthInfo("phrase", "made secret")).sendRequest(naked);
        assertPair(r.getPublicKey(), r.getPrivateKey());
        // Validating by public key over the bare transport returns the same key that registration
        // made.
        assertEquals(r.getPublicKey(), new XKMSValidate(r.getPublicKey(), respond, kp1).sendRequest(naked).getPublicKey());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The document transport writes the request into bos instead of sending it, so no success
        // comes back; the written text must contain a prefixed Locate element.
        assertFalse(new XKMSLocate("made", respond).sendRequest(new XmlTransportDoc(bos)).getStatus());
        assertTrue(bos.toString(), bos.toString().contains(":Locate "));
    }

    @Test
    public void secureRequestRefusedAfterUrlSetToHttp() throws Exception {
        // Built with an https URL and then switched to http, so the refusal must follow the
        // current URL rather than the one given at construction.
        XmlTransportNaked naked = new XmlTransportNaked(new URL("https://127.0.0.1:" + service.getPort() + "/xkms"));
        naked.setUrl(url);
        final Document locate = new XKMSLocate("made", respond).getXML();
        try {
            // A minimal request that demands secure transport; it must throw
            // InsecureTransportException before any response is made.
            naked.sendRequest(new XmlRequest() {
                public Document getXML() { return locate; }
                public XmlResponse makeResponse(Document xml) { return null; }
                public boolean isSecureTransportRequired() { return true; }
            });
            fail("request that needs secure transport sent over http");
        } catch (InsecureTransportException e) {
        }
    }

    @Test
    public void validateReplyWithTransactionIdInKeyBinding() throws Exception {
        XKMSValidate v = new XKMSValidate("tid", respond, kp1);
        Document doc = XKMSCommon.xml.createDocument();
        Element root = XKMSCommon.addXKMSElement(doc, "ValidateResult");
        XKMSCommon.addXKMSElement(root, "Result").appendChild(doc.createTextNode("Success"));
        Element kb = XKMSCommon.addXKMSElement(XKMSCommon.addXKMSElement(root, "Answer"), "KeyBinding");
        // The reply's TransactionID is copied from the request's own XML so that makeResponse can
        // match the two.
        XKMSCommon.addXKMSElement(kb, "TransactionID").appendChild(doc.createTextNode(
            XPathAPI.evaluateToString("//xkms:TransactionID/text()", v.getXML(), XKMSCommon.xpathScope)));
        XKMSCommon.addXKMSElement(kb, "Status").appendChild(doc.createTextNode("Valid"));
        XKeyInfo ki = new XKeyInfo(doc);
        ki.setKeyName("tid");
        kb.appendChild(ki.getElement());
        // Reflection reads the service's private key pair, so the hand-built reply is signed the
        // way a real reply from the service would be.
        Field key = XKMSService.class.getDeclaredField("serviceKey");
        key.setAccessible(true);
        XKMSCommon.signRequest(doc, (KeyPair)key.get(service));
        assertEquals("Valid", ((XKMSValidateResponse)v.makeResponse(doc)).getAssertionStatus());
    }

    @Test
    public void validityDatesParsedInTwoThreadsAtOnce() throws Exception {
        // The private static parser is called through reflection with a null receiver.
        final Method parse = XKMSValidate.class.getDeclaredMethod("parseIsoDate", String.class);
        parse.setAccessible(true);
        final String[] dates = {"2001-02-03T04:05:06Z", "2030-11-22T23:58:57Z"};
        // Shared by both threads: the first error stops both loops and is reported after the
        // threads join.
        final Throwable[] failure = new Throwable[1];
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            // Each thread keeps its own date, so any result that leaks from the other thread's
            // input shows up as a mismatch against Instant.parse.
            final String date = dates[t];
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 20000 && failure[0] == null; i++)
                        assertEquals(date, Instant.parse(date), ((Date)parse.invoke(null, date)).toInstant());
                } catch (Throwable e) {
                    failure[0] = e;
                }
            });
            threads[t].start();
        }
        // join must finish before failure is read, which also makes the threads' writes visible to
        // this thread.
        for (int t = 0; t < 2; t++)
            threads[t].join();
        assertNull(String.valueOf(failure[0]), failure[0]);
    }

    @Test
    public void registrationCarriesItsPkcs10Request() throws Exception {
        XKMSRegister reg = new XKMSRegister(new XKMSKeyData(kp2, new XKMSKeyName("pkcs"), new byte[] {1, 2, 3}),
            new XKMSAuthInfo("p", "pkcs secret"));
        // The PKCS10 bytes 1, 2, 3 appear base64-encoded: 000000 010000 001000 000011 gives
        // "AQID".
        assertEquals("AQID", XPathAPI.evaluateToString("//xkms:PKCS10/text()", reg.getXML(), XKMSCommon.xpathScope));
        assertTrue(reg.sendRequest(soap).getStatus());
    }
}
