/*
 * Singleton wrapper that forwards DOM work to a shared DOMOperations and fixes XML Signature
 * elements to the dsig prefix and namespace.
 */
package com.fentelor.xmlsig.util;

import com.prinenex.resource.DOMOperations;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMHelper {
	static DOMHelper helper = new DOMHelper();
	static DOMOperations dom = null;
	
	public static DOMHelper getInstance() {
		// Each call refreshes the static dom field, and the instance methods read it, so the
		// helper must be obtained here before use.
		dom = DOMOperations.getInstance();
		return helper;
	}

	private DOMHelper() { }

	public Element firstElementChild(Node n) {
		return dom.firstElementChild(n);
	}
		  
	public Element nextElementSibling(Node n) {
		return dom.nextElementSibling(n);
	}
		  
	public Element appendElem(Node parent, String elemName) {
		return dom.appendElementByExpandedName
			(parent,
			 "http://www.w3.org/2000/09/xmldsig#", "dsig", elemName);
	}
	
	public String getLocalName(Node n) {
		return dom.getLocalName(n);
	}

	public void setNamespace(Element elt, String prefix, String ns) {
		dom.setNamespace(elt, prefix, ns);
	}

	/** Create a regular XML Signature element ("common case"). */
	public Element createElem(Document doc, String localName) {
		// The element is created unattached and declares its own dsig binding, so the prefix
		// resolves wherever it is later inserted.
		Element newElt = doc.createElementNS
			("http://www.w3.org/2000/09/xmldsig#", "dsig:" + localName);
		setNamespace(newElt, "dsig", "http://www.w3.org/2000/09/xmldsig#");
		return newElt;
	}

	public void appendAttr(Element elem, String name, String value) {
		// This is a plain attribute, with no namespace and no prefix.
		dom.setAttributeByExpandedName(elem, null, null, name, value);
	}
}
