package com.fentelor.xmlsig;

import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.keys.X509Data;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.digsig.ops.DigVerifier;
import com.fentelor.digsig.ops.IdRequiredException;
import com.fentelor.digsig.ops.InvalidAlgorithmException;
import com.fentelor.digsig.ops.XPathTransform;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.xmlsig.util.Helper;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class which takes an XML document and verifies the XML Digital Signature
 * found at the XPath expression given to the constructor.
 *
 * @see Signer
 */
public class Verifier {
    /** Field digVerifier      */
    private DigVerifier digVerifier;
    /** Field workDoc      */
    private Document workDoc;
    /** Field verifyingKey      */
    private PublicKey verifyingKey = null;
    /** Field signatureLocation      */
    private XPath signatureLocation = null;
    /** Field DEBUG      */
    private static boolean DEBUG = false;
    /** Field ops      */
    private static DOMHelper ops = DOMHelper.getInstance();
    /** Field opsDoc      */
    private static Document opsDoc =
            ResourceFactory.getXMLResource().createDocument();
    /** Field xPathScope      */
    private static Element xPathScope = opsDoc.createElementNS(null, "foo");

    static {
        ops.setNamespace(xPathScope, "dsig", "http://www.w3.org/2000/09/xmldsig#");
    }

    /**
     * Constructor for the Verifier object
     *
     * @param original_doc the signed document; a copy of it is used
     * @param signatureLocation XPath expression indicating the Signature element,
     * <i>e.g.</i> "/doc/Signature"
     *
     * @exception XPathException
     * @exception NoSuchAlgorithmException
     * @exception InvalidAlgorithmException
     */
    public Verifier(Document original_doc, XPath signatureLocation)
            throws XPathException, NoSuchAlgorithmException,
                   InvalidAlgorithmException {
        if (original_doc == null) {
            throw new IllegalArgumentException("document cannot "
                                               + "be null");
        }
        if (signatureLocation == null) {
            throw new IllegalArgumentException("signature location "
                                               + "cannot be null");
        }
        workDoc = ResourceFactory.getXMLResource().createDocument();

        Node documentElement =
                workDoc.importNode(original_doc.getDocumentElement(), true);

        workDoc.appendChild(documentElement);
        this.signatureLocation = signatureLocation;
        digVerifier = spawnNewDigVerifier();
    }


    /**
     * Creates a verifier over a fresh copy of the document.
     *
     * @return the new verifier
     * @exception XPathException
     * @exception NoSuchAlgorithmException
     * @exception InvalidAlgorithmException
     */
    private DigVerifier spawnNewDigVerifier()
            throws XPathException, NoSuchAlgorithmException,
                   InvalidAlgorithmException {
        Document originalDoc = ResourceFactory.getXMLResource()
                .createDocument();
        Node docElement =
                originalDoc.importNode(workDoc.getDocumentElement(),
                        true);

        originalDoc.appendChild(docElement);

        // Check this is a Signature
        Node sigNode = evalX(signatureLocation);

        checkIs(signatureLocation, sigNode, "Signature");

        return new DigVerifier(originalDoc, sigNode);
    }


    /**
     * Checks that the node exists and has the given local name.
     *
     * @param xpath the expression the node was found with
     * @param node the node to check
     * @param nodeName the expected local name
     * @exception XPathException
     */
    private void checkIs(XPath xpath, Node node, String nodeName)
            throws XPathException {
        if (node == null) {
            throw new XPathException(xpath.getXPath()
                                     + " does not evaluate to anything");
        }
        String localName = node.getLocalName();

        if (!nodeName.equals(localName)) {
            throw new XPathException(xpath.getXPath() + " does not contain "
                                     + nodeName + ", found " + localName);
        }
    }

    /**
     * Verifies the signature with the key used before or, if there is none,
     * with the public key from the KeyInfo element of the signature.
     *
     * @return         true, if verified
     * @exception InvalidKeyException
     * @exception XPathException
     * @exception NoSuchAlgorithmException
     * @exception SignatureException
     */
    public boolean verify()
            throws InvalidKeyException, XPathException, NoSuchAlgorithmException,
                   SignatureException {
        if (verifyingKey == null) {
            verifyingKey = getVerifyingKey();
            if (verifyingKey == null) {
                throw new InvalidKeyException("No verification key set");
            }
        }
        return verify(verifyingKey);
    }


    /**
     * Verifies with the supplied public key.
     *
     * @param verifyingKey    public key
     * @return        true, if verified
     * @exception InvalidKeyException
     * @exception XPathException
     * @exception NoSuchAlgorithmException
     * @exception SignatureException
     */
    public boolean verify(PublicKey verifyingKey)
            throws InvalidKeyException, XPathException, NoSuchAlgorithmException,
                   SignatureException {
        if (verifyingKey == null) {
            throw new InvalidKeyException("No verification key set");
        }
        if (verifyingKey instanceof RSAPublicKey) {
        } else {
            throw new InvalidKeyException("key must be RSA");
        }
        if (DEBUG) {
            try {
                System.out.println(EncodingHelper.encode(
                            verifyingKey.getEncoded(),
                            1));
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        Document empty_doc =
                ResourceFactory.getXMLResource().createDocument();
        Node docElement = empty_doc.importNode(workDoc.getDocumentElement(), true);
        empty_doc.appendChild(docElement);
        XRSAKeyValue xrsa
                = new XRSAKeyValue(empty_doc, (RSAPublicKey) verifyingKey);
        XKeyInfo keyInfo = new XKeyInfo(empty_doc);

        keyInfo.setKeyValue(xrsa);
        // Check the digest and signature for each signature
        int sigN = digVerifier.getNumberOfSignatures();

        for (int i = 0; i < sigN; i++) {
            try {
                if (!digVerifier.verifySignatureAndReferences(i, keyInfo)) {
                    try {
                        digVerifier = spawnNewDigVerifier();
                    } catch (InvalidAlgorithmException e) {
                        throw new NoSuchAlgorithmException(e.toString());
                    }
                    return false;
                }
            } catch (IdRequiredException e) {
                throw new XPathException(e.toString());
            } catch (InvalidKeySpecException e) {
                throw new InvalidKeyException(e.toString());
            }
        }
        try {
            digVerifier = spawnNewDigVerifier();
        } catch (InvalidAlgorithmException e) {
            throw new NoSuchAlgorithmException(e.toString());
        }
        return true;
    }

    /**
     * Gets the public key from the KeyInfo element
     * in the signature.
     *
     * @return the public key, or null if the KeyInfo holds none
     * @exception XPathException
     */
    public PublicKey getVerifyingKey() throws XPathException,
            InvalidKeyException {
        String[] namespaces = signatureLocation.getNamespaces();
        String signatureLocationString = signatureLocation.getXPath();
        XPath xPath = new XPath(signatureLocationString, namespaces);

        xPath.addNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
        xPath.setXPath(signatureLocationString + "/ds:KeyInfo");
        Node keyInfoElem = evalX(xPath);

        checkIs(xPath, keyInfoElem, "KeyInfo");
        XKeyInfo keyInfo = new XKeyInfo((Element) keyInfoElem);

        try {
            return keyInfo.getKeyValue() == null ? null : keyInfo.getAsPublicKey();
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e.toString());
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.toString());
        }
    }

    /**
     * Returns the certificate of the first X509Data in the KeyInfo element
     * in the signature.
     *
     *
     * @return         The certificate value, or null if there is none
     * @exception XPathException
     */
    public X509Certificate getCertificate() throws XPathException {
        Enumeration certEnumeration = getCertCommon().enumX509Data();

        while (certEnumeration.hasMoreElements()) {
            X509Data x509Data = (X509Data) certEnumeration.nextElement();

            return x509Data.getCertificate();
        }
        return null;
    }

    /**
     * Gets the certificate chain of the first X509Data in the KeyInfo element
     * in the signature.
     *
     * @return         The certChain value, or null if there is none
     * @exception XPathException
     */
    public X509Certificate[] getCertificateChain() throws XPathException {
        Enumeration certEnumeration = getCertCommon().enumX509Data();

        while (certEnumeration.hasMoreElements()) {
            X509Data x509Data = (X509Data) certEnumeration.nextElement();

            return x509Data.getCertChain();
        }
        return null;
    }


    /**
     *
     * @return         the KeyInfo of the signature
     * @exception XPathException
     */
    private XKeyInfo getCertCommon() throws XPathException {
        String[] namespaces = signatureLocation.getNamespaces();
        String signatureLocationString = signatureLocation.getXPath();
        XPath xPath = new XPath(signatureLocationString, namespaces);

        xPath.addNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
        xPath.setXPath(signatureLocationString + "/ds:KeyInfo");
        Node keyInfoElem = evalX(xPath);

        checkIs(xPath, keyInfoElem, "KeyInfo");
        return new XKeyInfo((Element) keyInfoElem);
    }

    /**
     *Evaluates the XPath expression
     * on a <b>copy</b> of the document passed into this Verifier.
     *
     * @param xpath
     * @exception XPathException
     * @return Node resolved
     */
    private Node evalX(XPath xpath) throws XPathException {
        if (DEBUG) {
            Helper.dump(this, "enter evalX(xpath) orig doc is sstill", workDoc);
        }

        Document srcDoc = ResourceFactory.getXMLResource().createDocument();
        Node docElement = srcDoc.importNode(workDoc.getDocumentElement(), true);

        srcDoc.appendChild(docElement);
        if (DEBUG) {
            Helper.dump(this, "afore xpath is " + xpath.getXPath(),
                        (Element) null);
            Helper.dump(this, "afore doc is ", srcDoc);
        }

        Node res = null;

        try {
            res = XPathTransform.evalXPointer(srcDoc.getDocumentElement(),
                                              "#xpointer(" + xpath.getXPath()
                                              + ")", xpath.getNamespaces());
        } catch (NullPointerException e) {
            throw new XPathException("XPathExpression is broken. "
                                     + "Cannot evaluate '" + xpath.getXPath() + "'.");
        }
        if (res == null) {
            throw new XPathException("'" + xpath.getXPath() + "'"
                                     + " evaluates to nothing");
        }

        if (DEBUG) {
            Helper.dump(this, "evalX(xpath) result", res);
        }

        Node theNode = res;
        short nodeType = res.getNodeType();

        if (nodeType == Node.DOCUMENT_NODE) {
            theNode = ((Document) res).getDocumentElement();
        } else if (nodeType == Node.DOCUMENT_FRAGMENT_NODE) {
            theNode = res.getFirstChild();
        }
        if (theNode == null) {
            throw new XPathException("'" + xpath.getXPath() + "'"
                                     + " evaluates to nothing");
        }

        if (DEBUG) {
            Helper.dump(this, "evalX(xpath) orig doc is still", workDoc);
        }

        return theNode;
    }
}
