/*
 * Sorted set of nodes kept in document order by the shared comparator, also usable as a NodeList;
 * adding a node that compares equal to one already held leaves the set unchanged.
 */
package com.prinenex.xpath.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NodeSet extends TreeSet implements NodeList {

  public static final Comparator documentOrderComparator = DocumentOrderComparator.getInstance();

  public NodeSet() {
    super(documentOrderComparator);
  }

  public NodeSet(NodeList setToCopy) {
    this();
    addNodes(setToCopy);
  }

  public void addNodes(NodeList ns) {
    int nSize = ns.getLength();
    for (int i = 0; i < nSize; i++) {
      add(ns.item(i));
    }
  }

  public NodeList toNodeList() {
    return this;
  }

  public int getLength() {
    return size();
  }

  /**
   * Walks the iterator i steps, so access cost grows with the index.
   */
  public Node item(int i) {
    Iterator iter = iterator();
    for (int j = 0; j < i; j++) {
      iter.next();
    }
    return (Node) iter.next();
  }

}
