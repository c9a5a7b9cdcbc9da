/*
 * Holds an optional prefix and a local name as written in a qualified name. Equality compares both
 * fields by value, with two nulls counting as equal, and the hash sums their hashes.
 */
package com.prinenex.xpath.util;

import java.io.Serializable;

public final class QualifiedName implements Serializable {
  private String prefix;
  private String localName;

  public QualifiedName() {
    this((String)null, (String)null);
  }

  public QualifiedName(String localName) {
    this((String)null, localName);
  }

  public QualifiedName(String prefix, String localName) {
    this.prefix = prefix;
    this.localName = localName;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getLocalName() {
    return localName;
  }

  public boolean equals(Object o) {
    if (o instanceof QualifiedName) {
      QualifiedName name = (QualifiedName) o;
      return ((localName == null && name.localName == null) || (localName != null && localName.equals(name.localName))) &&
             ((prefix == null && name.prefix == null) || (prefix != null && prefix.equals(name.prefix)));
    } else {
      return false;
    }
  }

  public int hashCode() {
    return ((prefix == null) ? 0 : prefix.hashCode()) +
           ((localName == null) ? 0 : localName.hashCode());
  }

  /**
   * Without a prefix this is just the local name; otherwise prefix and local name are joined by a
   * colon, e.g. xsl and template give "xsl:template".
   */
  public String toString() {
    return (prefix == null) ? localName : new StringBuffer().append(prefix).append(":").append(localName).toString();
  }

}
