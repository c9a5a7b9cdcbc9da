/*
 * Orders DOM nodes, attributes included, by document order. Nodes sharing a parent are compared as
 * siblings. Nodes from different documents are ordered by a per-document ordinal handed out on
 * first sight. Otherwise the deeper node is lifted to the other's depth and the two ancestor
 * chains are compared level by level. The ordinal table, counter and lock are static and shared by
 * every instance, and all instances compare as equal.
 */
package com.prinenex.xpath.util;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class DocumentOrderComparator implements Comparator, Serializable {

  static Object lock = new Object();
  static WeakHashMap docOrdinals = new WeakHashMap();
  static int lastDocOrdinal = 0;

  static Node parent(Node n) {
    return (n.getNodeType() == n.ATTRIBUTE_NODE) ? ((Attr)n).getOwnerElement() : n.getParentNode();
  }

  /**
   * The document node, whose parent is null, has depth 0; an attribute counts one level below its
   * owner element.
   */
  static int depth(Node n) {
    int i = -1;
    while (n != null) {
      n = parent(n);
      i++;
    }

    return i;
  }

  static Document document(Node n) {
    return (n.getNodeType() == n.DOCUMENT_NODE) ? (Document)n : n.getOwnerDocument();
  }

  static int siblingOrdinal(Node n) {
    int i = 0;
    while ((n = n.getPreviousSibling()) != null) {
      i++;
    }
    return i;
  }

  /**
   * Attributes are placed before the element's other children and are ordered among themselves by
   * name, since their sibling position is not used.
   */
  static int compareDocumentOrderSibling(Node n1, Node n2) {
    short n1Type = n1.getNodeType();
    short n2Type = n2.getNodeType();

    if (n1Type == n1.ATTRIBUTE_NODE && n2Type != n1.ATTRIBUTE_NODE) {
      return -1;
    } else if (n1Type != n1.ATTRIBUTE_NODE && n2Type == n1.ATTRIBUTE_NODE) {
      return 1;
    } else if (n1Type == n1.ATTRIBUTE_NODE) {
      return n1.getNodeName().compareTo(n2.getNodeName());
    }

    int n1SibOrdinal = siblingOrdinal(n1);
    int n2SibOrdinal = siblingOrdinal(n2);
    if (n1SibOrdinal < n2SibOrdinal) {
      return -1;
    } else if (n1SibOrdinal > n2SibOrdinal) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Requires equal depths so both chains meet a common parent at the same step; the parents' order
   * decides, and the nodes' own sibling order only settles a tie.
   */
  static int compareDocumentOrderSameLevel(Node n1, Node n2) {
    Node p1 = parent(n1);
    Node p2 = parent(n2);
    if (p1 == p2) {
      return compareDocumentOrderSibling(n1, n2);
    }

    int cmp = compareDocumentOrderSameLevel(p1, p2);
    if (cmp == 0) {
      cmp = compareDocumentOrderSibling(n1, n2);
    }
    return cmp;
  }

  /**
   * Keys are weak, so a collected document drops out. When the counter hits Integer.MAX_VALUE the
   * live entries are renumbered 1..k in their old order: ordinals 5 and 900 become 1 and 2, and
   * the new document gets 3.
   */
  static int documentOrdinal(Document d) {
    synchronized (lock) {
      Integer i = (Integer) docOrdinals.get(d);
      if (i == null) {
        if (lastDocOrdinal == Integer.MAX_VALUE) {
          // renumber the known documents compactly, keeping their relative order
          TreeMap temp = new TreeMap();
          Set entries = docOrdinals.entrySet();
          Iterator iter = entries.iterator();
          while (iter.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) iter.next();
            temp.put(mapEntry.getValue(), mapEntry.getKey());
          }
          lastDocOrdinal = 0;
          docOrdinals.clear();
          Iterator tempIter = temp.entrySet().iterator();
          while (tempIter.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) tempIter.next();
            docOrdinals.put(mapEntry.getValue(), new Integer(++lastDocOrdinal));
          }
        }
        docOrdinals.put(d, new Integer(++lastDocOrdinal));
        return lastDocOrdinal;
      } else {
        return i.intValue();
      }
    }
  }

  public static int compareDocumentOrder(Node n1, Node n2) {
    if (n1 == n2)
      return 0;

    Node p1 = parent(n1);
    Node p2 = parent(n2);

    // Roots of different documents share the null parent but are ordered by document below.
    if (p1 == p2 && p1 != null) {
      return compareDocumentOrderSibling(n1, n2);
    }

    Document d1 = document(n1);
    Document d2 = document(n2);
    if (d1 != d2) {
      int n1DocOrdinal = documentOrdinal(d1);
      int n2DocOrdinal = documentOrdinal(d2);
      if (n1DocOrdinal < n2DocOrdinal)
        return -1;
      else if (n1DocOrdinal > n2DocOrdinal)
        return 1;
    }

    int cmp = 0;

    int n1Depth = depth(n1);
    int n2Depth = depth(n2);
    // The shallower node is provisionally first: if lifting the deeper one lands on the shallower
    // node itself, the same-level comparison returns 0 and this sign stands, so an element
    // precedes its descendants.
    if (n1Depth < n2Depth) {
      cmp = -1;
      while (n1Depth < n2Depth) {
        n2 = parent(n2);
        n2Depth--;
      }
    } else if (n1Depth > n2Depth) {
      cmp = 1;
      while (n1Depth > n2Depth) {
        n1 = parent(n1);
        n1Depth--;
      }
    }

    int sameDepthCmp = compareDocumentOrderSameLevel(n1, n2);
    return (sameDepthCmp != 0) ? sameDepthCmp : cmp;
  }

  public int compare(Object o1, Object o2) {
    return compareDocumentOrder((Node)o1, (Node)o2);
  }

  public boolean equals(Object obj) {
    return obj instanceof DocumentOrderComparator;
  }

  DocumentOrderComparator() { }

  static final DocumentOrderComparator theInstance = new DocumentOrderComparator();

  public static DocumentOrderComparator getInstance() {
    return theInstance;
  }
}
