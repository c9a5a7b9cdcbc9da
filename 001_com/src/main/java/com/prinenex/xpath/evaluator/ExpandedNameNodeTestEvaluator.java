/*
 * Name test that keeps nodes of the axis principal type whose namespace URI and local name both
 * match, with * matching any local name within the given namespace. Filtering compacts the input
 * array in place.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.ExpandedName;
import com.prinenex.xpath.util.NodeArray;

import org.w3c.dom.Node;

public class ExpandedNameNodeTestEvaluator extends NodeTestEvaluator {
    private String namespaceURI;
    private String localName;
    boolean wildcard;

    public ExpandedNameNodeTestEvaluator(ExpandedName name) {
        this.namespaceURI = name.getNamespaceURI();
        this.localName = name.getLocalName();

        // A missing local name is treated as the * wildcard.
        if (this.localName == null) {
            this.localName = "*";
        }

        this.wildcard = this.localName.equals("*");
    }

    public void filter(InvocationContext invocation, NodeArray input, short axisPrincipalNodeType) {
        int cnt = 0;

        int inputLen = input.len;
        for (int i = 0; i < inputLen; i++) {
            Node n = input.nodes[i];
            
            // The node type must equal the axis principal type, so on element axes attributes and
            // text nodes are dropped, and on the attribute axis only attributes survive.
            if (n.getNodeType() == axisPrincipalNodeType) {
                String nUri = n.getNamespaceURI();
                String nName = n.getLocalName();

                // A null namespace matches only nodes with no namespace URI, even for *, so a *
                // test without a namespace does not pick up namespaced nodes.
                if ((wildcard || (localName != null && localName.equals(nName)))
                        && ((namespaceURI == null && nUri == null) || (namespaceURI != null && namespaceURI.equals(nUri)))) {
                    input.nodes[cnt++] = n;
                }
            }
        }

        input.truncate(cnt);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();

        if (namespaceURI != null) {
            buf.append("\"");
            buf.append(namespaceURI);
            buf.append("\":");
        }

        buf.append(localName);

        return buf.toString();
    }
}
