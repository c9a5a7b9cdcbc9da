/*
 * Adds element and attribute lookup tables to a child-holding node. BaseContainingNode calls
 * childAdded and childRemoved as children change; these keep elemtbl in step with element children
 * and attrtbl with attribute nodes, and return false for other node types. The select methods and
 * getElementsByTagName read from elemtbl, the latter recursing into containing children.
 */
package com.prinenex.dom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract public class ContainingNode extends BaseContainingNode implements
		ElementSelector {

	protected NamedNodeMapImpl elemtbl = null;
	protected NamedNodeMapImpl attrtbl = null;

	public ContainingNode(short t, String n) {
		super(t, n);
		init();
	}

	public ContainingNode(short t, String n, String v) {
		super(t, n, v);
		init();
	}

	private void init() {
		// Both tables get ownerDocument, which is still null while the constructor runs;
		// setOwnerDocument later updates attrtbl.
		elemtbl = new NamedNodeMapImpl(ownerDocument, true);
		attrtbl = new NamedNodeMapImpl(ownerDocument, false);
	}

	protected boolean childAdded(BaseNode child) {
		if (child.type == Node.ELEMENT_NODE
				|| child.type == Node.ATTRIBUTE_NODE) {
			switch (child.type) {
			case Node.ELEMENT_NODE:
				elemtbl.appendChild(child);
				break;
			case Node.ATTRIBUTE_NODE:
				attrtbl.setNamedItem(child);
				break;
			default:
				break;
			}
			return true;
		} else
			return false;
	}

	/**
	 * Returns true only when the matching table reports that it held the node.
	 */
	protected boolean childRemoved(BaseNode child) {
		if (child.type != Node.ELEMENT_NODE && child.type != Node.ATTRIBUTE_NODE) {
			return false;
		}

		boolean removed = false;
		switch (child.type) {
		case Node.ELEMENT_NODE:
			if (elemtbl.removeChild(child) != null)
				removed = true;
			break;
		case Node.ATTRIBUTE_NODE:
			if (attrtbl.removeNamedItem(child.name) != null)
				removed = true;
			break;
		default:
			break;
		}

		return removed;
	}

	public NodeList selectElementsByName(String name) {
		NodeList cl = elemtbl.getNamedNodes(name);
		// Callers get an empty list rather than null when no element has the name.
		if (cl == null)
			cl = new VectorNodeList();
		return cl;
	}

	public Element selectElement(String name, String attribute, String value) {
		NodeList elist = elemtbl.getNamedNodes(name);
		if (elist == null)
			return null;
		else if (attribute == null) {
			if (elist.getLength() == 0)
				return null;
			else
				return (Element) elist.item(0);
		} else {
			// With an attribute given, the first element whose attribute value equals value is
			// returned, or null when none matches.
			for (int i = 0; i < elist.getLength(); i++) {
				ElementImpl el = (ElementImpl) elist.item(i);
				if (el.getAttribute(attribute).equals(value))
					return el;
			}
			return null;
		}

	}

	protected void setOwnerDocument(DocumentImpl doc) {
		if (ownerDocument == doc)
			return;

		super.setOwnerDocument(doc);

		attrtbl.setOwnerDocument(doc);
	}

	public NodeList getElementsByTagName(String tagname) {
		VectorNodeList pl = new VectorNodeList();

		// Direct matches come first, then each containing child's own matches in child order. So
		// for an element a holding another a, the outer one is listed before the inner.
		NodeList lnl = elemtbl.getNamedNodes(tagname);

		if (lnl != null)
			pl.addNodes(lnl);

		synchronized (children) {
			for (int i = 0; i < szchildren; i++) {
				if (children[i] instanceof ContainingNode) {
					NodeList nlx = ((ContainingNode) children[i])
							.getElementsByTagName(tagname);
					if (nlx.getLength() > 0)
						pl.addNodes(nlx);
				}
			}
			return pl;
		}
	}

}
