/*
 * An element node whose children come from ContainingNode and whose attributes live in attrtbl, an
 * attribute map read and written through getNamedItem, setNamedItem and removeNamedItem. The
 * namespace-aware constructor splits the qualified name into prefix and local name. It then builds
 * expandedName in the same namespace:local form that NamedNodeMapImpl uses as its namespace key.
 * Each NS attribute method ignores the namespace and forwards the local or qualified name to its
 * plain counterpart.
 */
package com.prinenex.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

public class ElementImpl
    extends ContainingNode
    implements org.w3c.dom.Element {

  public ElementImpl(String tagName) {
    super(ELEMENT_NODE, tagName);
  }

  public ElementImpl( String qualifiedName, String namespaceURI ) {
      super( ELEMENT_NODE, qualifiedName );
      this.namespaceURI = namespaceURI;
      //parse the name
      int pos = qualifiedName.lastIndexOf(':');
      if (pos != -1) {
          this.prefix = qualifiedName.substring(0,pos);
          this.localName = qualifiedName.substring(pos+1);
      }
      else {
          this.prefix = null;
          this.localName = qualifiedName;
      }

      // With namespace "urn:x" and localName "rect", expandedName becomes "urn:x:rect"; with no
      // namespace it is just "rect".
      if (namespaceURI == null)
          this.expandedName = localName;
      else
          this.expandedName = namespaceURI+":"+localName;

      // Two rules are enforced after the fields are filled: a prefix requires a namespace, and the
      // prefix "xml" must be bound to the XML namespace URI; either breach throws NAMESPACE_ERR.
      if (prefix != null && namespaceURI == null)
          throw new DOMException(DOMException.NAMESPACE_ERR,
                                 "non-null prefix with null namespace");
      if ("xml".equals(prefix) && !"http://www.w3.org/XML/1998/namespace".equals(namespaceURI))
          throw new DOMException(DOMException.NAMESPACE_ERR,
                                 "URI for xml prefix not http://www.w3.org/XML/1998/namespace");

  }

  public String getTagName() {
    return name;
  }

  public String getAttribute(String name) {
    // A missing attribute yields the empty string rather than null.
    AttrImpl retval = (AttrImpl) (attrtbl.getNamedItem(name));
    if (retval==null)
        return "";
    return retval.value;
  }



  public org.w3c.dom.Attr setAttributeNode(org.w3c.dom.Attr newAttr) throws
      DOMException {
    // The attribute must pass three checks before it is stored: it must be an AttrImpl, it must
    // not already have a parent, and it must be unowned or owned by this element's document.
    if (!(newAttr instanceof AttrImpl))
      throw new DOMException(org.w3c.dom.DOMException.WRONG_DOCUMENT_ERR,
                             "Attribute: " + newAttr +
                             " not an instance of com.prinenex.dom.AttrImpl!");

    AttrImpl attr = (AttrImpl)newAttr;
    if (attr.parent != null)
      throw new DOMException(org.w3c.dom.DOMException.INUSE_ATTRIBUTE_ERR,
                             "Attribute: " + newAttr + " is already in use!");
        if (attr.ownerDocument != null && attr.ownerDocument != ownerDocument)
            throw new DOMException(org.w3c.dom.DOMException.WRONG_DOCUMENT_ERR,"");

    // setNamedItem returns the attribute it displaced under the same name, or null.
    return (org.w3c.dom.Attr)attrtbl.setNamedItem(attr);
  }

  public void setAttribute(String name, String value)
      throws org.w3c.dom.DOMException {
    // A fresh AttrImpl is created on every call; whether a same-name attribute is replaced depends
    // on the duplicate setting of attrtbl.
    attrtbl.setNamedItem(new AttrImpl(name, value));
  }

  public void removeAttribute(String name) throws org.w3c.dom.DOMException {
    // removeNamedItem throws NOT_FOUND_ERR for an absent name. That code and every other except
    // NO_MODIFICATION_ALLOWED_ERR is swallowed, so removing a missing attribute does nothing.
    try {
      attrtbl.removeNamedItem(name);
    }
    catch (org.w3c.dom.DOMException dom) {
      if (dom.code == org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR)
        throw dom;
    }
  }

  public org.w3c.dom.Attr getAttributeNode(String name) {
    return (AttrImpl) (attrtbl.getNamedItem(name));
  }

  public void setAttributeNS(String namespaceURI, String qualifiedName,
                             String value) throws DOMException {
      setAttribute( qualifiedName, value );
  }

  /**
   * The stored attribute under oldAttr's name must be that very object, compared by reference. A
   * different Attr with the same name therefore fails with NOT_FOUND_ERR instead of removing the
   * stored one.
   */
  public org.w3c.dom.Attr removeAttributeNode(org.w3c.dom.Attr oldAttr)
      throws org.w3c.dom.DOMException {
    // Attributes live in the attribute table, not among the children.
    if (attrtbl.getNamedItem(oldAttr.getName()) != oldAttr)
      throw new DOMException(org.w3c.dom.DOMException.NOT_FOUND_ERR,
                             "Attribute: " + oldAttr + " is not set on " + this);
    return (org.w3c.dom.Attr) attrtbl.removeNamedItem(oldAttr.getName());
  }


  public org.w3c.dom.NamedNodeMap getAttributes() {
    return attrtbl;
  }

  public boolean hasAttributes() {
      return attrtbl.getLength() > 0;
  }

  public String getAttributeNS(String namespaceURI, String localName) {
    return getAttribute(localName);
  }

  public org.w3c.dom.NodeList getElementsByTagNameNS(String namespaceURI,
      String localName) {
      throw new NotYetImplementedException();
  }

  public void removeAttributeNS(String namespaceURI, String localName)
      throws DOMException {
    this.removeAttribute(localName);
  }

  public org.w3c.dom.Attr getAttributeNodeNS(String namespaceURI,
                                             String localName) {
    return getAttributeNode(localName);
  }

  public org.w3c.dom.Attr setAttributeNodeNS(org.w3c.dom.Attr newAttr) throws
      DOMException {
    return setAttributeNode(newAttr);
  }

  public boolean hasAttribute(String name) {
    // The map's name table is read directly, so the answer is whether the name is a key there.
    return attrtbl.table.containsKey(name);
  }

  public boolean hasAttributeNS(String namespaceURI, String localName) {
    return hasAttribute(localName);
  }

  public Node cloneNode(boolean deep) {
    // Attributes are copied by name and value into new AttrImpl objects, even for a shallow clone.
    // The copy comes from the one-argument constructor, so namespaceURI is not passed on.
    ElementImpl ret = new ElementImpl(name);
    for (int i=0;i<attrtbl.getLength();i++) {
      AttrImpl ai = (AttrImpl)attrtbl.item(i);
      ret.setAttribute(ai.name,ai.value);
    }
    if (deep) {
      // Children are deep-cloned under the children lock, and only when deep is true.
      synchronized (children) {
        for (int i = 0; i < szchildren; i++) {
          ret.appendChild( children[i].cloneNode(true));
        }
      }
    }
    return ret;
  }

  public BaseNode cloneNode( org.w3c.dom.Node owner, boolean deep) {
      throw new NotYetImplementedException();
  }

  // DOM level 3 methods, not implemented

  public TypeInfo getSchemaTypeInfo() {
      throw new NotYetImplementedException();
  }

  public void setIdAttribute(String name, boolean isId) throws DOMException {
      throw new NotYetImplementedException();
  }

  public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
      throw new NotYetImplementedException();
  }

  public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
      throw new NotYetImplementedException();
  }
}
