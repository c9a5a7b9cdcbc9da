/*
 * Builds an XML signature over a DOM document or element and inserts it into that document. A
 * constructor either parses an existing Signature element into a Signature model or starts an
 * empty one. Callers then set a key, add references and target elements, and finally call sign.
 * sign canonicalizes SignedInfo against a context node, signs those bytes, and clones the
 * serialized Signature into the document. The model and the queued objects are the state shared
 * between the setup calls and sign, so setup must come first.
 */
package com.fentelor.digsig.ops;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.definitions.DigSigDefinitions;
import com.fentelor.digsig.elements.Reference;
import com.fentelor.digsig.elements.Signature;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.resource.ResourceFactory;

import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DigSigner implements DigSigDefinitions {
    private static DOMHelper ops = DOMHelper.getInstance();
    static final boolean DEBUG = false;
    public static final String[] COMPAT_NAMESPACE_URIs = {
        "http://www.w3.org/TR/2000/WD-xmldsig-core-20000601/"};
    private Document doc;
    /**
     * Null after the Document constructor; sign uses it to choose both the canonicalization
     * context and where the new Signature is inserted.
     */
    private Element element;
    private Signature signature;

    public DigSigner(Element el) {
        doc = el.getOwnerDocument();
        element = el;
        construct();
    }

    public DigSigner(Document doc) {
        objects = new Vector();
        this.doc = doc;
        element = null;
        construct();
    }


    /**
     * Must run after element is assigned. An element that Signature.canHandle accepts is parsed so
     * its content is reused; anything else, including null, starts an empty Signature.
     */
    private void construct() {
        objects = new Vector();
        if (element != null && Signature.canHandle(element)) {
            signature = Signature.fromDOM(element);
        } else {
            signature = new Signature();
        }
    }

    /**
     * Builds a Document from the current model each call, so setSignatureValue is reflected; sign
     * clones the result with doc as owner before inserting it.
     */
    public Element getElement() {
        // shortcut
        return signature.toDOM().getDocumentElement();
    }

    public Element getSignedInfoElement() {
        // shortcut
        return signature.getSignedInfo().toDOM().getDocumentElement();
    }

    /**
     * The steps run in a fixed order: pick the context node, attach the queued objects,
     * canonicalize, sign, then insert. The key check comes after canonicalization, so the objects
     * are already attached when InvalidKeyException is thrown.
     */
    public void sign() throws SignatureException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // The context node is the document root when no element was given, or the parent of an
        // element named Signature (the root if it is detached); otherwise it is the element
        // itself.
        Node docNode;
        if(element == null) {
            docNode = doc.getDocumentElement();
        } else if("Signature".equals(ops.getLocalName(element))){
            Node par = element.getParentNode();
            if(par == null) {
                docNode = doc.getDocumentElement();
            } else {
                docNode = par;
            }
        } else {
            docNode = element;
        }

        // Moves the targets queued by addSigTarget into the model before SignedInfo is
        // canonicalized.
        signature.addObjects(objects);
        byte[] canonicalForm = signature.getSignedInfo().getCanonicalForm(docNode);

        XKeyInfo signingKey = signature.getSigningKey();
        if (signingKey != null) {

            byte[] sig = signingKey.getKeyValue().signData(canonicalForm);
            signature.setSignatureValue(sig);
            Element sig_el = getElement();
            Node sigNode = ResourceFactory.getXMLResource().cloneWithOwner(doc, sig_el, true);
            // With no element, the signature goes under the root, or under doc itself when doc has
            // no root yet.
            if(element == null) {
                (docNode == null ? doc : docNode).appendChild(sigNode);
            } else if("Signature".equals(ops.getLocalName(element))){
                // An existing Signature is replaced by removing it and appending the new one as
                // the parent's last child. Example: children A, Signature, B end up as A, B,
                // Signature.
                Node par = element.getParentNode();
                if(par == null) {
                    doc.getDocumentElement().appendChild(sigNode);
                } else {
                    par.removeChild(element);
                    par.appendChild(sigNode);
                }
            } else {
                // Otherwise the signature becomes the signed element's last child.
                element.appendChild(sigNode);
            }
        } else {
            throw new InvalidKeyException("No signing key set");
        }
    }


    public void setDigestAlgorithm(String algoAlias) throws NoSuchAlgorithmException {
        signature.getSignedInfo().setDigestAlgorithm(algoAlias);
    }

    public void setSigningKey(XKeyInfo key) {
        signature.setSigningKey(key);
    }

    public void setSigningKey(Element key) {
        signature.setSigningKey(key);
    }

    Node verifyingKey = null;
    public void setVerifyingKey(Element key) {
        /*
        <KeyInfo>
            <KeyValue>
                <RSAKeyValue>
                    <Modulus>uBVwN2x6tq79fHO9z/D0o+................w==</Modulus>
                    <Exponent>AQAB</Exponent>
                </RSAKeyValue>
                </KeyValue>
        </KeyInfo>
        */

        Element xnode = doc.createElementNS(null, "x");
        ops.setNamespace(xnode,"dsig","http://www.w3.org/2000/09/xmldsig#");

        // The path ".//" searches only below key, so pass the KeyInfo or another ancestor rather
        // than the KeyValue itself. A key with no match is rejected with IllegalArgumentException.
        Node kvn = XPathAPI.evaluateToNode(".//dsig:KeyValue", key, xnode);
        if (kvn != null) {
            signature.getKeyInfo().setVerifyingKey(kvn);
        } else {
            throw new IllegalArgumentException(key.toString());
        }
    }

    private Vector objects;
    public void addSigTarget(Element e) throws IdRequiredException, NoSuchAlgorithmException {
        String id = e.getAttribute("Id");

        // DOM getAttribute returns an empty string for a missing attribute, so the length check is
        // what rejects an element without an Id.
        if (id == null || id.length() == 0) {
            throw new IdRequiredException("Id required for referencing elements for signature");
        }
        objects.addElement(e);
        // digest the target where it will stand: in an Object of the Signature
        Element obj = ops.appendElem(ops.appendElem(ResourceFactory.getXMLResource().createDocument(), "Signature"), "Object");
        // The Reference URI is the raw Id value. setTarget replaces the default target with a deep
        // copy placed under a scratch Signature/Object, so e itself is not moved.
        addReferenceReturnRef(id).setTarget((Element) obj.appendChild(obj.getOwnerDocument().importNode(e, true)));
    }

       private Reference addReferenceReturnRef(String uri) throws NoSuchAlgorithmException,
                       NoSuchElementException {
                   return addReferenceReturnRef(uri, (XTransform[]) null);
               }

               private Reference addReferenceReturnRef(String uri, XTransform[] tranforms)
                       throws NoSuchAlgorithmException,
                       NoSuchElementException {
                   Reference r = signature.getSignedInfo().addReference(uri, tranforms); //XXX throws
                   r.setTarget(element);
                   return r;
               }


    public void addReference(URL url) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("Not implemented");
    }

    public void addReference(String uri) throws NoSuchAlgorithmException, NoSuchElementException {
        addReference(uri, (XTransform[]) null);
    }

    public void addReference(String uri, Element context) throws NoSuchAlgorithmException, NoSuchElementException {
        addReference(uri, (XTransform[]) null, context);
    }

    /**
     * The target is element, which is null after the Document constructor; the context overload
     * names a target explicitly.
     */
    public void addReference(String uri, XTransform[] transforms) throws NoSuchAlgorithmException, NoSuchElementException {
        Reference r = signature.getSignedInfo().addReference(uri, transforms); //XXX throws
        r.setTarget(element);
    }

    public void addReference(String uri, XTransform[] transforms, Element context) throws NoSuchAlgorithmException, NoSuchElementException {
        Reference r = signature.getSignedInfo().addReference(uri, transforms); //XXX throws
        r.setTarget(context);
    }
}
