package com.fentelor.xmlsig.node;

import com.prinenex.datalet.DataletContext;
import com.prinenex.datalet.JavaNode;
import com.prinenex.resource.ResourceFactory;
import com.prinenex.xmlengine.CannotProcessException;
import com.prinenex.xmlengine.MissingInputsException;
import com.fentelor.digsig.encode.Base64;
import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.XMLResource;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Expand a KeyInfo element.
 * <p>
 * The Input1 document is an KeyInfo element, or the Base64 data of
 * one or more certificates.
 * <p>
 * The structure of the returned document depends on the structure of the
 * input document.  If the input is a KeyInfo element, then this
 * is returned with sub-elements X509Data and RSAPublicKeyValue added
 * if the child is a certificate or KeyValue.
 *
 * <pre>
 *&lt;xx:KeyInfo xmlns:xx='nnnn'&gt;
 *  &lt;xx:KeyName&gt;yyyy&lt;/xx:KeyName&gt;
 *  &lt;xx:KeyValue ...   -&gt;  &lt;sec:RSAPublicKeyValue&gt;base64-encoded-key&lt;/sec:RSAPublicKeyValue&gt;
 *  &lt;xx:X509Data&gt;   -&gt;  (Issuer info, cert (if any))
 *&lt;/xx:KeyInfo&gt;
 *  </pre>
 */

public class ExpandKeyInfo implements JavaNode {
    public static final String NODE_NAME = "ExpandKeyInfo";

    public String getName(){ return NODE_NAME; }
    public void init(){}
    public void shutdown(){}
    /**
     * Index 0 is skipped because inputs are numbered from 1. Any slot the context has not filled
     * yet is fetched one by one, so produceDocument(Document[]) sees every input. Errors and
     * runtime exceptions are printed to standard output and then rethrown unchanged.
     */
    public Document produceDocument(DataletContext ctx)
        throws CannotProcessException, MissingInputsException {
        try {
            Document[] inDocs = ctx.getInputs();
            for(int i=1; i<inDocs.length; i++)
                if (inDocs[i]==null)
                    inDocs[i] = ctx.getInput(i);
            return produceDocument(inDocs);
        } catch (Error err) { err.printStackTrace(System.out); throw err; }
        catch (RuntimeException err) {err.printStackTrace(System.out); throw err; }
    }

    public static String XMLDSIG_NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#";
    public static String XMLDSIG_PREFIX = "dsig";
    public static String TAG_KEYINFO = "KeyInfo";
    public static String TAG_KEYVALUE = "KeyValue";
    public static String TAG_RSAKEYVALUE = "RSAKeyValue";
    public static String TAG_MODULUS = "Modulus";
    public static String TAG_EXPONENT = "Exponent";
    public static String TAG_X509DATA = "X509Data";
    public static String TAG_ISSUERSERIAL = "X509IssuerSerial";
    public static String TAG_ISSUERNAME = "X509IssuerName";
    public static String TAG_SERIALNUMBER = "X509SerialNumber";
    public static String TAG_SUBJECTNAME = "X509SubjectName";
    public static String TAG_SKI = "X509SKI";
    public static String TAG_CERTIFICATE = "X509Certificate";

    public static String XMLSEC_NAMESPACE_URI = "http://www.fentelor.com/schema/xmlsec-2001-08";
    public static String XMLSEC_PREFIX = "sec";
    public static String TAG_RSAPUBLICKV = "RSAPublicKeyValue";
    public static String TAG_RSAPRIVATEKV = "RSAPrivateKeyValue";

    static NodeUtils dsig = new NodeUtils(XMLDSIG_PREFIX, XMLDSIG_NAMESPACE_URI);
    static NodeUtils sec = new NodeUtils(XMLSEC_PREFIX, XMLSEC_NAMESPACE_URI);

    static final String[] TAG_HIERARCHY = new String[] {
        TAG_KEYINFO, TAG_KEYVALUE, TAG_RSAKEYVALUE
    };

    private static volatile CertificateFactory certFactory = null;

    /**
     * Creates the shared X.509 factory once. The second null check inside the lock keeps a thread
     * that waited on the lock from creating a second factory.
     */
    private static CertificateFactory getCertFactory() throws CertificateException {
        if (certFactory==null)
            synchronized(ExpandKeyInfo.class) {
                if (certFactory==null)
                    certFactory = CertificateFactory.getInstance("X.509");
            }
        return certFactory;
    }

    /**
     * Callers rely on getCertFactory having set certFactory, because the field is read directly
     * afterwards.
     */
    private static Certificate getCert(byte[] bytes)
        throws IOException, CertificateException {
        // Called only for its side effect of making sure certFactory is set.
        getCertFactory();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        return certFactory.generateCertificate(bais);
    }


    /**
     * Returns null when no text is found under the node. Otherwise the first text found is decoded
     * as Base64.
     */
    private static byte[] getBase64Data(Node node) {
        String str = NodeUtils.nodeValue(node);
        if (str==null) return null;
        return Base64.decode(str);
    }

    /**
     * Return the owner document of a node, or the node itself if it is
     * a Document.
     */
    public static Document getOwnerDocument(Node node) {
        if (node==null) return null;
        if (node.getNodeType() == Node.DOCUMENT_NODE)
            return (Document) node;
        return node.getOwnerDocument();
    }


    /** Append <tt>theText</tt> data to an <tt>Element</tt>. */
    public static Text appendText(Element parent, String theText) {
        Text text = parent.getOwnerDocument().createTextNode(theText);
        parent.appendChild(text);
        return text;
    }

    /** Append the Base64 value of a byte[] array the given element */
    public static Text appendBase64Data(Element elem, byte[] bytes) {
        // Encodings of more than 32 bytes start on a new line after a CRLF. Shorter ones stay on
        // the same line as the start tag.
        if (bytes.length > 32)
            return appendText(elem, "\r\n"+Base64.encode(bytes));
        return appendText(elem, Base64.encode(bytes));
    }

    /** Append the Base64 value of a BigInteger, without a leading zero sign byte, to an Element. */
    public static Text appendBase64Data(Element elem, BigInteger bigInt) {
        // toByteArray is two's complement, so a value whose top bit is set gets a leading zero
        // sign byte. For example, 128 gives {0x00, 0x80}, which is written as {0x80}.
        byte bytes[] = bigInt.toByteArray();
        // A lone byte is kept even when it is zero, so zero is still written as one byte.
        if (bytes.length<2 || bytes[0]!=0)
            return appendBase64Data(elem, bytes);

        byte[] newBytes = new byte[bytes.length-1];
        System.arraycopy(bytes,1,newBytes,0,newBytes.length);
        return appendBase64Data(elem, newBytes);
    }

    /** Append the decimal string value of a BigInteger to the Element. */
    public static Text appendBigInteger(Element elem, BigInteger bigInt) {
        return appendText(elem, bigInt.toString());
    }

    /** Append the string value of a BigInteger (with radix) to the Element. */
    public static Text appendBigInteger(Element elem, BigInteger bigInt, int radix) {
        return appendText(elem, bigInt.toString(radix));
    }

    /**
     * Create a new RSA PublicKey from the modulus and exponent.
     */
     static RSAPublicKey newRSAPublicKey(BigInteger modulus, BigInteger exponent )
        throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus,exponent);
        return (RSAPublicKey)factory.generatePublic(spec);
    }

    /**
     * Find the RSAKeyValue under the given element.  If its parent has no
     * sec:RSAPublicKeyValue yet, build the public key from the modulus and
     * exponent and append its encoding there.
     */
    static void addRSAPublicKeyValue(Element keyInfo) {
        if (keyInfo==null) return;
        String tag = NodeUtils.getLocalName(keyInfo);

        int i;
        // Walks down KeyInfo, then KeyValue, then RSAKeyValue, starting at whatever level the
        // given element sits. A missing level ends the method with no change. The loop stops one
        // entry early because RSAKeyValue is the last step.
        for (i=0;i<TAG_HIERARCHY.length-1; i++) {
            if (TAG_HIERARCHY[i].equals(tag)) {
                keyInfo = NodeUtils.matchChildElement(keyInfo, TAG_HIERARCHY[i+1]);
                if (keyInfo==null)
                    return;
                tag = NodeUtils.getLocalName(keyInfo);
            }
        }

        // Only an RSAKeyValue reached this way is expanded. Any other key type is left as it is.
        if (!TAG_RSAKEYVALUE.equals(tag)) return;
        try {
            // The encoded key goes next to RSAKeyValue, inside KeyValue. An RSAPublicKeyValue
            // already there means the work is done, so nothing is added twice.
            Element keyValueElem = (Element) keyInfo.getParentNode();
            if (NodeUtils.matchChildElement(keyValueElem, TAG_RSAPUBLICKV)!=null)
                return;
            Element mod = NodeUtils.matchChildElement(keyInfo, TAG_MODULUS);
            if (mod==null) return;
            // The values are unsigned big-endian integers
            BigInteger modulus = new BigInteger(1, getBase64Data(mod));
            Element exp = NodeUtils.matchChildElement(keyInfo, TAG_EXPONENT);
            if (exp==null) return;
            BigInteger exponent = new BigInteger(1, getBase64Data(exp));
            // If the key cannot be built, the GeneralSecurityException is dropped and KeyValue
            // stays without RSAPublicKeyValue.
            Key key = newRSAPublicKey(modulus, exponent);
            appendBase64Data(
                sec.appendElement(keyValueElem, TAG_RSAPUBLICKV),
                key.getEncoded());

        } catch (GeneralSecurityException gse) {
        }
    }

    /**
     * Create a KeyValue sub-element under the given keyInfo element.
     * This is done if there is just a single public key.
     */
     public static Element appendKeyValue(Element keyInfo, RSAPublicKey pub) {
         Element keyValue = dsig.appendElement(keyInfo, TAG_KEYVALUE);
         Element rsaKeyValue = dsig.appendElement(keyValue,TAG_RSAKEYVALUE);
         // Modulus and exponent are written unsigned, without a leading zero sign byte.
         appendBase64Data(dsig.appendElement(rsaKeyValue, TAG_MODULUS),
                          pub.getModulus());
         appendBase64Data(dsig.appendElement(rsaKeyValue, TAG_EXPONENT),
                          pub.getPublicExponent());
        // RSAPublicKeyValue is placed inside KeyValue as a sibling of RSAKeyValue. That is the
        // spot addRSAPublicKeyValue checks, so a later call there adds nothing.
        appendBase64Data(sec.appendElement(keyValue,TAG_RSAPUBLICKV), pub.getEncoded());
        return keyValue;
    }

    /**
     * Add an X509Data element for the issuer of the certificate,
     * the subjectName, the SKI (subject key) and certificate itself.
     */
    public static Element appendX509Data(Element keyInfo, X509Certificate cert) {
        Element x509Data = dsig.appendElement(keyInfo, TAG_X509DATA);
        Element issuer = dsig.appendElement(x509Data, TAG_ISSUERSERIAL);
        appendText(dsig.appendElement(issuer, TAG_ISSUERNAME),
                  cert.getIssuerDN().getName());
        appendBigInteger(dsig.appendElement(issuer,TAG_SERIALNUMBER),
                        cert.getSerialNumber());
        appendText(dsig.appendElement(x509Data,TAG_SUBJECTNAME),
                   cert.getSubjectDN().getName());
        // X509SKI holds the key identifier of the SubjectKeyIdentifier extension: the OCTET STRING
        // inside the extension value's OCTET STRING, after their two 2-byte headers. A certificate
        // without that extension gets no X509SKI.
        byte[] ski = cert.getExtensionValue("2.5.29.14");
        if (ski != null)
            appendBase64Data(dsig.appendElement(x509Data, TAG_SKI), Arrays.copyOfRange(ski, 4, ski.length));
        Element certElem = dsig.appendElement(x509Data, TAG_CERTIFICATE);
        try {
            appendBase64Data(certElem, cert.getEncoded());
        } catch (CertificateEncodingException ce) {
            // If the certificate cannot be encoded, the element receives the fixed marker followed
            // by the exception text instead of Base64 data.
            appendText(certElem, "!@#$%^*()~ " + ce.toString());
        }
        return x509Data;
    }

    /**
     * Given a PublicKeyInfo shortform (i.e. a certificate or cert pair)
     * add the X509Data and possibly a RSAPublicKeyValue.
     */
    public static Element appendCertChain(Element keyInfo, byte[] data)
        throws CertificateException {
        // Called only to make sure certFactory is set before it is read below.
        getCertFactory();
        ByteArrayInputStream input = new ByteArrayInputStream(data);

        boolean isFirst = true;
        Element keyValue = null;

        // The data may hold one certificate or several. Only the first certificate's key becomes a
        // KeyValue, which is appended before any X509Data. Every certificate gets its own
        // X509Data. The RSAPublicKey cast throws ClassCastException for a non-RSA key. The result
        // is null if no certificate is parsed.
        for (X509Certificate cert : (Collection<X509Certificate>)
             certFactory.generateCertificates(input) ) {
            if (isFirst) {
                keyValue = appendKeyValue(keyInfo, (RSAPublicKey) cert.getPublicKey());
            }
            appendX509Data(keyInfo, cert);
            isFirst = false;
        }
        return keyValue;
    }

    /**
     * Core manipulation function.
     */
     public static Document produceDocument(Document[] nodes)
        throws CannotProcessException {
        DOMOperations.getInstance();
        XMLResource xmlr = ResourceFactory.getXMLResource();
        // Index 0 is not used, and input 1 is required.
        if (nodes.length<2)
            throw new IllegalArgumentException("Input 1 required for KeyInfoExpander");
        Document inDoc = nodes[1];
        Document cmsDoc= (nodes.length<3) ? null : nodes[2];

        Node root = inDoc.getDocumentElement();
        Document ret = xmlr.createDocument();
        Element keyInfo = dsig.appendElement(ret, TAG_KEYINFO);
        // The sec prefix is declared on the returned KeyInfo so that sec elements appended beneath
        // it have the binding in scope.
        keyInfo.setAttribute("xmlns:"+XMLSEC_PREFIX, XMLSEC_NAMESPACE_URI);

        try {
            // A root that is not KeyInfo is read as Base64 certificate data. The output then holds
            // only what appendCertChain writes.
            if (!TAG_KEYINFO.equals(NodeUtils.getLocalName(root))) {
                appendCertChain(keyInfo, getBase64Data(root));
                return ret;
            }

            // Only the X509Certificate inside the first X509Data child is looked up. If that
            // X509Data has none, no certificate expansion takes place.
            Element cert = NodeUtils.matchElementPath(root, new String[]{TAG_X509DATA,TAG_CERTIFICATE});
            boolean doCert = cert!=null;

            // Without a certificate, every child element is passed through. With one, the first
            // X509Data is replaced by the expansion of that certificate, and KeyValue children
            // before it are dropped because appendCertChain writes its own. Children after it are
            // passed through unchanged.
            for(Node child = root.getFirstChild(); child!=null;
                child = child.getNextSibling()){
                if (child.getNodeType()==Node.ELEMENT_NODE) {
                    String sType = NodeUtils.getLocalName(child);
                    if (!doCert) {
                        dsig.appendElement(keyInfo, (Element)child);
                    }
                    else if (TAG_X509DATA.equals(sType)) {
                        doCert = false;
                        appendCertChain(keyInfo, getBase64Data(cert));
                    }
                    else if (!TAG_KEYVALUE.equals(sType)) {
                        dsig.appendElement(keyInfo, (Element)child);
                    }
                }
            }
            // Runs after the copy so that a passed-through KeyValue holding only modulus and
            // exponent gets its RSAPublicKeyValue. A KeyValue built by appendKeyValue already has
            // one and is skipped.
            addRSAPublicKeyValue(keyInfo);

            return ret;
        } catch (RuntimeException rte) {
            throw rte;
        } catch (Exception err) {
            throw new CannotProcessException(err);
        }
    }

    /**
     * Each file goes into slot i+1, so the first argument becomes input 1, as produceDocument
     * expects. Any failure is printed to standard error.
     */
    public static void main(String[] args) {
        try {
            XMLResource xmlr = ResourceFactory.getXMLResource();

            Document[] inDocs = new Document[args.length+1];
            for(int i=0; i<args.length; i++) {
                try (FileInputStream fis = new FileInputStream(args[i])) {
                    inDocs[i+1] = xmlr.parseXML(fis);
                }
            }
            Document outDoc = produceDocument(inDocs);
            xmlr.publish(outDoc, System.out, 1);
        } catch (Throwable th) {
            th.printStackTrace(System.err);
        }
    }

}
