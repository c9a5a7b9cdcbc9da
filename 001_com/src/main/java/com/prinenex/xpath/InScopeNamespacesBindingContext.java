/*
 * Resolves namespace prefixes from xmlns declarations on the context node and its ancestors.
 * Prefixes not declared there, plus all variable and function lookups, go to a fallback context.
 */
package com.prinenex.xpath;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InScopeNamespacesBindingContext implements BindingContext {
    BindingContext def;

    Node context;

    /**
     * An attribute has no parent node in DOM, so its owner element is used to keep climbing.
     */
    private static Node parent (Node n) {
        if (n.getNodeType () == Node.ATTRIBUTE_NODE) {
            return ((Attr) n).getOwnerElement ();
        } else {
            return n.getParentNode ();
        }
    }

    public String getNamespaceURI (String prefix) {
        if (prefix == null) return null;

        // The nearest declaration wins: for prefix p, an xmlns:p on the node itself beats one on
        // its parent.
        for (Node n = context; n != null; n = parent (n)) {
            if (n.getNodeType () == Node.ELEMENT_NODE) {
                Attr attr = ((Element) n).getAttributeNode ("xmlns:" + prefix);
                if (attr != null) {
                    return attr.getNodeValue ();
                }
            }
        }

        return def.getNamespaceURI (prefix);
    }

    public Object getVariable (String namespaceURI, String localName) {
        return def.getVariable (namespaceURI, localName);
    }

    public Function getFunction (String namespaceURI, String localName) {
        return def.getFunction (namespaceURI, localName);
    }

    public InScopeNamespacesBindingContext (BindingContext def, Node context) {
        this.def = def;
        this.context = context;
    }
}
