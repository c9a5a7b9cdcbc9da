package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;
import com.prinenex.xpath.util.QualifiedName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The evaluator for a name-test
 */
public class QualifiedNameNodeTestEvaluator extends NodeTestEvaluator
{
    private String prefix;
    private String localName;
    boolean wildcard = false;

    /**
     * Returns the parent of a node; for an attribute, its owner
     * element.
     */
    static Node parent(Node n)
    {
        // Attributes have no DOM parent, so the owner element is used to keep walking up.
        return (n.getNodeType() == Node.ATTRIBUTE_NODE)
               ? ((Attr)n).getOwnerElement()
               : n.getParentNode();
    }

    /**
     * "a:b" gives "b"; a name without a colon is returned as is.
     */
    static String getLocalName(String qname)
    {
        int idx = qname.lastIndexOf(':');

        if (idx == -1)
        {
            return qname;
        }

        return qname.substring(idx + 1, qname.length());
    }

    static String getLocalName(Node n)
    {
        switch(n.getNodeType())
        {
        case Node.ATTRIBUTE_NODE:
        case Node.ELEMENT_NODE:
            // Nodes built without namespace support have no local name, so the qualified name is
            // split instead.
            String localname = n.getLocalName();

            if (null != localname)
            {
                return localname;
            }
            return getLocalName(n.getNodeName());
        default:
            return null;
        }
    }

    /**
     * "a:b" gives "a"; a name without a colon has no prefix and gives null.
     */
    static String getPrefix(String qname)
    {
        int idx = qname.lastIndexOf(':');

        if (idx == -1)
        {
            return null;
        }

        return qname.substring(0, idx);
    }

    static String getPrefix(Node n)
    {
        switch(n.getNodeType())
        {
        case Node.ATTRIBUTE_NODE:
        case Node.ELEMENT_NODE:
            return getPrefix(n.getNodeName());
        default:
            return null;
        }
    }

    /**
     * Searches the node and its ancestors for the nearest xmlns or xmlns:prefix declaration.
     * Returns null if none is found.
     */
    static String resolvePrefix(String prefix, Node context)
    {
        Node parent = context;

        while(parent != null)
        {
            if (parent.getNodeType() == Node.ELEMENT_NODE)
            {
                Attr attr;
                Element elem = (Element)parent;

                if (prefix == null)
                {
                    attr = elem.getAttributeNode("xmlns");
                }
                else
                {
                    attr = elem.getAttributeNode("xmlns:" + prefix);
                }
                if (attr != null)
                {
                    String s = attr.getValue();

                    // An empty declaration undeclares the namespace, so it is reported as no
                    // namespace.
                    if ("".equals(s))
                    {
                        s = null;
                    }
                    return s;
                }
            }
            parent = parent(parent);
        }
        return null;
    }

    static String getNamespaceURI(Node n)
    {
        switch(n.getNodeType())
        {
        case Node.ATTRIBUTE_NODE:
        case Node.ELEMENT_NODE:
            // Unprefixed attributes never take the default namespace, unlike unprefixed elements.
            if ((getPrefix(n) == null)
                    && (n.getNodeType() == Node.ATTRIBUTE_NODE))
            {
                return null; // attributes don't use the default ns
            }
            return resolvePrefix(getPrefix(n), n);
        default:
            return null;
        }
    }

    public QualifiedNameNodeTestEvaluator(QualifiedName qname)
    {
        prefix = qname.getPrefix();
        localName = qname.getLocalName();

        // A missing local name is treated as the wildcard "*".
        if (localName == null)
        {
            localName = "*";
        }

        wildcard = localName.equals("*");
    }

    /**
     * Retain in the node list only those nodes of the principal node
     * type whose local name and namespace match this name-test.
     *
     * @param context The context in which the filter is to be
     * evaluated.
     * @param array The <code>NodeArray</code> to be filtered.
     * @param principalNodeType The type of node that is the
     * &quot;principal node type&quot; for the axis in question.  If
     * the name-test has a prefix, the node's namespace URI must equal
     * the namespace bound to that prefix; otherwise the node must
     * have no namespace, unless the local name is a wildcard.
     */
    public void filter(InvocationContext context, NodeArray array,
        short principalNodeType)
    {
        String ns;

        // Without a prefix, the test matches only nodes with no namespace. The exception is "*",
        // which matches any namespace.
        if (prefix == null)
        {
            ns = null;
        }
        else
        {
            // The prefix is bound through the expression's binding context, not the document's own
            // declarations.
            ns = context.getBindingContext().getNamespaceURI(prefix);
        }

        int j = 0;
        int last = array.len;

        for (int i = 0; i < last; ++i)
        {
            Node n = array.nodes[i];

            // Only nodes of the axis's principal node type can match, so child::* drops text and
            // comment nodes.
            if (n.getNodeType() == principalNodeType)
            {
                String nNS = getNamespaceURI(n);
                String localN = getLocalName(n);

                if (wildcard || ((null != localName) && localName.equals(localN)))
                {
                    // "*" matches any namespace. "p:*" and "p:x" need the node's namespace to
                    // equal the one bound to p. An unprefixed "x" needs the node to have no
                    // namespace.
                    if ((wildcard && (ns == null))
                            || ((ns == null) && (nNS == null))
                            || ((ns != null) && ns.equals(nNS)))
                    {
                        array.nodes[j++] = n;
                    }
                }
            }
        }

        array.truncate(j);
    }

    public String toString()
    {
        StringBuffer buff = new StringBuffer();

        // A prefixed test prints as "{p}:x".
        if (prefix != null)
        {
            buff.append("{");
            buff.append(prefix);
            buff.append("}:");
        }

        buff.append(localName);

        return buff.toString();
    }
}
