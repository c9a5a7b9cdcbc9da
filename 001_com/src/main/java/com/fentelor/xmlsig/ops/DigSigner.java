/*
 * Builds an XML signature over a private copy of a document. Callers set the digest algorithm, the
 * signing key, an optional verifying key or certificate, the references and any wrapped Object
 * elements. sign then canonicalizes SignedInfo, signs those bytes with the signing key's value,
 * stores the result and returns the Signature DOM. Objects collected by addObject reach the
 * Signature only inside sign, so they must be added before it is called.
 */
package com.fentelor.xmlsig.ops;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.definitions.DigSigDefinitions;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.ops.XTransform;
import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.xmlsig.elements.Reference;
import com.fentelor.xmlsig.elements.Signature;
import com.fentelor.xmlsig.util.DOMHelper;
import com.fentelor.xmlsig.util.ElemId;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DigSigner
		implements DigSigDefinitions {

	private static DOMHelper ops = DOMHelper.getInstance();
	static final boolean DEBUG = false;

	/** The alternate XML Digital Signature namespaces with which to also
		match digital signature namespaces. */
	public static final String[] COMPAT_NAMESPACE_URIs = new String[] {
		"http://www.w3.org/TR/2000/WD-xmldsig-core-20000601/"
	};

	private Document doc;
	private Signature signature;

	public DigSigner(Document doc) {
		// This is a deep clone, so nodes imported later are owned by this copy rather than by the
		// caller's document.
		this.doc = (Document) doc.cloneNode(true);
    signature = new Signature();
  }

	public Element getElement() {
    return signature.toDOM().getDocumentElement();
  }

	public Element getSignedInfoElement() {
    return signature.getSignedInfo().toDOM().getDocumentElement();
  }

	public Document sign(Node context)
		throws SignatureException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
    signature.addObjects(objects);
    // The canonical form of SignedInfo, taken relative to context, is the byte sequence that gets
    // signed.
    byte[] digest = signature.getSignedInfo().getCanonicalForm
		(context);
    XKeyInfo keyInfo = signature.getSigningKey();

		if (keyInfo == null)
			throw new InvalidKeyException
				("No signing key set");
    byte[] sig = keyInfo.getKeyValue().signData(digest);
    signature.setSignatureValue(sig);
    return signature.toDOM();
  }

	/**
	 * Holds ElemId entries whose element now points at their dsig:Object wrapper; the list is
	 * passed to the Signature on each sign call.
	 */
	private Vector objects = new Vector();

	public Element addObject(ElemId elem) {
		Element elt = elem.getElement();
		String id = elem.getId();
    // The element is copied with doc as its owner, so the caller's node stays where it is.
    Node newChild
			= ResourceFactory.getXMLResource().cloneWithOwner
			(doc, elt, true);

		Element child = ops.createElem(doc, "Object");
		child.appendChild(newChild);
		// The copy keeps the namespaces that were in scope at the element.
		DOMOperations.getInstance().transferInScopeNamespaces((Element) newChild, elt);
		// The wrapper is never attached to doc's tree; the ElemId is redirected to it, and its Id
		// attribute carries the caller's id.
		child.setAttribute("Id", id);

		elem.setElement(child);
		objects.addElement(elem);
		return child;
	}

  public void setDigestAlgorithm(String alg)
		throws NoSuchAlgorithmException {
    signature.getSignedInfo().setDigestAlgorithm(alg);
  }

  public void setSigningKey(XKeyInfo key) {
    signature.setSigningKey(key);
  }

	public void setSigningKey(Element elem) {
    signature.setSigningKey(elem);
  }

	Node verifyingKey = null;

	public void setVerifyingKey(Element elem) {
		// Holder element carries the dsig prefix binding for the XPath lookup
		Element holder = doc.createElementNS(null, "x");
		ops.setNamespace(holder, "dsig", "http://www.w3.org/2000/09/xmldsig#");

		// Finds the KeyValue in the dsig namespace beneath elem; if there is none, the call fails
		// with IllegalArgumentException naming elem.
		Node n = XPathAPI.evaluateToNode
			(".//dsig:KeyValue", elem, holder);
		if (n == null) throw new IllegalArgumentException(elem.toString());
    signature.getKeyInfo().setVerifyingKey(n);
  }

	public void setCertificate(Element elem) {
    signature.getKeyInfo().setCertificate(elem);
  }

	public void addReference(String refURI, Element elem)
		throws NoSuchAlgorithmException, NoSuchElementException {
    addReference(refURI, null, elem);
  }

	public Reference addReference(String refURI, XTransform[] xformers, Element elem)
		throws NoSuchAlgorithmException, NoSuchElementException {
    Reference reference = signature.getSignedInfo().addReference
			(refURI, xformers);
		// A null target means the root element of the cloned document.
		if (elem == null) {
			elem = doc.getDocumentElement();
		}
		// importNode makes a detached deep copy owned by doc, so the target does not follow later
		// edits to the original element.
		elem = (Element) doc.importNode(elem, true);
		reference.setTarget(elem);
		return reference;
  }
}
