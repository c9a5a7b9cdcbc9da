/*
 * Declares element lookups: a NodeList by name, one Element by token, id and value.
 */
package com.prinenex.dom;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public interface ElementSelector {
  public NodeList selectElementsByName(String name);
  public Element selectElement(String token, String id, String value);
}
