package com.fentelor.xmlsig;

import com.fentelor.digsig.keys.X509Data;
import com.fentelor.digsig.keys.XHWKeyValue;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;
import com.fentelor.digsig.ops.XEnvelopedTransform;
import com.fentelor.digsig.ops.XPathTransform;
import com.fentelor.digsig.ops.XTransform;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.xmlsig.ops.DigSigner;
import com.fentelor.xmlsig.util.ElemId;
import com.fentelor.xmlsig.util.Helper;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* A class to add an XML Digital Signature to an XML document.
* The document supplied to the constructors is cloned; signing works on the clone.
* Signatures can then be verified using the {@link Verifier} class.
*
* <p>
*
* {@link #sign() sign()} produces an enveloping signature over the referenced nodes.
* {@link #sign(XPath) sign(XPath)} and {@link #sign(XPath,boolean) sign(XPath, boolean)}
* produce an enveloped signature and place it after or before the node selected
* by the XPath expression.
*
* @see Verifier
*/
public class Signer {
    /** Field doc           */
    private Document doc;
    /** Field digSigner     */
    private DigSigner digSigner;
    /** Field transforms     */
    private XTransform[] transforms = null;
    /** Field counter     */
    static int counter = 0;
    /** Field DEBUG        */
    private static boolean DEBUG = false;
    /** Field DEFAULT_NAMESPACES       */
    private static final String[] DEFAULT_NAMESPACES = {
        "dsig", "http://www.w3.org/2000/09/xmldsig#", "xs", "http://www.w3.org/2000/10/XMLSchema", 
        "xsi", "http://www.w3.org/2000/10/XMLSchema-instance"
    };
    /** Field ENVELOPED           */
    private static int ENVELOPED = 1;
    /** Field ENVELOPING           */
    private static int ENVELOPING = 2;

    /**
     *Constructor for the Signer object.
     *
     * @param original_doc the XML document to sign. It is cloned and <u><i>not changed</i></u>.
     * @param sk the Private Key used for producing the signature.
     * @param vk the Public Key to be placed in the signature, or null.
     *
     * @exception InvalidKeyException
     * @exception NoSuchAlgorithmException
     */
    public Signer(Document original_doc, PrivateKey sk, PublicKey vk)
            throws InvalidKeyException, NoSuchAlgorithmException {
        create(original_doc, sk, vk);
    }

    /**
     *Constructor for the Signer object. No public key is placed in the signature.
     *
     * @param original_doc the XML document to sign. It is cloned and <u><i>not changed</i></u>.
     * @param sk the Private Key used for producing the signature.
     *
     * @exception InvalidKeyException
     * @exception NoSuchAlgorithmException
     */
    public Signer(Document original_doc, PrivateKey sk)
            throws InvalidKeyException, NoSuchAlgorithmException {
        create(original_doc, sk, null);
    }


    /**
     *Constructor for the Signer object.
     *
     * @param original_doc the XML document to sign. It is cloned and <u><i>not changed</i></u>.
     * @param sk the Private Key used for producing the signature.
     * <b>The public key is taken from the end-entity certificate chain[0].</b>
     * @param chain the certificates to be placed in the signature, starting with the end-entity certificate.
     * @exception InvalidKeyException
     * @exception NoSuchAlgorithmException
     * @exception CertificateException
     */
    public Signer(Document original_doc, PrivateKey sk,
                  X509Certificate[] chain)
            throws InvalidKeyException, NoSuchAlgorithmException,
                   CertificateException {
        create(original_doc, sk, null);
        setCertificateChain(chain);
        setVerifyingKey(chain[0].getPublicKey());
    }

    /**
     *Constructor for the Signer object.
     *
     * @param original_doc the XML document to sign. It is cloned and <u><i>not changed</i></u>.
     * @param sk the Private Key used for producing the signature.
     * <b>The public key is taken from the certificate supplied.</b>
     * @param cert the certificate to be placed in the signature.
     * @exception InvalidKeyException
     * @exception NoSuchAlgorithmException
     * @exception CertificateException
     */
    public Signer(Document original_doc, PrivateKey sk,
                  X509Certificate cert)
            throws InvalidKeyException, NoSuchAlgorithmException,
                   CertificateException {
        create(original_doc, sk, null);
        setCertificate(cert);
        setVerifyingKey(cert.getPublicKey());
    }

    /**
     *
     * Sign the document with an enveloping signature.
     * If no reference has been added, the whole document ("/") is referenced.
     *
     * @return the document produced by the signer, containing the signature.
     * @exception SignatureException
     * @exception InvalidKeyException
     * @exception NoSuchAlgorithmException
     * @exception XPathException
     */
    public Document sign()
            throws SignatureException, InvalidKeyException,
                   NoSuchAlgorithmException, XPathException {
        try {
            return doSign(ENVELOPING, null);
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.toString());
        }
    }

    /**
     *
     * Sign with an enveloped signature and append the signature as the last child
     * of the node selected by the XPath expression.
     *
     * <p>
     *
     * For example:
     * <code>
     * XPath xpath = new XPath("/ProvisioningService/IntProvisioningRequest/saml:Assertion",
     * new String[] { "saml", "urn:oasis:names:tc:SAML:1.0:assertion"});<br>
     * signer.sign(xpath);
     * </code>
     *
     * @param xpath the XPath expression selecting the node to place the signature in.
     * @return the copy of the document with the XML Digital Signature Element added.
     *
     * @exception SignatureException
     * @exception InvalidKeyException
     * @exception NoSuchAlgorithmException
     * @exception XPathException
     *
     */
    public Document sign(XPath xpath)
            throws SignatureException, InvalidKeyException,
                   NoSuchAlgorithmException, XPathException {
        return sign(xpath, false);
    }

    /**
     *
     * Sign with an enveloped signature placed relative to the node selected by the XPath expression.
     *
     * @param xpath       the xpath
     * @param before if true, the signature is inserted before the selected node as a child of the
     * document element; if false, it is appended to the selected node
     * @return the copy of the document with the XML Digital Signature Element added.
     *
     * @exception SignatureException
     * @exception InvalidKeyException
     * @exception NoSuchAlgorithmException
     * @exception XPathException
     */
    public Document sign(XPath xpath, boolean before)
            throws SignatureException, InvalidKeyException,
                   NoSuchAlgorithmException, XPathException {
        if (DEBUG) {
            Helper.dump(this, "sign(xpath) doc", doc);
        }
        /*
         * First, we'll run the transform to get the node-set for
         * computing the digest.
         */
        String theRef = "#xpointer(" + xpath.getXPath() + ")";
        String[] namespaces = xpath.getNamespaces();
        Node theNode = XPathTransform.evalXPointer(doc.getDocumentElement(),
                                                   theRef, namespaces);

        if (DEBUG) {
            Helper.dump(this, "sign(xpath) result", theNode);
        }
        if (theNode == null) {
            throw new XPathException("XPath expression '" + xpath.getXPath()
                                     + "'" + " evaluates to nothing");
        }
        Node element = theNode;
        short nodeType = theNode.getNodeType();

        if (nodeType == Node.DOCUMENT_NODE) {
            element = ((Document) theNode).getDocumentElement();
        } else if (nodeType == Node.DOCUMENT_FRAGMENT_NODE) {
            throw new XPathException("XPath expression '" + xpath.getXPath()
                                     + "'" + " does not evaluate to "
                                     + "a single node");
        }
        if (element == null) {    // a double check to deflate any horendous "null.foo()" exceptions
            throw new XPathException("XPath expression '" + xpath.getXPath()
                                     + "'" + " evaluates to nothing");
        }
        Document signatureDoc = null;

        try {
            Node beforeParent=null;
            if (!before)
                beforeParent = element;
            else
                beforeParent = element.getParentNode();
            signatureDoc = doSign(ENVELOPED, beforeParent);
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        Node importedSig =
                doc.importNode(signatureDoc.getDocumentElement(), true);

        try {
            if (!before)
                element.appendChild(importedSig);
            else
                doc.getDocumentElement().insertBefore(importedSig, element);
        } catch (DOMException e) {
            String msg = before ? "before" : "after" ;
            throw new XPathException("Cannot insert signature " + msg  + " '" 
                                     + xpath.getXPath() + "'");
        }
        return doc;
    }

    /**
     * Adds a reference for every XPath expression and signs them.
     *
     * @param signingStyle ENVELOPED or ENVELOPING
     * @param placementRoot the node passed to the signer as placement root
     * @return the document with the signature element
     * @exception SignatureException
     * @exception InvalidKeyException
     * @exception NoSuchAlgorithmException
     * @exception InvalidKeySpecException
     * @exception XPathException
     */
    private Document doSign(int signingStyle, Node placementRoot)
            throws SignatureException, InvalidKeyException,
                   NoSuchAlgorithmException, InvalidKeySpecException,
                   XPathException {

        if (refs.size() == 0) {
            addReference(new XPath("/", DEFAULT_NAMESPACES));
        }
        XTransform[] transforms = null;

        if (signingStyle == ENVELOPING) {
        } else if (signingStyle == ENVELOPED) {
            transforms = new XTransform[1];
            transforms[0] = new XEnvelopedTransform();
        }
        int n = refs.size();

        for (int i = 0; i < n; i++) {
            XPath xpath = (XPath) refs.elementAt(i);

            checkXPathExpression(xpath);
            /*
             * First, we'll run the transform to get the node-set for
             * computing the digest.
             */
            if (DEBUG) {
                Helper.dump(this, "xpath input", doc.getDocumentElement());
            }
            String theRef = "";
            Node theNode;

            try {
                theNode =  XPathTransform.evalXPointer(
                                        doc.getDocumentElement(),
                                        "#xpointer(" + xpath.getXPath() + ")",
                                        xpath.getNamespaces());
            } catch (NullPointerException e) {
                throw new XPathException("XPathExpression is broken. "
                                         + "Cannot evaluate '" + xpath.getXPath() + "'.");
            }

            if (DEBUG) {
                Helper.dump(this, "xpath result", theNode);
            }
            if (theNode == null) {
                throw new XPathException("XPathExpression '"
                                         + xpath.getXPath() + "'"
                                         + " evaluates to nothing");
            }
            Element element = null;
            short nodeType = theNode.getNodeType();

            if (nodeType == Node.DOCUMENT_NODE) {
                element = ((Document) theNode).getDocumentElement();

            } else if (nodeType == Node.DOCUMENT_FRAGMENT_NODE) {
                throw new XPathException("XPath expression '"
                                         + xpath.getXPath() + "'"
                                         + " does not evaluate to "
                                         + "a single node");
            } else {
                element = (Element) theNode;
            }
            if (element == null) {   // need to double check for evil empty's
                throw new XPathException("XPathExpression '"
                                         + xpath.getXPath() + "'"
                                         + " evaluates to nothing");
            }
            Element obj = null;

            if (signingStyle == ENVELOPED) {
                /*
                 * An Enveloped signature is just a reference
                 * to the enveloping document (aka us!).
                 */
                obj = element;
                theRef = "xpointer(" +  xpath.getXPath() + ")";
            } else if (signingStyle == ENVELOPING) {
                theRef = generateId();
                ElemId objWrap = new ElemId(element, theRef);

                obj = digSigner.addObject(objWrap);
            }
            digSigner.addReference("#" + theRef, transforms, obj)
                    .setNamespaces(xpath.getNamespaces());
        }
        return digSigner.sign(placementRoot);
    }

    /**
     *  Checks the xpath expression <i>without</i> looking into the XML document.
     *  Empty expressions, expressions using "here()" and relative expressions
     *  starting with ".." are rejected.
     *
     * @param xpath       the xpath
     *
     * @exception XPathException
     */
    private void checkXPathExpression(XPath xpath) throws XPathException {
        String xpathStr = xpath.getXPath();

        if (DEBUG) {
            System.out.println("Checking " + xpathStr);
        }
        if ("".equals(xpathStr)) {
            throw new XPathException("Empty XPath expression is not allowed");
        }
        if (xpathStr.indexOf("here()") != -1) {
            throw new XPathException(
                    "'here()' function cannot be used. "
                    + "Expression '" + xpathStr + "' is illegal.");
        }
        if (xpathStr.startsWith("..")) {
            throw new XPathException(
                    "Relative XPath expression '" + xpathStr
                    + "' is not allowed");
        }
    }



    /**
     * Generates a new object id of the form "ID" followed by a counter.
     */
    private String generateId() {
        return "ID" + counter++;
    }

    /**
     * The XPath expressions to reference in the signature.
     */
    private Vector refs = new Vector();

    /**
     * Adds an XPath expression indicating a node to produce a signature over.
     * For example:
     * <code>
     * XPath xpath = new XPath("/ProvisioningService/IntProvisioningRequest/saml:Assertion",
     * new String[] { "saml", "urn:oasis:names:tc:SAML:1.0:assertion"})
     * </code>
     *
     * @param xpath the XPath expression to sign
     */
    public void addReference(XPath xpath) {
        refs.addElement(xpath);
    }

    /**
     * Sets up the signer.
     *
     * @param original_doc the XML document to sign. It is <u><i>not changed</i></u>;
     * a clone of it is kept.
     *
     * @param sk the Private Key used for producing the signature.
     * @param vk the Public Key to be placed in the signature, or null.
     *
     * @exception InvalidKeyException
     * @exception NoSuchAlgorithmException
     */
    private void create(Document original_doc, PrivateKey sk, PublicKey vk)
            throws InvalidKeyException, NoSuchAlgorithmException {
        if (original_doc == null) {
            throw new IllegalArgumentException("document cannot "
                                               + "be null");
        }
        if (sk == null) {
            throw new IllegalArgumentException("signing key cannot "
                                               + "be null");
        }
        doc = (Document) original_doc.cloneNode(true);
        digSigner = new DigSigner(doc);
        setSigningKey(sk);
        if (vk != null) {
            setVerifyingKey(vk);
        }
        // Always use SHA1
        digSigner.setDigestAlgorithm("SHA1");
    }


    /**
     * Sets the signing key.
     *
     * @param sk the new signing key
     * @exception InvalidKeyException
     */
    private void setSigningKey(PrivateKey sk) throws InvalidKeyException {
        if (sk instanceof RSAPrivateKey) {
            RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) sk;
            XRSAKeyValue keyValue = new XRSAKeyValue(null, rsaPrivateKey);
            XKeyInfo keyInfo = new XKeyInfo((Document) null);

            keyInfo.setKeyValue(keyValue);
            digSigner.setSigningKey(keyInfo);
        } else if (sk instanceof HardwarePrivateKey) {
            URL url = ((HardwarePrivateKey) sk).getURL();
            XHWKeyValue keyValue = new XHWKeyValue(url);
            XKeyInfo keyInfo = new XKeyInfo((Document) null);

            keyInfo.setKeyValue(keyValue);
            digSigner.setSigningKey(keyInfo);
        } else {
            throw new InvalidKeyException("Illegal key type: " + sk);
        }
    }

    /**
     *   Sets the verifying key
     *
     * @param vk the new verifying key
     */
    private void setVerifyingKey(PublicKey vk) throws InvalidKeyException {
        Element keyElem = null;

        if (vk instanceof RSAPublicKey) {
            Document empty_doc =
                    ResourceFactory.getXMLResource().createDocument();
            XRSAKeyValue keyValue = new XRSAKeyValue(empty_doc,
                                                     (RSAPublicKey) vk);

            try {
                XMLResource xmlResource = ResourceFactory.getXMLResource();

                if (DEBUG) {
                    xmlResource.publish(keyValue.getElement(), System.out);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            XKeyInfo keyInfo = new XKeyInfo(empty_doc);

            keyInfo.setKeyName("Public Key");;
            keyInfo.setKeyValue(keyValue);
            keyElem = keyInfo.getElement();
            digSigner.setVerifyingKey(keyElem);
        } else {
            throw new InvalidKeyException("key must be RSA");
        }
    }

    /**
     * Sets the certificate if only the end entity certificate is used.
     *
     * @param cert the new certificate
     *
     * @exception CertificateException
     */
    private void setCertificate(X509Certificate cert)
            throws CertificateException {
        if (cert == null) {
            throw new IllegalArgumentException("certificate "
                                               + "cannot be null");
        }
        X509Data data = new X509Data(cert);
        Element x509DataElem = data.getElement();

        digSigner.setCertificate(x509DataElem);
    }

    /**
     * Sets the certificate chain.
     *
     * @param chain chain of certificates starting with the end entity certificate.
     * @exception CertificateException
     */
    private void setCertificateChain(X509Certificate[] chain)
            throws CertificateException {

        if (chain == null) {
            throw new IllegalArgumentException("chain cannot be null");
        }
        if (chain[0] == null) {
            throw new IllegalArgumentException("certificate cannot "
                                               + "be null");
        }
        X509Data data = new X509Data(chain[0]);

        for (int i = 1; i < chain.length; i++) {
            data.addCertificate(chain[i], X509Data.FLAG_USE_X509CERTIFICATE);
        }
        Element x509DataElem = data.getElement();

        digSigner.setCertificate(x509DataElem);
    }
}
