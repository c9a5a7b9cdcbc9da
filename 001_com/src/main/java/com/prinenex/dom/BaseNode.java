/*
 * Base for every node type here, holding the shared fields: type, name, value, namespace parts,
 * the parent container and the node's index in it. BaseContainingNode sets parent, childpos and
 * owner document through setChildInfo and clears them with clearChildInfo, and sibling lookups
 * read them back through the parent's getChildAt. By default a node behaves as a leaf, with no
 * children or attributes, and the tree-changing methods throw DOMException. Each instance takes a
 * distinct id from a shared counter, used as its hash code, while equality is identity.
 */
package com.prinenex.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

abstract public class BaseNode implements Node {

	public static final String EMPTY_STRING = "";
	/**
	 * This counter is incremented only inside the synchronized getUniqueId, so each constructed
	 * node gets a distinct id starting at 1.
	 */
	private static int unique = 0;

	protected DocumentImpl ownerDocument = null;
	protected BaseContainingNode parent = null;
	protected short type = 0;
	protected String name = null;
	protected String namespaceURI;
	protected String prefix;
	protected String localName;
	protected String expandedName;
	protected String value = null;
	/**
	 * -1 marks a node with no parent; otherwise it is the index in the parent's children array,
	 * which the parent keeps current on each insert or removal.
	 */
	protected int childpos = -1;
	protected int uniqueId = 0;

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(this.getClass().getName());
		buf.append(" : name=");
		buf.append(name);
		buf.append(" value=");
		buf.append(value);

		return buf.toString();
	}

	public BaseNode(short type, String n) {
		super();
		this.type = type;
		this.name = n;
		uniqueId = getUniqueId();
	}

	public BaseNode(short type, String n, String v) {
		super();
		this.type = type;
		this.name = n;
		this.value = v;
		uniqueId = getUniqueId();
	}

	private final static synchronized int getUniqueId() {
		return ++unique;
	}

	protected void clearChildInfo() {
		parent = null;
		childpos = -1;
		// Routing the null through the overridable setOwnerDocument lets containing subclasses
		// pass it on to their descendants and attribute tables.
		setOwnerDocument(null);
	}

	protected void setChildInfo(DocumentImpl newDoc, BaseContainingNode newParent,
			int newNdx) {
		// The document is set first through the overridable setOwnerDocument, so containing
		// subclasses pass it down to their children and tables as part of attaching.
		setOwnerDocument(newDoc);
		parent = newParent;
		childpos = newNdx;
	}

	protected void setOwnerDocument(DocumentImpl doc) {
		ownerDocument = doc;
	}

	public final String getNodeName() {
		return name;
	}

	public final String getNodeValue() throws DOMException {
		return value;
	}

	public NodeList getChildNodes() {
		return new NodeList() {
			public Node item(int ndx) {
				return null;
			}

			public int getLength() {
				return 0;
			}
		};
	}

	public final void setNodeValue(String nodeValue) throws DOMException {
		value = nodeValue;
	}

	public final short getNodeType() {
		return type;
	}

	public final Node getParentNode() {
		return parent;
	}

	public final Node getNextSibling() {
		// Past the last child, getChildAt returns null for the out-of-range index.
		if (parent == null)
			return null;
		else
			return parent.getChildAt(childpos + 1);
	}

	public Node getFirstChild() {
		return null;
	}

	public Node getLastChild() {
		return null;
	}

	public final Node getPreviousSibling() {
		// The first child (childpos 0) has no previous sibling.
		if (parent == null || childpos <= 0)
			return null;
		else
			return parent.getChildAt(childpos - 1);
	}

	public Node replaceChild(Node n1, Node n2) throws DOMException {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
				"Attempting to replaceChild() on BaseNode object");
	}

	public NamedNodeMap getAttributes() {
		return null;
	}

	public final Document getOwnerDocument() {
		return ownerDocument;
	}

	public Node insertBefore(Node n1, Node n2) throws DOMException {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
				"Attempting to replaceChild() on BaseNode object");
	}

	abstract public Node cloneNode(boolean deep);
	
	abstract public BaseNode cloneNode(Node child, boolean deep);

	public Node removeChild(Node n) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"Attempting to replaceChild() on BaseNode object");
	}

	public Node appendChild(Node n) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"Attempting to replaceChild() on BaseNode object");
	}

	public boolean hasChildNodes() {
		return false;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"setPrefix() not supported");
	}

	public String getLocalName() {
		return localName;
	}

	public boolean hasAttributes() {
		return false;
	}

	public void normalize() {
		// do nothing
	}

	/**
	 * This method delegates to the shared DOMImplementation's feature table, while isSupported
	 * answers from its own fixed rule.
	 */
	public final boolean supports(String feature, String version) {
		return DOMImplementationImpl.getDOMImplementation().hasFeature(feature,
				version);
	}

	public boolean isSupported(String feature, String version) {
		// Only the "Core" feature is supported, for version "1.0", "2.0" or a null version.
		if ("Core".equals(feature))
			return ("1.0".equals(version) || "2.0".equals(version)
					|| version == null);
		else
			return false;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	/**
	 * Because each instance has its own id, this stays consistent with the identity-based equals.
	 */
	public int hashCode() {
		return uniqueId;
	}

	public boolean equals(Object o) {
		return o == this;
	}

	// DOM level 3 methods, not implemented

	public String getBaseURI() {
		throw new NotYetImplementedException();
	}

	public short compareDocumentPosition(Node other) throws DOMException {
		throw new NotYetImplementedException();
	}

	public String getTextContent() throws DOMException {
		throw new NotYetImplementedException();
	}

	public void setTextContent(String textContent) throws DOMException {
		throw new NotYetImplementedException();
	}

	public boolean isSameNode(Node other) {
		throw new NotYetImplementedException();
	}

	public String lookupPrefix(String namespaceURI) {
		throw new NotYetImplementedException();
	}

	public boolean isDefaultNamespace(String namespaceURI) {
		throw new NotYetImplementedException();
	}

	public String lookupNamespaceURI(String prefix) {
		throw new NotYetImplementedException();
	}

	public boolean isEqualNode(Node arg) {
		throw new NotYetImplementedException();
	}

	public Object getFeature(String feature, String version) {
		throw new NotYetImplementedException();
	}

	public Object setUserData(String key, Object data, UserDataHandler handler) {
		throw new NotYetImplementedException();
	}

	public Object getUserData(String key) {
		throw new NotYetImplementedException();
	}
}
