/*
 * A DOM NamedNodeMap that stores nodes three ways. The children Vector keeps insertion order for
 * item and getLength, table maps each node name to a VectorNodeList, and nstable maps each
 * non-null expandedName to one. Changes to children made through appendChild, removeChild and
 * replaceChild call childAdded or childRemoved, so the tables follow the vector. allow_dups
 * decides whether a name may map to several nodes or only one; in single mode, setNamedItem and
 * setNamedItemNS remove the current holder first. Nodes are bound to the map's owner document as
 * they are set.
 */
package com.prinenex.dom;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NamedNodeMapImpl
    implements org.w3c.dom.NamedNodeMap {

    public static final int INITIAL_CHILD_CAPACITY = 8;
    public static final int FIRST_GROWTH_CAPACITY = 64;

    protected Vector children = null;
    protected Hashtable table;
    protected Hashtable nstable; //namespacename table

    /**
     * When false, each name and expanded name keys at most one node, and removing a node drops its
     * key outright.
     */
    private boolean allow_dups;
    protected DocumentImpl ownerDocument;

    public NamedNodeMapImpl(DocumentImpl owner, boolean allow_dups) {
        super();
        this.ownerDocument = owner;
        this.allow_dups = allow_dups;
        table = new Hashtable();
        nstable = new Hashtable();
        children = new Vector();
    }

    protected void setOwnerDocument(DocumentImpl ownerDocument) {
      // Returning when the owner is unchanged skips walking every child again.
      if (this.ownerDocument == ownerDocument)
        return;

      this.ownerDocument = ownerDocument;

      //pass the new owner document on to all children
      int size = children.size();
      for (int i = 0; i < size ; i++) {
        BaseNode n = (BaseNode)children.elementAt(i);
        // Each stored node is given the new owner, so nodes and map agree on their document.
        n.setOwnerDocument( ownerDocument );
      }
    }


    public NodeList getChildNodes() {
        // The returned list reads the Vector on each call, so it reflects later changes. Its item
        // throws for a bad index, unlike getChildAt and item on the map.
        return new NodeList() {
            public Node item(int n) {
                return (Node)children.elementAt(n);
            }

            public int getLength() {
                return children.size();
            }
        };
    }

    public Node getFirstChild() {
        if (children.size() == 0)
            return null;
        return (Node) (children.elementAt(0));
    }

    public Node getLastChild() {
        if (children.size() == 0)
            return null;
        return (Node) (children.elementAt(children.size() - 1));
    }

    protected Node getChildAt(int n) {
        if (n < 0 || n >= children.size())
            return null;
        return (Node) children.elementAt(n);
    }

    public Node appendChild(org.w3c.dom.Node node) throws DOMException {
        BaseNode newNode = null;
        if (! (node instanceof BaseNode)) {
            throw new NotYetImplementedException();
        }
        newNode = (BaseNode) node;
        // The node goes into the vector before the tables are updated, and it is accepted whatever
        // its name; in single mode, use setNamedItem to replace a holder.
        children.addElement(newNode);
        childAdded(newNode);
        return newNode;
    }

    public org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild) throws
            DOMException {
        if (! (oldChild instanceof BaseNode))
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
                                   "oldChild " + oldChild +
                                   " must be of type com.prinenex.dom.BaseNode in call to removeChild()");
        BaseNode bnode = (BaseNode) oldChild;
        // Vector.removeElement drops the first element equal to bnode. childRemoved runs even when
        // the node was not in the vector.
        children.removeElement(bnode);
        childRemoved(bnode);
        return bnode;
    }

    public Node replaceChild(Node arg1, org.w3c.dom.Node arg2) throws
            DOMException {
        if (! (arg2 instanceof BaseNode)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
                                   "oldChild " + arg2 +
                                   " must be of type com.prinenex.dom.BaseNode in call to replaceChild()");
        }
        BaseNode oldChild = (BaseNode) arg2;
        BaseNode newChild = null;

        if (arg1 instanceof BaseNode) {
            newChild = (BaseNode) arg1;
        }
        else
            throw new NotYetImplementedException();

        // The new node takes exactly the old node's slot, so the order seen by item is kept.
        int pos = children.indexOf(oldChild);
        if (pos < 0)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "");

        Node ret = (Node)children.elementAt(pos);

        children.setElementAt(newChild, pos);

        // Removal must run before addition. In single mode, childRemoved deletes the whole name
        // key, so running it second would erase the new entry when both nodes share a name.
        childRemoved(oldChild);
        childAdded(newChild);

        return ret;

    }

    protected boolean childRemoved(BaseNode bn) {
      // In single mode the keys are dropped without checking which node they hold. The result
      // tells whether table had an entry for the name.
      if (!allow_dups) {
        if (bn.expandedName != null)
          nstable.remove(bn.expandedName);
        return table.remove(bn.name) != null;
      }

      // In duplicate mode only this node is taken from each list, and a key is deleted once its
      // list is empty. ret reports whether the node was found in its name list.
      boolean ret = false;

      //remove the name from the NS table
      if (bn.expandedName != null) {
        VectorNodeList vec = (VectorNodeList)nstable.get(bn.expandedName);
        if (vec!=null) {
          vec.removeElement(bn);
          if (vec.isEmpty()) {
            nstable.remove(bn.expandedName);
          }
        }
      }

      //remove the name from the regular table
      VectorNodeList vec = (VectorNodeList)table.get(bn.name);
      if (vec!=null) {
        ret = vec.removeElement(bn);
        if (vec.isEmpty()) {
          table.remove(bn.name);
        }
      }
      return ret;
    }

    protected boolean childAdded(BaseNode bn) {
      VectorNodeList vec = (VectorNodeList)table.get(bn.name);

      if (allow_dups) {
        if (vec == null) {
          vec = new VectorNodeList();
          table.put(bn.name,vec);
        }
        vec.addElement(bn);
      }
      else { //only one item allowed
        if (vec == null) {
          vec = new VectorNodeList();
          table.put(bn.name,vec);
        }
        else {
          // The existing list is cleared and reused, so the name now maps to bn alone. Any
          // displaced node stays in children unless removed first, which setNamedItem does.
          vec.removeAllElements();//leaves the vec in the hash
        }
        vec.addElement(bn);
      }

      //add the NS name to the table
      if (bn.expandedName != null) {
        vec = (VectorNodeList)nstable.get(bn.expandedName);
        if (allow_dups) {
          if (vec == null) {
            vec = new VectorNodeList();
            nstable.put(bn.expandedName,vec);
          }
          vec.addElement(bn);
        }
        else {
          if (vec == null) {
            vec = new VectorNodeList();
            nstable.put(bn.expandedName,vec);
          }
          else {
            vec.removeAllElements();
          }
          vec.addElement(bn);
        }
      }
      return true;
    }

    protected NodeList getNamedNodes(String name) {
        return (NodeList) (table.get(name));
    }

    protected NodeList getNamedNodesNS(String namespaceURI, String localName) {
        // Keys match ElementImpl's expandedName form: "urn:x" with "rect" looks up "urn:x:rect",
        // and a null namespace looks up "rect" alone.
        if (namespaceURI == null)
            return (NodeList) nstable.get(localName);
        return (NodeList) nstable.get(namespaceURI + ':' + localName);
    }

    public org.w3c.dom.Node getNamedItem(String name) {
        VectorNodeList list = (VectorNodeList) getNamedNodes(name);
        if (list == null || list.size() == 0) {
            return null;
        }
        // The first node of the list is returned; with duplicates, that is the earliest one still
        // present.
        return (Node)list.elementAt(0);
    }

    private void checkNode(Node arg) throws DOMException {
        if (! (arg instanceof BaseNode))
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
                                   "node " + arg +
                                   " must be of type com.prinenex.dom.BaseNode");
        BaseNode newNode = (BaseNode) arg;
        // A node with no owner document is accepted, and the setter that called this check then
        // binds it to this map's document.
        if (newNode.ownerDocument != null && newNode.ownerDocument != this.ownerDocument)
                throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
                                       "node " + arg +
                                       " is part of the wrong document");
    }

    public org.w3c.dom.Node setNamedItem(org.w3c.dom.Node arg) throws DOMException {
        checkNode(arg);
        BaseNode newNode = (BaseNode) arg;
        Node ret = null;
        newNode.ownerDocument = ownerDocument;
        // In single mode the current holder of the name is removed and returned. In duplicate mode
        // nothing is displaced and null is returned.
        if (!allow_dups && getNamedItem(newNode.name) != null)
            ret = removeNamedItem(newNode.name);
        appendChild(newNode);
        return ret;
    }

    public org.w3c.dom.Node getNamedItemNS(String namespaceURI, String localName) {
        VectorNodeList list = (VectorNodeList) getNamedNodesNS(namespaceURI,  localName );
        if (list == null || list.size() == 0) {
            return null;
        }
        return (Node)list.elementAt(0);
    }

    public org.w3c.dom.Node removeNamedItem(String name) throws DOMException {
        // A name with no list gives NOT_FOUND_ERR. Otherwise the first node of the list is removed
        // from the vector and from both tables.
        VectorNodeList nodelist = (VectorNodeList) table.get(name);
        if (nodelist == null)
            throw new DOMException(DOMException.NOT_FOUND_ERR, name);
        BaseNode bn = (BaseNode) nodelist.elementAt(0);
        removeChild(bn);
        return bn;
    }

    public Node item(int index) {
        // An index out of range gives null rather than an exception.
        if (children.size() > index  && index>=0)
            return (Node)children.elementAt( index );
        return null;
    }

    public int getLength() {
        return children.size();
    }


    public Node setNamedItemNS(Node arg) throws DOMException {
        checkNode(arg);
        Node ret = null;
        BaseNode newNode = (BaseNode)arg;
        // A node without an expandedName cannot be keyed by namespace, so it is rejected with
        // IllegalArgumentException rather than a DOMException.
        if (newNode.expandedName == null)
            throw new IllegalArgumentException();
        newNode.ownerDocument = ownerDocument;
        // The current holder is found through the node's own namespaceURI and localName, which
        // getNamedNodesNS joins into the same key form as expandedName.
        if (!allow_dups && getNamedItemNS(newNode.namespaceURI, newNode.localName) != null)
            ret = removeNamedItemNS(newNode.namespaceURI, newNode.localName );
        appendChild(newNode);
        return ret;
    }

    public Node removeNamedItemNS(String namespaceURI, String localName) throws
            DOMException {
        VectorNodeList nodelist = (VectorNodeList) getNamedNodesNS(namespaceURI, localName);
        if (nodelist == null)
            throw new DOMException(DOMException.NOT_FOUND_ERR, namespaceURI+":"+localName);
          BaseNode bn = (BaseNode)nodelist.elementAt(0);
          removeChild(bn);
        return bn;
    }

}
