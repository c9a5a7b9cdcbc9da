/*
 * Holds a node's children in a growable array kept in document order. szchildren gives the count,
 * and each child's childpos gives its index in the array. insertBefore, replaceChild, removeChild
 * and appendChild shift the array, renumber childpos and attach or detach nodes through
 * setChildInfo and clearChildInfo, reporting each change to the subclass through childAdded and
 * childRemoved. Attribute nodes given to a ContainingNode go to its attribute table instead of the
 * array, and document fragments are spliced in child by child.
 */
package com.prinenex.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract public class BaseContainingNode extends BaseNode {
	/**
	 * Slots from szchildren onward are spare capacity; only the first szchildren entries are
	 * children.
	 */
	protected BaseNode[] children = null;
	protected short szchildren = 0;
	public static final int INITIAL_CHILD_CAPACITY = 8;
	public static final int FIRST_GROWTH_CAPACITY = 64;

	public BaseContainingNode(short t, String n) {
		super(t, n);
		init();
	}

	public BaseContainingNode(short t, String n, String v) {
		super(t, n, v);
		init();
	}

	private void init() {
		children = new BaseNode[INITIAL_CHILD_CAPACITY];
	}

	/**
	 * Example: from the initial 8 slots, a need of 9 grows to 64 while a need of 100 grows to 200;
	 * from 64, a need of 65 grows to 130. Only the first szchildren entries are copied.
	 */
	protected void ensureChildCapacity(int c) {
		synchronized (children) {
			if (children.length < c) {
				int newLength = children.length == INITIAL_CHILD_CAPACITY
						&& c <= FIRST_GROWTH_CAPACITY ? FIRST_GROWTH_CAPACITY
						: c * 2;
				BaseNode newen[] = new BaseNode[newLength];
				System.arraycopy(children, 0, newen, 0, szchildren);
				children = newen;
			}
		}
	}

	protected abstract boolean childAdded(BaseNode child);

	protected abstract boolean childRemoved(BaseNode child);

	/**
	 * The early return ends the walk when the document is already set; otherwise the new document
	 * is passed down to every child in turn.
	 */
	protected void setOwnerDocument(DocumentImpl doc) {
		if (ownerDocument == doc)
			return;

		super.setOwnerDocument(doc);

		synchronized (children) {
			for (int i = 0; i < szchildren; i++) {
				children[i].setOwnerDocument(doc);
			}
		}
	}

	public NodeList getChildNodes() {
		// The list reads szchildren and the array on each call, so it reflects later changes to
		// this node rather than a snapshot.
		return new NodeList() {
			public Node item(int idx) {
				return getChildAt(idx);
			}

			public int getLength() {
				return szchildren;
			}
		};
	}

	public Node getFirstChild() {
		synchronized (children) {
			if (children == null || szchildren < 1)
				return null;
			else
				return children[0];
		}
	}

	public Node getLastChild() {
		synchronized (children) {
			if (children == null || szchildren < 1)
				return null;
			else
				return children[szchildren - 1];
		}
	}

	/**
	 * Indexes outside 0 to szchildren - 1 give null, which getNextSibling relies on past the last
	 * child.
	 */
	protected Node getChildAt(int ndx) {
		synchronized (children) {
			if (children == null || ndx < 0 || ndx >= szchildren)
				return null;
			else
				return children[ndx];
		}
	}

	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		if (!(oldChild instanceof BaseNode))
			throw new DOMException(
					DOMException.WRONG_DOCUMENT_ERR,
					"oldChild "
							+ oldChild
							+ " must be of type com.prinenex.dom.BaseNode in call to replaceChild()");

		BaseNode oldb = (BaseNode) oldChild;

		// Only a node whose parent field points here counts as a child, and its position comes
		// from its childpos.
		if (oldb.parent != this)
			throw new DOMException(DOMException.NOT_FOUND_ERR, "oldChild "
					+ oldChild + " not a child of " + this
					+ " in call to replaceChild()");

		BaseNode newb = null;
		Document newDoc = newChild.getOwnerDocument();
		// A newChild with no owner document is accepted and takes this node's document when
		// attached.
		if (newDoc != null && newDoc != ownerDocument)
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "newChild "
					+ oldChild + "is in a different document in call to "
					+ "replaceChild()");

		// Nodes from another DOM implementation are copied through the subclass's cloneNode(Node,
		// boolean).
		if (!(newChild instanceof BaseNode))
			newb = cloneNode(newChild, true);
		else
			newb = (BaseNode) newChild;

		// Attributes never enter the child array; the attribute table's setNamedItem result is
		// returned instead.
		if (newb.type == Node.ATTRIBUTE_NODE
				&& this instanceof ContainingNode) {
			ContainingNode cn = (ContainingNode) this;
			return cn.attrtbl.setNamedItem(newb);
		}

		if (newb.type == Node.DOCUMENT_FRAGMENT_NODE) {
			NodeList nl = ((DocumentFragment) newb).getChildNodes();
			int nfrag = nl.getLength();
			// An empty fragment turns the replacement into a plain removal of oldChild.
			if (nfrag == 0) {
				removeChild(oldb);
				return oldb;
			} else {
				ensureChildCapacity(szchildren + nfrag);
				synchronized (children) {
					// Example: with children [A, B, C], replacing B (cpos 1) by a fragment [X, Y]
					// moves C from index 2 to 3. X and Y fill indexes 1 and 2, the count rises by
					// one to 4, and C is renumbered 3, giving [A, X, Y, C].
					int cpos = oldb.childpos;
					if (cpos < szchildren) {
						System.arraycopy(children, cpos + 1, children, cpos
								+ nfrag, szchildren - cpos - 1);
					}
					for (int i = 0; i < nfrag; i++) {
						BaseNode newChildn = (BaseNode) nl.item(i);
						children[cpos + i] = newChildn;
						newChildn.setChildInfo(ownerDocument, this, cpos + i);
						childAdded(newChildn);
					}
					szchildren += nfrag - 1;

					for (int i = cpos + nfrag; i < szchildren; i++)
						children[i].childpos = i;

					// The old child is reported and detached only after its slot has been reused.
					childRemoved(oldb);
					oldb.clearChildInfo();

					return oldb;
				}
			}
		} else {
			// A newChild that already has a document is first taken out of its current parent, so
			// it is not listed under two parents.
			if (newDoc != null) {
				newb.getParentNode().removeChild(newb);
			}

			synchronized (children) {
				// The count does not change here because the new node takes the old node's slot
				// and childpos.
				children[oldb.childpos] = newb;
				newb.setChildInfo(ownerDocument, this, oldb.childpos);
				childAdded(newb);
				childRemoved(oldb);
				oldb.clearChildInfo();
			}
			return oldb;
		}
	}

	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		if (!(refChild instanceof BaseNode))
			throw new DOMException(
					DOMException.WRONG_DOCUMENT_ERR,
					"refChild "
							+ refChild
							+ " must be of type com.prinenex.dom.BaseNode in call to insertBefore()");

		BaseNode ref = (BaseNode) refChild;

		if (ref.parent != this)
			throw new DOMException(DOMException.NOT_FOUND_ERR, "refChild "
					+ refChild + " not a child of " + this
					+ " in call to insertBefore()");

		BaseNode newb = null;
		Document newDoc = newChild.getOwnerDocument();
		if (newDoc != null && newDoc != ownerDocument)
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "newChild "
					+ refChild + "is in a different document in call to "
					+ "insertBefore()");

		if (!(newChild instanceof BaseNode))
			newb = cloneNode(newChild, true);
		else
			newb = (BaseNode) newChild;

		if (newb.type == Node.ATTRIBUTE_NODE
				&& this instanceof ContainingNode) {
			ContainingNode cn = (ContainingNode) this;
			return cn.attrtbl.setNamedItem(newb);
		}

		if (newb.type == Node.DOCUMENT_FRAGMENT_NODE) {
			NodeList nl = ((DocumentFragment) newb).getChildNodes();
			int nfrag = nl.getLength();
			// An empty fragment inserts nothing and returns the fragment itself.
			if (nfrag == 0) {
				return newChild;
			} else {
				ensureChildCapacity(szchildren + nfrag);
				synchronized (children) {
					int cpos = ref.childpos;
					if (cpos < szchildren)
						System.arraycopy(children, cpos, children, cpos + nfrag,
								szchildren - cpos);
					for (int i = 0; i < nfrag; i++) {
						BaseNode newChildn = (BaseNode) nl.item(i);
						children[cpos + i] = newChildn;
						newChildn.setChildInfo(ownerDocument, this, cpos + i);
						childAdded(newChildn);
					}
					szchildren += nfrag;

					for (int i = cpos + nfrag; i < szchildren; i++)
						children[i].childpos = i;

					return newb;
				}
			}
		} else {
			if (newDoc != null) {
				newb.getParentNode().removeChild(newb);
			}

			ensureChildCapacity(szchildren + 1);
			synchronized (children) {
				// Example: with children [A, B], inserting N before B moves B to index 2 and puts
				// N at index 1. The count becomes 3 and B is renumbered 2.
				int cpos = ref.childpos;
				System.arraycopy(children, cpos, children, cpos + 1, szchildren
						- cpos);
				children[ref.childpos] = newb;
				newb.setChildInfo(ownerDocument, this, ref.childpos);
				childAdded(newb);
				szchildren++;
				for (int i = cpos + 1; i < szchildren; i++)
					children[i].childpos = i;

				return newb;
			}
		}
	}

	public Node removeChild(Node oldChild) throws DOMException {
		if (!(oldChild instanceof BaseNode))
			throw new DOMException(
					DOMException.WRONG_DOCUMENT_ERR,
					"oldChild "
							+ oldChild
							+ " must be of type com.prinenex.dom.BaseNode in call to removeChild()");

		BaseNode oldb = (BaseNode) oldChild;

		if (oldb.parent != this)
			throw new DOMException(DOMException.NOT_FOUND_ERR, "oldChild "
					+ oldChild + " not a child of " + this
					+ " in call to removeChild()");

		// Attributes are removed from the attribute table by name, and its result is returned.
		if (oldb.type == Node.ATTRIBUTE_NODE
				&& this instanceof ContainingNode) {
			ContainingNode cn = (ContainingNode) this;
			return cn.attrtbl.removeNamedItem(oldb.name);
		}

		synchronized (children) {
			// Example: removing A from [A, B, C] shifts B and C down to indexes 0 and 1 and
			// renumbers them before the count drops to 2. childRemoved runs before clearChildInfo,
			// so the subclass still sees the old child attached.
			System.arraycopy(children, oldb.childpos + 1, children,
					oldb.childpos, szchildren - oldb.childpos - 1);
			childRemoved(oldb);
			for (int i = oldb.childpos; i < szchildren - 1; i++)
				children[i].childpos = i;
			oldb.clearChildInfo();
			szchildren--;

			return oldb;
		}
	}

	public Node appendChild(Node newChild) throws DOMException {
		Document newDoc = newChild.getOwnerDocument();
		if (newDoc != null && newDoc != ownerDocument)
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "newChild "
					+ newChild + "is in a different document in call to "
					+ "insertBefore()");

		BaseNode newb = null;
		if (!(newChild instanceof BaseNode))
			throw new NotYetImplementedException();
		else
			newb = (BaseNode) newChild;

		if (newb.type == Node.ATTRIBUTE_NODE
				&& this instanceof ContainingNode) {
			ContainingNode cn = (ContainingNode) this;
			return cn.attrtbl.setNamedItem(newb);
		}

		// A node that already has a parent is moved, as insertBefore and replaceChild do.
		if (newb.parent != null)
			newb.parent.removeChild(newb);

		ensureChildCapacity(szchildren + 1);
		synchronized (children) {
			// The new node goes into slot szchildren, so its childpos equals the old count; the
			// count is raised only after childAdded.
			children[szchildren] = newb;
			newb.setChildInfo(ownerDocument, this, szchildren);
			childAdded(newb);
			szchildren++;

			return newb;
		}

	}

	public boolean hasChildNodes() {
		return szchildren > 0;
	}

	/**
	 * Merges each run of adjacent text nodes into one new TextImpl and calls normalize on every
	 * non-text child. Example: for [T"a", T"b", E], at index 1 both text nodes are removed with i
	 * stepped back twice, and buf holds "ab". Reaching E, now at index 0, inserts T"ab" before it
	 * and advances i, so E (now at index 1) is normalized, leaving [T"ab", E].
	 */
	public void normalize() {
		TextImpl start = null;
		StringBuffer buf = null;
		int normalCount = 0;

		synchronized (children) {
			for (int i = 0; i < szchildren; i++) {
				if (children[i].type == Node.TEXT_NODE) {
					if (start == null) {
						start = (TextImpl) children[i];
						normalCount = 1;
					} else {
						TextImpl next = (TextImpl) children[i];

						// A lone text node stays in place; removal and buffering start only when a
						// second adjacent one is found.
						if (buf == null) {
							removeChild(start);
							i--;
							removeChild(next);
							i--;
							buf = new StringBuffer();
							buf.append(start.value);
							buf.append(next.value);
							normalCount++;
						} else {
							removeChild(next);
							i--;
							buf.append(next.value);
							normalCount++;
						}
						start = next;
					}
				} else {
					if (normalCount > 1) {
						insertBefore(new TextImpl(buf.toString()), children[i]);
						i++;
					}
					normalCount = 0;
					start = null;
					buf = null;
					children[i].normalize();
				}
			}
			// A run that reaches the end of the list has no following child to insert before, so
			// it is appended.
			if (normalCount > 1)
				appendChild(new TextImpl(buf.toString()));

			return;
		}
	}

}
