/*
 * Command-line XKMS client that either makes RSA key files or sends one register, revoke, locate
 * or validate request. main picks the transport from args[0] and stores it in the static field,
 * then dispatches on args[1] to a handler. Each handler reads its inputs from args[2] onward and
 * loads any keys from KeyInfo XML files through parseXMLDocument and KeyConverter. It then builds
 * the request object, sends it through the shared transport and prints the status. The transport
 * must be set before any request handler runs, and every exception ends up in main's two catch
 * blocks.
 */
import com.fentelor.messaging.XmlResponse;
import com.fentelor.messaging.XmlTransport;
import com.fentelor.messaging.XmlTransportDoc;
import com.fentelor.messaging.XmlTransportSOAP;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.xkms.client.XKMSAuthInfo;
import com.fentelor.xkms.client.XKMSException;
import com.fentelor.xkms.client.XKMSKeyData;
import com.fentelor.xkms.client.XKMSKeyName;
import com.fentelor.xkms.client.XKMSLocate;
import com.fentelor.xkms.client.XKMSLocateResponse;
import com.fentelor.xkms.client.XKMSRegister;
import com.fentelor.xkms.client.XKMSRegisterResponse;
import com.fentelor.xkms.client.XKMSRevoke;
import com.fentelor.xkms.client.XKMSValidate;
import com.fentelor.xkms.client.XKMSValidateResponse;
import com.fentelor.xmlsig.tools.KeyConverter;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;

public final class SampleXKMSClient {


    /**
     * Shared by every request handler; main assigns it before dispatching, so a handler called
     * some other way would pass null to sendRequest.
     */
    static XmlTransport transport = null;


    /**
     * Writes a fresh 2048-bit RSA pair to two files: the public key to args[2] and the private key
     * to args[3]. These files are the format that getPublicKey and getPrivateKey read back.
     */
    public static void genkey(String[] args) throws NoSuchAlgorithmException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        System.out.println("Generating 2048 bit RSA Keypair");
        KeyPair kp = kpg.generateKeyPair();
        System.out.println("2048 bit RSA KeyPair generated");


        // Both halves become KeyInfo DOM documents, so they can be written with the same XML
        // helper that later parses them.
        Document pubkey = KeyConverter.publicKeyToKeyInfo(kp.getPublic());
        Document privkey = KeyConverter.privateKeyToKeyInfo(kp.getPrivate());



        try {
            // Each call opens its own output file, and a failure on the public key file skips
            // writing the private one.
            publishXMLDocument(pubkey, new FileOutputStream(new File(args[2])));
            publishXMLDocument(privkey, new FileOutputStream(new File(args[3])));
        } catch (IOException err) {
            System.out.println("Error writing to file " + args[2] + ": " + err.getMessage());
        }
        return;
    }


    /**
     * Parses the file into a DOM and hands its root element to KeyConverter, so any file written
     * by genkey can be read back here.
     */
    public static PublicKey getPublicKey(String filename) throws
            FileNotFoundException,
            IOException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            InvalidKeySpecException,
            XPathException
    {
        Document publicKeyDoc = parseXMLDocument(new FileInputStream(new File(filename)));
        return KeyConverter.keyInfoToPublicKey(publicKeyDoc, new XPath("/*"));
    }

    public static PrivateKey getPrivateKey(String filename) throws
            FileNotFoundException,
            IOException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            InvalidKeySpecException,
            XPathException
    {
        Document privateKeyDoc = parseXMLDocument(new FileInputStream(new File(filename)));
        return KeyConverter.keyInfoToPrivateKey(privateKeyDoc, new XPath("/*"));
    }


    /**
     * Loads the two halves from separate files and pairs them as given; nothing here checks that
     * they belong together.
     */
    public static KeyPair getKeyPair(String publicKey, String privateKey) throws
            FileNotFoundException,
            IOException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            InvalidKeySpecException,
            XPathException
    {
        PublicKey pub = getPublicKey(publicKey);
        PrivateKey priv = getPrivateKey(privateKey);
        return new KeyPair(pub, priv);
    }


    /**
     * Registers a key under a name, with args laid out as keyName, shared secret, passphrase,
     * public key file and private key file in args[2] to args[6].
     */
    public static void cregister(String[] args) throws IOException,
            NoSuchAlgorithmException,
            XKMSException,
            InvalidKeySpecException,
            Exception
    {
        String keyName = args[2];
        String sharedSecret = args[3];
        String passPhrase = args[4];

        PublicKey pubKey = getPublicKey(args[5]);
        PrivateKey privKey = getPrivateKey(args[6]);
        KeyPair keyPair = null;

        keyPair = new KeyPair(pubKey, privKey);


        // The key data carries both halves plus the chosen name, and the auth info pairs the
        // passphrase with the registrar's shared secret.
        XKMSKeyData keyInfo = new XKMSKeyData(keyPair, new XKMSKeyName(keyName));
        XKMSAuthInfo authInfo = new XKMSAuthInfo(passPhrase, sharedSecret);
        XKMSRegister request = new XKMSRegister(keyInfo, authInfo);
        XKMSRegisterResponse response = request.sendRequest(transport);
        System.out.println("Response status is " + response.getStatus());
        // Key name and public key are printed only when the status is true, so a rejected
        // registration shows just the status line.
        if (response.getStatus()) {
            System.out.println("The key name is " + response.getKeyName());
            System.out.println("The public key is " + response.getPublicKey());
        }

        return;
    }

    /**
     * Serves both revoke (args[2] is a key name) and revokekey (args[2] is a public key file),
     * with the passphrase always in args[3].
     */
    public static void revoke(String args[]) throws IOException,
            XKMSException,
            NoSuchAlgorithmException,
            InvalidKeySpecException,
            Exception
    {

        String keyName = null;
        PublicKey pubKey = null;
        String passPhrase = args[3];

        // Any function name other than revoke reaches the else branch, which in practice is
        // revokekey because main routes only those two here.
        if (args[1].equalsIgnoreCase("revoke")) {
            keyName = args[2];
        }
        else {
            pubKey = getPublicKey(args[2]);
        }


        XmlResponse response = null;

        XKMSRevoke message = null;

        // Exactly one of keyName and pubKey is non-null after the branch above, and that one picks
        // the constructor.
        if (keyName != null) {
            message = new XKMSRevoke(keyName, passPhrase);
        }
        else {
            message = new XKMSRevoke(pubKey, passPhrase);
        }
        response = message.sendRequest(transport);

        System.out.println("Response status is " + response.getStatus());
        return;
    }

    /**
     * Serves locate and locatekey the same way revoke does. A signing key pair is loaded only when
     * both file names follow the target.
     */
    public static void locate(String args[]) throws IOException,
            XKMSException,
            NoSuchAlgorithmException,
            InvalidKeySpecException,
            Exception
    {

        String keyName = null;
        PublicKey pubKey = null;
        if (args[1].equalsIgnoreCase("locate")) {
            keyName = args[2];
        }
        else {
            pubKey = getPublicKey(args[2]);
        }

        KeyPair keyPair = null;
        // Needs five args, so with exactly four the lone args[3] is ignored and a null key pair is
        // passed to the request.
        if (args.length > 4)
        {
            keyPair = getKeyPair(args[3], args[4]);
        }

        // Locate passes these two names, while validate passes the same two plus three more.
        String [] usage = {"KeyName", "KeyValue"};

        XKMSLocateResponse response = null;

        XKMSLocate message = null;
        if (keyName != null) {
            message = new XKMSLocate(keyName, usage, keyPair);
        }
        else {
            message = new XKMSLocate(pubKey, usage, keyPair);
        }

        response = message.sendRequest(transport);

        System.out.println("Response status is " + response.getStatus());
        if (response.getStatus()) {
            System.out.println("KeyInfos is " + response.getXKMSKeyInfos());
        }

        return;
    }


    /**
     * Mirrors locate, with the same key-name or key-file choice and the same optional signing
     * pair, but it sends a validate request.
     */
    public static void validate(String args[]) throws IOException,
            XKMSException,
            NoSuchAlgorithmException,
            InvalidKeySpecException,
            Exception
    {

        String keyName = null;
        PublicKey pubKey = null;
        if (args[1].equalsIgnoreCase("validate")) {
            keyName = args[2];
        }
        else {
            pubKey = getPublicKey(args[2]);
        }

        KeyPair keyPair = null;
        if (args.length > 4)
        {
            keyPair = getKeyPair(args[3], args[4]);
        }

        // The printing below reads key name, public key, assertion status and the validity dates,
        // which matches the broader list passed here.
        String [] usage = {"KeyName", "KeyValue", "ValidityInterval", "KeyUsage", "Status"};

        XKMSValidateResponse response = null;

        XKMSValidate message = null;
        if (keyName != null) {
            message = new XKMSValidate(keyName, usage, keyPair);
        }
        else {
            message = new XKMSValidate(pubKey, usage, keyPair);
        }

        response = message.sendRequest(transport);

        System.out.println("Response status is " + response.getStatus());
        // All five fields are printed only on a true status; any of them may print as null if the
        // server left it out.
        if (response.getStatus()) {
            System.out.println("KeyName is " + response.getKeyName());
            System.out.println("PublicKey is " + response.getPublicKey());
            System.out.println("AssertionStatus is " + response.getAssertionStatus());
            System.out.println("Not Before is " + response.getNotBefore());
            System.out.println("Not After is " + response.getNotAfter());
        }

        return;
    }


    // This method shows how to create an empty XML document
    static Document createXMLDocument()
    {
        // This is Xerces-specific !
        Document doc = new DocumentImpl();
        return doc;
    }

    // This method shows how to use the XML resource helper
    // to publish an XML document
    static void publishXMLDocument(Document doc, OutputStream dos) throws IOException
    {
        ResourceFactory.getXMLResource().publish(doc, dos, 1);
    }

    // This method shows how to use the XML resource helper
    // to parse an input stream into an XML document
    static Document parseXMLDocument(InputStream dis) throws IOException
    {
        return ResourceFactory.getXMLResource().parseXML(dis);
    }

    /**
     * The listed arguments start after the URL (or -screen) and the function name, so the first
     * one listed is args[2].
     */
    static void usage()
    {
        System.out.println("Usage:  SampleXKMSClient -screen function args");
        System.out.println("        SampleXKMSClient   URL   function args");
        System.out.println("Function     Arguments");
        System.out.println("---------    -------------------------------");
        System.out.println("genkey       PubKey PrivKey");
        System.out.println("cregister    KeyName SharedSecret PassPhrase PubKey PrivKey");
        System.out.println("revoke       KeyName PassPhrase");
        System.out.println("revokekey    PubKey PassPhrase");
        System.out.println("locate       KeyName [SignPubKey SignPrivKey]");
        System.out.println("locatekey    PubKey [SignPubKey SignPrivKey]");
        System.out.println("validate     KeyName [SignPubKey SignPrivKey]");
        System.out.println("validatekey  PubKey [SignPubKey SignPrivKey]");
        System.out.println("");
        System.out.println("SharedSecret - a shared secret transmitted out of band by registrar");
        System.out.println("PassPhrase - a phrase used to authenticate revocation");
        System.out.println("KeyName - a Key Name String");
        System.out.println("PubKey - a file containing a public key (generate with genkey)");
        System.out.println("PrivKey - a file containing private key (generate with genkey");
        System.out.println("SignPubKey - a file containing the public key for signing validate and locate requests");
        System.out.println("SignPrivKey - a file containing the private key for signing validate and locate requests");
        System.out.println("NOTE:");
        System.out.println("SignPubKey and SignPrivKey should be copied from a key previously registered, or the supplied SDK files (sign_*_key.xml) may be used for testing");
    }

    /**
     * Needs at least a transport argument and a function name. Missing further arguments make a
     * handler index past the array, and the generic catch below reports that.
     */
    public static void main(String[] args)
    {

        try
        {
            // The -h check is case-sensitive and is reached only when two or more arguments are
            // present, so a lone -h prints usage through the length test instead.
            if (args.length < 2 || args[0].equals("-h"))
            {
                usage();
                return;
            }
            // Matched case-insensitively, unlike -h; any other first argument is treated as a URL.
            if (args[0].equalsIgnoreCase("-screen"))
            {
                // With this option, requests are printed to stdout
                transport = new XmlTransportDoc(System.out);
            }
            else
            {

                // Send to the given URL, with XML debug output written to a temp file
                File tmpDir = new File(System.getProperty("java.io.tmpdir"));
                // The same file name is reused on every run, and FileOutputStream truncates it, so
                // each run keeps only its own debug output.
                File out = new File(tmpDir, "xkmsclient.out");
                System.err.println("sending debug output to " + out);
                FileOutputStream os = new FileOutputStream(out);
                // A malformed URL throws here, before dispatch, and ends in the generic Exception
                // handler.
                transport = new XmlTransportSOAP(new URL(args[0]), os);
            }

            // Delegate to helper methods
            if (args[1].equalsIgnoreCase("cregister"))
            {
                cregister(args);
            }
            else if (args[1].equalsIgnoreCase("revoke") ||
                    (args[1].equalsIgnoreCase("revokekey")))
            {
                revoke(args);
            }
            else if (args[1].equalsIgnoreCase("locate") ||
                    (args[1].equalsIgnoreCase("locatekey")))
            {
                locate(args);
            }
            else if (args[1].equalsIgnoreCase("validate") ||
                    (args[1].equalsIgnoreCase("validatekey")))
            {
                validate(args);
            }
            else if (args[1].equalsIgnoreCase("genkey"))
            {
                // The transport (and, for a URL, the debug file) is still created before genkey
                // runs, even though genkey never sends anything.
                genkey(args);
            }
            else
            {
                // An unknown function name prints the help text instead of failing.
                usage();
                return;
            }
        }
        catch (XKMSException x)
        {
            System.out.println("--------------------");
            System.out.println("Caught XKMSException: " + x);
            System.out.println("--------------------");
            // Code and description are optional on the exception and are printed only when
            // present.
            String code = x.getErrorCode();
            if (code != null)
                System.out.println("Code: " + code);
            String desc = x.getErrorDescription();
            if (desc != null)
                System.out.println("Description: " + desc);
            Throwable cause = x.getCause();
            if (cause != null)
            {
                System.out.println("--------------------");
                System.out.println("Encapsulated exception: " + cause);
            }
            System.out.println("--------------------");
            System.out.println("Stacktrace: ");
            x.printStackTrace(System.out);

            // The exception may carry the raw XML message
            // which caused it
            Document rawmsg = x.getXML();
            // The raw XML is echoed to stdout with the same publish helper used for key files.
            if (rawmsg != null)
            {
                System.out.println("--------------------");
                System.out.println("XML message from exception:");
                try
                {
                    publishXMLDocument(rawmsg, System.out);
                }
                catch (IOException e) {}
            }
        }
        catch (Exception x)
        {
            // Catches everything else, including array index errors from missing arguments and
            // failures while reading key files.
            System.out.println("Caught Exception " + x.getMessage());
            x.printStackTrace(System.out);
        }
    }
}
