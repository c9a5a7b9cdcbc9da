package com.fentelor.xmlsig.util;

import org.w3c.dom.Element;

/**
 * An element paired with the Id it is referenced by.
 */
public class ElemId {
	private Element element;
	private String id;

	public ElemId(Element element, String id) {
		this.element = element;
		this.id = id;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	public String getId() {
		return id;
	}
}
