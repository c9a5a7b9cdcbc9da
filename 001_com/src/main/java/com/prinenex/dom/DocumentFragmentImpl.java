/*
 * A document-fragment node whose children are held by ContainingNode, with the empty string as its
 * node name. A clone is a new empty fragment that, when deep is true, receives a deep clone of
 * each child in order.
 */
package com.prinenex.dom;

import org.w3c.dom.Node;

public class DocumentFragmentImpl
    extends ContainingNode
    implements org.w3c.dom.DocumentFragment {

    public DocumentFragmentImpl() {
        super(DOCUMENT_FRAGMENT_NODE, "");
    }

    /**
     *
     * @param deep boolean true--deep copy, false--shallow copy
     * @return Node
     */
    public Node cloneNode(boolean deep) {
        BaseNode ret = new DocumentFragmentImpl();
        if (deep) {
            // The children lock keeps szchildren and the array steady while each child is cloned
            // and appended to the copy.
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

}
