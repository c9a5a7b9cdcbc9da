/*
 * Holds a namespace URI and local name, compared by value with two nulls counting as equal; the
 * hash sums both string hashes, so equal names hash alike.
 */
package com.prinenex.xpath.util;

import java.io.Serializable;
import java.util.Map;

public final class ExpandedName implements Serializable {
  private String namespaceURI;
  private String localName;

  public ExpandedName() {
    this((String) null, (String) null);
  }

  public ExpandedName(String localName) {
    this((String) null, localName);
  }

  public ExpandedName(String namespaceURI, String localName) {
    this.namespaceURI = namespaceURI;
    this.localName = localName;
  }

  /**
   * Resolves the prefix through the map; a prefix for which the map returns null gives a null
   * namespace.
   */
  public ExpandedName(QualifiedName qName, Map namespaces) {
    this((String)namespaces.get(qName.getPrefix()), qName.getLocalName());
  }

  public String getNamespaceURI() {
    return namespaceURI;
  }

  public String getLocalName() {
    return localName;
  }

  public boolean equals(Object o) {
    if (o instanceof ExpandedName) {
      ExpandedName name = (ExpandedName) o;
      return ((localName == null && name.localName == null) || (localName != null && localName.equals(name.localName))) &&
             ((namespaceURI == null && name.namespaceURI == null) || (namespaceURI != null && namespaceURI.equals(name.namespaceURI)));
    } else {
      return false;
    }
  }

  public int hashCode() {
    return ((namespaceURI == null) ? 0 : namespaceURI.hashCode()) +
           ((localName == null) ? 0 : localName.hashCode());
  }

  /**
   * Prints the quoted URI, then the local name, e.g. "urn:a":b; a null URI prints as "null".
   */
  public String toString() {
    return new StringBuffer().append("\"").append(namespaceURI).append("\":").append(localName).toString();
  }

}
