/*
 * Presents a NamedNodeMap, such as an element's attributes, as a NodeList by forwarding indexed
 * access, length and string form.
 */
package com.prinenex.xpath.util;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListToNamedNodeMapAdapter implements NodeList {
  private NamedNodeMap nm;

  private NodeListToNamedNodeMapAdapter() { }

  public NodeListToNamedNodeMapAdapter(NamedNodeMap nm) {
    this.nm = nm;
  }

  public Node item(int i) {
    return nm.item(i);
  }

  public int getLength() {
    return nm.getLength();
  }

  public String toString() {
    return nm.toString();
  }
}
