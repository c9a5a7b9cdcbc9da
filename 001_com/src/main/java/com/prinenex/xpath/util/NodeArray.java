/*
 * Growable array of nodes usable both as a java.util.List and as a DOM NodeList. The public fields
 * nodes and len are used directly; only the first len slots hold entries.
 */
package com.prinenex.xpath.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NodeArray extends AbstractList implements List, NodeList {

  public static final Node[] emptyNodes = new Node[0];

  public Node[] nodes;
  public int len;

  public NodeArray() {
    super();
    nodes = emptyNodes;
    len = 0;
  }

  public NodeArray(NodeList setToCopy) {
    this();
    addNodes(setToCopy);
  }

  /**
   * Grows to the largest of the request, twice the current capacity and 64: an empty array needing
   * 1 slot gets 64, and a full 64-slot array needing 65 gets 128.
   */
  public void ensureCapacity(int newLen) {
    if (newLen > nodes.length) {
      if (newLen < nodes.length * 2) {
        newLen = nodes.length * 2;
      }
      if (newLen < 64) {
        newLen = 64;
      }
      Node[] temp = new Node[newLen];
      System.arraycopy(nodes, 0, temp, 0, len);
      nodes = temp;
    }
  }

  /**
   * A NodeArray source is copied in one block from its backing array; any other NodeList is copied
   * item by item.
   */
  public void addNodes(NodeList ns) {
    if (ns instanceof NodeArray) {
      NodeArray nsArray = (NodeArray) ns;
      ensureCapacity(len + nsArray.len);
      System.arraycopy(nsArray.nodes, 0, nodes, len, nsArray.len);
      len += nsArray.len;
    } else {
      int nSize = ns.getLength();
      ensureCapacity(len + nSize);
      for (int i = 0; i < nSize; i++) {
        nodes[len + i] = ns.item(i);
      }
      len += nSize;
    }
  }

  /**
   * Nulls the dropped slots so the array stops holding those nodes; a length at or above len keeps
   * the contents unchanged.
   */
  public void truncate(int newLen) {
    if (newLen < len) {
      Arrays.fill(nodes, newLen, len, null);
      len = newLen;
    }
    modCount++;
  }

  public Node item(int index) {
    if (index < 0 || index >= len) {
      throw new IndexOutOfBoundsException();
    } else {
      return nodes[index];
    }
  }

  public int getLength() {
    return len;
  }

  // List methods:

  public Object get(int index) {
    return item(index);
  }

  public int size() {
    return len;
  }

  public boolean add(Object o) {
    ensureCapacity(len + 1);
    nodes[len++] = (Node) o;
    modCount++;
    return true;
  }

  /**
   * Reserves room once, then the inherited addAll adds each element through add.
   */
  public boolean addAll(Collection c) {
    ensureCapacity(len + c.size());
    return super.addAll(c);
  }

  public void clear() {
    truncate(0);
  }
}
