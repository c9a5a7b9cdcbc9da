/*
 * Runs the other plug-in through AccessManagerHost against an XKMSService started in this JVM on a
 * free port. setUp makes an RSA key pair and a PEM certificate for two aliases, client and host,
 * in one PKCS12 keystore. The test registers the client key with the service, validates
 * certificate files through a plug-in configured with the host key, then revokes the client and
 * validates again.
 */
package com.ibm.amweb.xkms;

import static org.junit.Assert.*;

import com.fentelor.messaging.XmlTransportSOAP;
import com.fentelor.xkms.client.XKMSAuthInfo;
import com.fentelor.xkms.client.XKMSKeyData;
import com.fentelor.xkms.client.XKMSKeyName;
import com.fentelor.xkms.client.XKMSRegister;
import com.fentelor.xkms.client.XKMSRevoke;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import xkmsservice.XKMSService;

/** XKMSValidateVerisignImpl through the host example, against the XKMS service stand-in. */
public class PluginVerisignImplTest
{
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static XKMSService service;
  static String url;
  static File ks;

  static void keytool(String... args) throws Exception
  {
    // The command is the JDK's keytool followed by the given arguments; its output is drained
    // before waitFor so the process cannot block on a full pipe.
    String[] cmd = new String[args.length + 1];
    cmd[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(args, 0, cmd, 1, args.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
  }

  @BeforeClass public static void setUp() throws Exception
  {
    ks = new File(tmp.getRoot(), "ks.p12");
    for (String alias : new String[] { "client", "host" })
    {
      keytool("-genkeypair", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret",
              "-alias", alias, "-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=" + alias);
      keytool("-exportcert", "-rfc", "-keystore", ks.getPath(), "-storepass", "secret",
              "-alias", alias, "-file", new File(tmp.getRoot(), alias + ".pem").getPath());
    }
    // The service gets one entry mapping client to shared; the registration below presents the
    // same pair in its XKMSAuthInfo.
    service = new XKMSService(0, Collections.singletonMap("client", "shared"));
    url = "http://127.0.0.1:" + service.getPort() + "/";
  }

  @AfterClass public static void tearDown()
  {
    service.stop();
  }

  @After public void resetLog()
  {
    DebugLog.setLogLevel(DebugLog.LOG_ERR);
    DebugLog.setLogOutput(new PrintWriter(System.err, true));
  }

  static File props(String keystore, String alias, int level) throws Exception
  {
    // Each call gets its own properties file, but all of them name the same plugin.log, which the
    // assertions read.
    return PluginTestImplTest.write(File.createTempFile("plugin", ".properties", tmp.getRoot()),
      "xkmsvalidate.loglevel=" + level + "\nxkmsvalidate.logfile=" + tmp.getRoot() + "/plugin.log\n"
      + "xkms.verisignimpl.url=" + url + "\nxkms.verisignimpl.keystore=" + keystore
      + "\nxkms.verisignimpl.keystorePassword=secret\nxkms.verisignimpl.privateKeyAlias=" + alias
      + "\nxkms.verisignimpl.privateKeyPassword=secret\n");
  }

  @Test public void validTrueRevokedFalseBadCertThrows() throws Exception
  {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new FileInputStream(ks), "secret".toCharArray());
    KeyPair kp = new KeyPair(store.getCertificate("client").getPublicKey(),
                             (PrivateKey)store.getKey("client", "secret".toCharArray()));
    XmlTransportSOAP transport = new XmlTransportSOAP(new URL(url));
    // The client key pair from the keystore is registered under the name client; validation below
    // needs this registration to have succeeded.
    assertTrue(new XKMSRegister(new XKMSKeyData(kp, new XKMSKeyName("client")),
                                new XKMSAuthInfo("phrase", "shared")).sendRequest(transport).getStatus());

    File client = new File(tmp.getRoot(), "client.pem");
    File notBase64 = PluginTestImplTest.write(new File(tmp.getRoot(), "a.txt"), "@@@=A");
    File notCert = PluginTestImplTest.write(new File(tmp.getRoot(), "b.txt"), "QUJD");
    File log = new File(tmp.getRoot(), "plugin.log");
    String impl = XKMSValidateVerisignImpl.class.getName();
    String out = PluginTestImplTest.run(true, impl, props(ks.getPath(), "host", 1).getPath(), client.getPath(),
      notBase64.getPath(), notCert.getPath(), new File(tmp.getRoot(), "host.pem").getPath());
    assertTrue(out, out.contains(client + ": true"));
    // Text that is not base64 and base64 that is not a certificate both reach validate, since the
    // host passes them on, and each comes back as XKMSValidateException.
    assertTrue(out, out.contains(notBase64 + ": " + XKMSValidateException.class.getName()));
    assertTrue(out, out.contains(notCert + ": " + XKMSValidateException.class.getName()));
    assertTrue(out, out.contains("host.pem: " + XKMSValidateException.class.getName())); // not registered
    String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    assertTrue(logged, logged.contains(": LOG_ERR : Unable to decode base64 cert data"));
    // Level 1 writes the decode error but no verbose lines.
    assertFalse(logged, logged.contains("LOG_VERBOSE"));

    assertTrue(new XKMSRevoke("client", "phrase").sendRequest(transport).getStatus());
    // After revocation the same certificate validates false; level 4 admits verbose lines, so the
    // log shows the DN read from the certificate.
    out = PluginTestImplTest.run(true, impl, props(ks.getPath(), "host", 4).getPath(), client.getPath());
    assertTrue(out, out.contains(client + ": false"));
    logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    assertTrue(logged, logged.contains(": LOG_VERBOSE : Decoded DN from cert: CN=client"));
  }

  @Test public void initThrowsForMissingKeystoreOrKey() throws Exception
  {
    // One file names a keystore that does not exist, the other an alias the keystore lacks; init
    // must throw with status -1 for both.
    String[] pps = { props(ks + ".none", "host", 1).getPath(),
                     props(ks.getPath(), "nobody", 1).getPath() };
    for (int i = 0; i < pps.length; i++)
    {
      try { new XKMSValidateVerisignImpl().init(pps[i]); fail(pps[i]); }
      catch (XKMSValidateException e) { assertEquals(-1, e.getStatus()); }
    }
  }
}
