/*
 * A text node whose instances all share the node name TEXT_NAME; the protected constructor lets
 * subclasses supply their own type and name. splitText cuts the text at an offset and puts the
 * tail into a new sibling placed right after this node.
 */
package com.prinenex.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class TextImpl
    extends CharacterDataImpl
    implements org.w3c.dom.Text {
  public static final String TEXT_NAME = "TXTND";
  public TextImpl(String text) {
    super(TEXT_NODE, TEXT_NAME, text);
  }

  protected TextImpl(short type, String name, String value) {
    super(type, name, value);
  }

  public Node cloneNode(boolean deep) {
    return new TextImpl(value);
  }

  public BaseNode cloneNode( org.w3c.dom.Node owner, boolean deep) {
      throw new NotYetImplementedException();
  }

  public Text splitText(int offset) throws DOMException {
    // An offset beyond the text length makes substring throw here, before the tree or value
    // changes.
    TextImpl newone = new TextImpl(value.substring(offset));
    // Example: "Hello" split at 2 gives a new node "llo" just after this one, and this node keeps
    // "He". A parent is required, and its children lock keeps childpos and szchildren steady while
    // the new node goes in.
    synchronized(parent.children) {
      if (childpos == parent.szchildren-1) {
        parent.appendChild(newone);
      }
      else {
        parent.insertBefore(newone, parent.children[childpos+1]);
      }
      value = value.substring(0,offset);
    }
    return newone;
  }

  // DOM level 3 methods, not implemented

  public boolean isElementContentWhitespace() {
      throw new NotYetImplementedException();
  }

  public String getWholeText() {
      throw new NotYetImplementedException();
  }

  public Text replaceWholeText(String content) throws DOMException {
      throw new NotYetImplementedException();
  }
}
