/*
 * Builds an XML X509Data element from a certificate or from encoded certificate bytes, or reads
 * one back from an existing element, and turns the result into a key info. The certificate
 * constructors create a fresh document through ResourceFactory. parseCert appends the X509Data
 * root, and addCert appends the children chosen by the usage flags; extra certificates in encoded
 * bytes go through addCertificate onto the same element. The element constructor instead scans
 * X509Certificate children and decodes them. In each path the first certificate becomes the
 * default x509, and certchain, when set, keeps all certificates in input order for makeKeyInfo.
 */
package com.fentelor.digsig.keys;

import com.prinenex.resource.ResourceFactory;
import com.fentelor.digsig.encode.EncodingDefinitions;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.util.DOMHelper;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class X509Data implements EncodingDefinitions {
    private static DOMHelper ops = DOMHelper.getInstance();

    public static final String TAG_X509Data = "X509Data";
    public static final String TAG_X509ISSUERSERIAL = "X509IssuerSerial";
    public static final String TAG_X509ISSUERNAME = "X509IssuerName";
    public static final String TAG_X509SERIALNUMBER = "X509SerialNumber";
    public static final String TAG_X509SUBJECTNAME = "X509SubjectName";
    public static final String TAG_X509SKI = "X509SKI";
    public static final String TAG_X509CERTIFICATE = "X509Certificate";

    /**
     * Usage flags are independent bits that select which child elements addCert writes: 0x0003
     * writes X509IssuerSerial and X509SubjectName only.
     */
    public static final short FLAG_USE_X509ISSUERSERIAL = 0x0001;
    public static final short FLAG_USE_X509SUBJECTNAME = 0x0002;
    public static final short FLAG_USE_X509SKI = 0x0004;
    public static final short FLAG_USE_X509CERTIFICATE = 0x0008;
    public static final short ALL_USAGE_FLAGS = (short) (FLAG_USE_X509ISSUERSERIAL | FLAG_USE_X509SUBJECTNAME | FLAG_USE_X509SKI | FLAG_USE_X509CERTIFICATE);
    public static final short DEFAULT_USAGE_FLAGS = ALL_USAGE_FLAGS;

    private short creationFlags = DEFAULT_USAGE_FLAGS;

    private X509Certificate x509 = null;
    private X509Certificate[] certchain = null; // may be null
    private X509CRL crl = null;
    private Element x509Data = null;
    /**
     * Set once certificate content has been appended or read from the element; addCertificate
     * checks it before appending a certificate of its own.
     */
    private boolean certIncluded = false;

    public X509Data(X509Certificate cert) throws CertificateException {
        this.x509 = cert;
        parseCert();
    }

    public X509Data(X509Certificate cert, short usageFlags) throws CertificateException {
        this.x509 = cert;
        this.creationFlags = usageFlags;
        // Only the four known bits count: 0x0010 & 0x000F is 0, so a value with none of them set
        // is rejected before any element is built.
        if ((creationFlags & ALL_USAGE_FLAGS) == 0) {
            throw new CertificateException("NO USAGES SPECIFIED (e.g. X509IssuerSerial)");
        }
        parseCert();
    }

    public X509Data(byte[] cert) throws CertificateException {
        this(cert, DEFAULT_USAGE_FLAGS);
    }

    public X509Data(byte[] cert, short usageFlags) throws CertificateException {
        this.creationFlags = usageFlags;
        ByteArrayInputStream certstr = new ByteArrayInputStream(cert);

        CertificateFactory x509f;

        x509f = null;

        CertificateFactory newx509f = null;

        // Parsing uses the SUN provider's factory; when that provider is not installed, the
        // NoSuchProviderException becomes a CertificateException and nothing is parsed.
        try {
            x509f = CertificateFactory.getInstance("X.509");

            // the SUN provider's factory is used for parsing
            newx509f = CertificateFactory.getInstance("X.509", "SUN");
        } catch (NoSuchProviderException e1) {
            // Need default Provider set to SUN for certificate parsing
            throw new CertificateException("Need Default Provider=SUN for error free X509 parsing");
        }

        // Every certificate in the bytes is read: for a chain of three, certchain gets length 3
        // and the loop fills it in stream order. An empty collection leaves a zero-length
        // certchain, a null x509 and no element.
        Collection oldCerts = newx509f.generateCertificates(certstr);
        certchain = new X509Certificate[oldCerts.size()];
        int x = 0;
        boolean DEFAULT_CERT = true;

        for (Object oldCert : oldCerts)
        {
            X509Certificate newCert = (X509Certificate) oldCert;
            certchain[x++] = newCert;

            // Only the first certificate goes through parseCert, which creates the element and
            // refuses a second call. Each later one is appended to that element by addCertificate
            // with the same flags, so with default flags each certificate adds its own
            // issuer-serial, subject, SKI and certificate children.
            if (DEFAULT_CERT)
            {
                x509 = newCert;
                parseCert();
                DEFAULT_CERT = false;
            } else
            {
                addCertificate(newCert, creationFlags);
            }
        }
    }

    public X509Data(X509CRL crl) throws CertificateException {
        this.crl = crl;
        parseCRL();
    }

    public X509Data(Element elem) throws CertificateException {
        this.x509Data = elem;
        parseElem();
    }

    public Element getElement() {
        return x509Data;
    }

    /**
     * Builds a new XKeyInfo in its own fresh document, separate from the X509Data element:
     * certificates first, then the key name, then a key value taken from the default certificate
     * only.
     */
    public XKeyInfo makeKeyInfo(String keyName)
            throws CertificateException {
        if (x509 == null) {
            throw new CertificateException("NO CERTIFICATE TO MAKE A KEYINFO FROM");
        }
        Document doc = ResourceFactory.getXMLResource().createDocument();
        XKeyInfo keyinfo = new XKeyInfo(doc);
        // certchain is set only by the byte and element constructors; objects built from a single
        // X509Certificate leave it null and contribute just that certificate.
        if (certchain != null) {
            for (int x = 0; x < certchain.length; x++) {
                keyinfo.addX509(certchain[x]);
            }
        } else {
            keyinfo.addX509(x509);
        }
        keyinfo.setKeyName(keyName);
        PublicKey key = x509.getPublicKey();
        // Only RSA public keys get a key value; any other key type makes the whole call throw
        // after the certificates and name were added.
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsakey = (RSAPublicKey) key;
            keyinfo.setKeyValue(new com.fentelor.digsig.keys.XRSAKeyValue(doc, rsakey));
        //@@ supports RSA only, other key types need their own handler here
        } else {
            throw new java.security.cert.CertificateException("No handler for " + key.getClass().toString() + "");
        }

        return keyinfo;
    }

    public java.security.cert.X509Certificate getCertificate() {
        return x509;
    }

    public X509Certificate[] getCertChain() {
        return certchain;
    }

    /**
     * x509Data is set here or by the element constructor, so calling this a second time, or after
     * parsing an element, throws.
     */
    private void parseCert() throws CertificateException {
        if (x509Data != null) {
            throw new CertificateException("CERTIFICATE ALREADY PARSED");
        }
        Document doc = ResourceFactory.getXMLResource().createDocument();
        x509Data = ops.appendElem(doc, TAG_X509Data);
        addCert(x509, x509Data, creationFlags);
    }


    /**
     * Appends the parts of the certificate selected by the usage flags
     * to the given X509Data element.
     */
    private void addCert(X509Certificate cert, Element x509Data, short usageFlags)
            throws CertificateException {
        Element cdata;
        Text text;
        Document doc = x509Data.getOwnerDocument();
        Element issuer;

        // Each flag is tested on its own, but the parts are always appended in the order
        // issuer-serial, subject name, SKI, certificate.
        if ((usageFlags & FLAG_USE_X509ISSUERSERIAL) != 0) {
            issuer = ops.appendElem(x509Data, TAG_X509ISSUERSERIAL);
            cdata = ops.appendElem(issuer, TAG_X509ISSUERNAME);
            text = doc.createTextNode(cert.getIssuerDN().getName());
            cdata.appendChild(text);

            cdata = ops.appendElem(issuer, TAG_X509SERIALNUMBER);
            BigInteger serial = cert.getSerialNumber();
            // The serial number is written in base 10: serial 0x1F appears as "31".
            text = doc.createTextNode(serial.toString(10));
            cdata.appendChild(text);
        }

        if ((usageFlags & FLAG_USE_X509SUBJECTNAME) != 0) {
            cdata = ops.appendElem(x509Data, TAG_X509SUBJECTNAME);
            text = doc.createTextNode(cert.getSubjectDN().getName());
            cdata.appendChild(text);
        }
        // The SubjectKeyIdentifier extension value is an OCTET STRING around the key identifier's
        // OCTET STRING; X509SKI holds the plain key identifier. A certificate without it gets none.
        byte[] ski = cert.getExtensionValue("2.5.29.14");
        if ((usageFlags & FLAG_USE_X509SKI) != 0 && ski != null) {
            cdata = ops.appendElem(x509Data, TAG_X509SKI);
            // For a 20-byte key identifier the extension value is 24 bytes, two 2-byte DER headers
            // followed by the identifier, so skipping 4 bytes leaves the 20-byte identifier.
            text = doc.createTextNode(EncodingHelper.encode(Arrays.copyOfRange(ski, 4, ski.length), 1));
            cdata.appendChild(text);
        }

        if ((usageFlags & FLAG_USE_X509CERTIFICATE) != 0) {
            cdata = ops.appendElem(x509Data, TAG_X509CERTIFICATE);
            // The whole DER encoding of the certificate is written with encoding 1, the encoding
            // parseElem decodes with.
            String base64 = EncodingHelper.encode(cert.getEncoded(), 1);
            text = doc.createTextNode(base64);
            cdata.appendChild(text);
            certIncluded = true;
        }
        return;
    }

    /**
     * Only direct children are examined, and only X509Certificate children are decoded;
     * issuer-serial, subject name, SKI and unknown children are accepted and skipped.
     */
    private void parseElem() throws CertificateException {
        NodeList nodes = x509Data.getChildNodes();
        Vector certs = new Vector(); // empty initially

        for (int x = 0; x < nodes.getLength(); x++) {
            Node node = nodes.item(x);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                if (ops.getLocalName(elem).equals(TAG_X509CERTIFICATE)) {
                    NodeList nchildren = elem.getChildNodes();
                    Text text = null;
                    for (int y = 0; y < nchildren.getLength(); y++) {
                        Node subnode = nchildren.item(y);
                        if (subnode.getNodeType() == Node.TEXT_NODE) {
                            text = (Text) subnode;
                            break;
                        }
                    }
                    // An X509Certificate element with no text child makes the whole parse fail.
                    if (text == null) {
                        throw new CertificateException("NO BASE64 ENCODED CERTIFICATE DATA");
                    }
                    byte[] certBytes = null;
                    certBytes = EncodingHelper.decode(text.getNodeValue(), 1);

                    ByteArrayInputStream certstr = new ByteArrayInputStream(certBytes);

                    CertificateFactory x509f;

                    x509f = null;
                    //may throw an exception if bad Cert

                    x509f = CertificateFactory.getInstance("X.509");
                    X509Certificate newcert = (X509Certificate) x509f.generateCertificate(certstr);
                    // The first decoded certificate becomes the default for makeKeyInfo and
                    // getCertificate, and certIncluded records that the element already carries a
                    // certificate.
                    if (x509 == null) {
                        x509 = newcert; // use first certificate as default
                        certIncluded = true;
                    }
                    certs.addElement(newcert);
                } else if (ops.getLocalName(elem).equals(TAG_X509ISSUERSERIAL)) {
                } else if (ops.getLocalName(elem).equals(TAG_X509SUBJECTNAME)) {
                } else if (ops.getLocalName(elem).equals(TAG_X509SKI)) {
                } else {
                }
            }
        }

        // Without any X509Certificate child, certchain and x509 stay null, so makeKeyInfo later
        // throws.
        if (certs.size() > 0) {
            certchain = new X509Certificate[certs.size()];
            certs.copyInto(certchain);
        }
    }

    private void parseCRL() {

    }

    /**
     * Make sure certificate is still in XML stream, e.g. after signature
     * made without certificate, and now adding signature with certificate
     *
     * @@ may corrupt currently existing signatures if already, if so, "ReSign" code will
     * need to be added
     */

    public void addCertificate(X509Certificate signer, short usageFlags)
            throws CertificateException {
        //@@ checks to see if certs were parsed from structure!

        if (((usageFlags & FLAG_USE_X509CERTIFICATE) != 0) && !certIncluded) {
            // Reached only when a certificate is requested and none is marked as present; the
            // certificate is appended before the other parts addCert adds.
            Document doc = x509Data.getOwnerDocument();
            Element cdata;
            Text text;
            cdata = ops.appendElem(x509Data, TAG_X509CERTIFICATE);
            String base64 = EncodingHelper.encode(signer.getEncoded(), 1);
            text = doc.createTextNode(base64);
            cdata.appendChild(text);
            certIncluded = true;
            // Clearing the bit stops addCert from appending the same certificate a second time in
            // this call.
            usageFlags &= ~FLAG_USE_X509CERTIFICATE;
        }

        // Appends the remaining selected parts for signer; when certIncluded was already true the
        // certificate bit is still set, so addCert appends the certificate itself.
        addCert(signer, x509Data, usageFlags);
    }
}
