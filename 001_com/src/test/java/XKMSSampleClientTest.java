/*
 * Runs SampleXKMSClient.main as its users run it and checks what it prints, through run, which
 * captures standard output. One XKMSService listens on a free port for the whole class, set up
 * with a map of key names to shared secrets that the registration tests rely on. Setup writes
 * three RSA key pairs into a temporary folder, and the tests reuse them as the keys to register
 * and as signing pairs for requests. The service state is shared, so each test registers under its
 * own name from the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xkmsservice.XKMSService;

/**
 * SampleXKMSClient run as its users run it, against the stand-in XKMS service.
 */
public class XKMSSampleClientTest {
    /**
     * The folder holding the generated key files is created once for the class and removed after
     * the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static XKMSService service;
    static String url;
    /**
     * Slot i of pub and slot i of priv are the public and private files of one generated pair.
     */
    static String[] pub = new String[3];
    static String[] priv = new String[3];

    @BeforeClass
    public static void start() throws Exception {
        // The service accepts a registration only for a key name present in this map.
        Map secrets = new HashMap();
        secrets.put("alice", "Alice Secret");
        secrets.put("http://xkms.example/key?cn=val", "valsecret");
        secrets.put("loc", "locsecret");
        secrets.put("rk", "rksecret");
        // Port 0 lets the service choose a free port, which getPort then reports for building the
        // request URL.
        service = new XKMSService(0, secrets);
        url = "http://127.0.0.1:" + service.getPort() + "/xkms";
        for (int i = 0; i < 3; i++) {
            pub[i] = new File(tmp.getRoot(), "pub" + i + ".xml").getPath();
            priv[i] = new File(tmp.getRoot(), "priv" + i + ".xml").getPath();
            // With -screen in place of a URL, genkey only writes the pair files that the later
            // tests load.
            run("-screen", "genkey", pub[i], priv[i]);
        }
    }

    @AfterClass
    public static void stop() {
        service.stop();
    }

    /**
     * System.out is restored in finally, so an exception from main does not leave output
     * redirected for the other tests.
     */
    static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bos, true));
        try {
            SampleXKMSClient.main(args);
        } finally {
            System.setOut(old);
        }
        return bos.toString();
    }

    @Test
    public void genkeyWritesAWorkingPair() throws Exception {
        // The ".2" suffix writes new files, so the pair created in setup is not overwritten.
        String out = run("-screen", "genkey", pub[0] + ".2", priv[0] + ".2");
        assertTrue(out, out.contains("2048 bit RSA KeyPair generated"));
        KeyPair kp = SampleXKMSClient.getKeyPair(pub[0] + ".2", priv[0] + ".2");
        assertEquals(2048, ((RSAPublicKey)kp.getPublic()).getModulus().bitLength());
        // Signing with the private key and verifying with the public key shows that the two
        // written files belong together.
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(kp.getPrivate());
        s.update(new byte[] {1, 2, 3});
        byte[] sig = s.sign();
        s.initVerify(kp.getPublic());
        s.update(new byte[] {1, 2, 3});
        assertTrue(s.verify(sig));
    }

    @Test
    public void cregisterThenWrongSecretFails() {
        String out = run(url, "cregister", "alice", "alicesecret", "phrase", pub[0], priv[0]);
        assertTrue(out, out.contains("Response status is true"));
        assertTrue(out, out.contains("The key name is alice"));
        out = run(url, "cregister", "alice", "wrong", "phrase", pub[0], priv[0]);
        assertTrue(out, out.contains("Caught XKMSException"));
        assertTrue(out, out.contains("Description: Key binding authentication failed"));
        // A name missing from the service map gets a distinct error from a wrong secret for a
        // known name.
        out = run(url, "cregister", "nobody", "any", "phrase", pub[0], priv[0]);
        assertTrue(out, out.contains("Description: No shared secret was issued for nobody"));
    }

    @Test
    public void locateByNameAndKeySignedOrNot() {
        // Registering first gives locate a key binding to find under this name.
        run(url, "cregister", "loc", "locsecret", "phrase", pub[1], priv[1]);
        String out = run(url, "locate", "loc");
        assertTrue(out, out.contains("Response status is true"));
        assertTrue(out, out.contains("KeyInfos is [com.fentelor.xkms.client.XKMSKeyInfoImpl"));
        // Locates by the public key in file 1, with the request signed by pair 2.
        out = run(url, "locatekey", pub[1], pub[2], priv[2]);
        assertTrue(out, out.contains("Response status is true"));
        out = run(url, "locate", "nosuchname");
        assertTrue(out, out.contains("Description: No key binding found"));
        // a request signed with a key pair that does not belong together does not verify
        out = run(url, "locate", "loc", pub[2], priv[1]);
        assertTrue(out, out.contains("Description: Request signature does not verify"));
    }

    @Test
    public void validateRevokeValidate() {
        String name = "http://xkms.example/key?cn=val";
        // The key name must match its entry in the service map, and the pass phrase given here is
        // what revoke checks later.
        run(url, "cregister", name, "valsecret", "pass phrase", pub[2], priv[2]);
        String out = run(url, "validate", name, pub[0], priv[0]);
        assertTrue(out, out.contains("AssertionStatus is Valid"));
        assertTrue(out, out.contains("Not After is "));
        assertFalse(out, out.contains("Not After is null"));
        // A wrong pass phrase is refused, so the binding must still be in place for the revoke
        // that follows.
        out = run(url, "revoke", name, "wrong phrase");
        assertTrue(out, out.contains("Description: Pass phrase does not match"));
        out = run(url, "revoke", name, "pass phrase");
        assertTrue(out, out.contains("Response status is true"));
        // After the revoke, validating by the public key file that was registered reports Invalid.
        out = run(url, "validatekey", pub[2], pub[0], priv[0]);
        assertTrue(out, out.contains("AssertionStatus is Invalid"));
    }

    @Test
    public void revokekey() {
        // Registers pair 0 under this name so that revokekey can find the binding from the public
        // key file alone.
        run(url, "cregister", "rk", "rksecret", "rk phrase", pub[0], priv[0]);
        String out = run(url, "revokekey", pub[0], "rk phrase");
        assertTrue(out, out.contains("Response status is true"));
        // Validating by name after the revoke-by-key shows it is the same binding that was
        // revoked.
        out = run(url, "validate", "rk", pub[1], priv[1]);
        assertTrue(out, out.contains("AssertionStatus is Invalid"));
    }

    @Test
    public void screenPrintsEachRequest() {
        String[][] calls = {
            {"cregister", "n", "secret", "phrase", pub[0], priv[0]}, {"revoke", "n", "phrase"},
            {"revokekey", pub[0], "phrase"}, {"locate", "n"}, {"locatekey", pub[0], pub[1], priv[1]},
            {"validate", "n", pub[1], priv[1]}, {"validatekey", pub[0], pub[1], priv[1]}};
        // Indexed in step with calls: the root element name that each request is expected to
        // print.
        String[] roots = {"Register", "Register", "Register", "Locate", "Locate", "Validate", "Validate"};
        for (int i = 0; i < calls.length; i++) {
            // Prepending -screen in place of the URL makes every call print its request rather
            // than go to the service.
            String[] args = new String[calls[i].length + 1];
            args[0] = "-screen";
            System.arraycopy(calls[i], 0, args, 1, calls[i].length);
            String out = run(args);
            // The colon and trailing space match a prefixed element name, for example ":Locate ",
            // in the printed request.
            assertTrue(out, out.contains(":" + roots[i] + " "));
            assertTrue(out, out.contains("Response status is false"));
            assertFalse(out, out.contains("Caught"));
        }
    }

    @Test
    public void usage() {
        // No arguments, -h, and an unknown function name each produce the usage text.
        assertTrue(run().contains("Usage:"));
        assertTrue(run("-h", "genkey").contains("Usage:"));
        assertTrue(run("-screen", "nosuchfunction").contains("Usage:"));
    }

    @Test
    public void version() {
        // Same capture as run, but for the Version main rather than the sample client.
        PrintStream old = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bos, true));
        try {
            com.fentelor.xkms.client.Version.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertTrue(bos.toString().startsWith("xkms_client "));
    }
}
