/*
 * Represents an attribute node whose name and value live in the BaseNode fields. The
 * three-argument constructor splits a qualified name at its last colon into prefix and local name,
 * builds an expanded name, and rejects namespace combinations that break XML naming rules with
 * NAMESPACE_ERR. The shorter constructors set only name and value and leave the namespace fields
 * null. The owner element is whichever container holds the attribute as its parent.
 */
package com.prinenex.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

public class AttrImpl extends BaseNode implements Attr {
	public AttrImpl(String name, String value, String namespace_uri) {
		super(Node.ATTRIBUTE_NODE, name, value);
		namespaceURI = namespace_uri;
		// Example: "a:b:c" splits at the last colon into prefix "a:b" and local name "c"; with
		// namespace "u" the expanded name becomes "u:c".
		int ndx = name.lastIndexOf(':');
		if (ndx != -1) {
			prefix = name.substring(0, ndx);
			localName = name.substring(ndx + 1);
		} else {
			prefix = null;
			localName = name;
		}
		if (namespace_uri == null)
			expandedName = localName;
		else
			expandedName = namespace_uri + ":" + localName;
		if (prefix != null && namespace_uri == null)
			throw new DOMException(DOMException.NAMESPACE_ERR,
					"non-null prefix with null namespace");
		if ("xml".equals(prefix)
				&& !"http://www.w3.org/XML/1998/namespace"
						.equals(namespace_uri)) {
			throw new DOMException(DOMException.NAMESPACE_ERR,
					"URI for xml prefix not http://www.w3.org/XML/1998/namespace");
		}
		// The check passes for any name other than "xmlns" or one starting "xmlns:"; those two
		// pass only when the namespace is the xmlns namespace.
		if (!(name.equals("xmlns") || name.startsWith("xmlns:"))
				|| "http://www.w3.org/2000/xmlns/".equals(namespace_uri)) {
			// all is okay
		} else
			throw new DOMException(DOMException.NAMESPACE_ERR,
					"URI for xmlns attribute not http://www.w3.org/2000/xmlns/");
	}

	public AttrImpl(String name, String value) {
		super(Node.ATTRIBUTE_NODE, name, value);
	}

	public AttrImpl(String name) {
		super(Node.ATTRIBUTE_NODE, name, EMPTY_STRING);
	}

	public String getName() {
		return name;
	}

	public boolean getSpecified() {
		return true;
	}

	public String getValue() {
		// A null value reads back as the empty string.
		return value == null ? EMPTY_STRING : value;
	}

	public void setValue(String value) throws DOMException {
		this.value = value;
	}

	public Element getOwnerElement() {
		if (parent == null)
			return null;
		else
			return (Element) parent;
	}

	/**
	 * The copy uses the two-argument constructor, so it has no namespace, prefix, local name or
	 * parent.
	 */
	public Node cloneNode(boolean deep) {
		return new AttrImpl(name, value);
	}

	public BaseNode cloneNode(Node n, boolean deep) {
		throw new NotYetImplementedException();
	}


	// DOM level 3 methods, not implemented

	public TypeInfo getSchemaTypeInfo() {
		throw new NotYetImplementedException();
	}

	public boolean isId() {
		throw new NotYetImplementedException();
	}
}
