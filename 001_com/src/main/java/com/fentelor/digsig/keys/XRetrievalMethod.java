/*
 * Wraps a RetrievalMethod element, either one parsed from a KeyInfo or one built from a URI and a
 * type. getElement returns the element with its URI and Type attributes set from the stored url
 * and type, which only the second constructor fills.
 */
package com.fentelor.digsig.keys;

import com.fentelor.definitions.DigSigDefinitions;
import com.fentelor.digsig.util.DOMHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XRetrievalMethod implements DigSigDefinitions {

	// ====================================================================
	// static fields
	// ====================================================================
	private static DOMHelper ops = DOMHelper.getInstance();

	// ====================================================================
	// fields of XRetrievalMethod
	// ====================================================================
	private Element retrievalMethod = null;
	private Document document = null;
	private Element keyInfo = null;
	private String url;
	private String type;

	// ====================================================================
	// constructors
	// ====================================================================
	public XRetrievalMethod(Element retrieval) {
		this.keyInfo = (Element) retrieval.getParentNode();
		this.document = retrieval.getOwnerDocument();
		retrievalMethod = retrieval;
	}

	public XRetrievalMethod(Document doc, String url, String type) {
		this.document = doc;
		this.url = url;
		this.type = type;
	}

	// ====================================================================
	// method for getting element
	// ====================================================================
	public Element getElement() {
		// keyInfo is set only by the parsing constructor. A built instance creates a new element
		// on every call, while a parsed one reuses its own element.
		if (keyInfo == null) {
			Element element = ops.createElem(document, "RetrievalMethod");
			ops.appendAttr(element, "URI", url);
			ops.appendAttr(element, "Type", type);
			return element;
		} else {
			ops.appendAttr(retrievalMethod, "URI", url);
			ops.appendAttr(retrievalMethod, "Type", type);
			return retrievalMethod;
		}
	}
}
