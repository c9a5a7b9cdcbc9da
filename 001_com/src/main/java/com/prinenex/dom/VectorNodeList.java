/*
 * A NodeList backed by a Vector: item and getLength map to elementAt and size, and addNodes
 * appends each node of another NodeList in order.
 */
package com.prinenex.dom;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * A NodeList backed by a Vector
 */
public class VectorNodeList
    extends Vector
    implements org.w3c.dom.NodeList {

  public VectorNodeList() {
    super();
  }

  public Node item(int n) {
    return (Node)elementAt(n);
  }

  public int getLength() {
    return size();
  }

  public void addNodes( org.w3c.dom.NodeList nodes ) {
      for (int i=0;i<nodes.getLength();i++)
          addElement( nodes.item(i) );
  }
}
