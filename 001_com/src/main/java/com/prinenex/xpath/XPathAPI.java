package com.prinenex.xpath;

import com.prinenex.xpath.util.Coerce;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions at a DOM node, with prefixes bound from the xmlns:prefix
 * declarations in scope at a namespace node.
 */
public class XPathAPI {

    private XPathAPI() {
    }

    /**
     * Returns the raw result: a NodeSet, String, Double or Boolean. A malformed expression throws
     * an unchecked exception.
     */
    public static Object evaluate(String xpath, Node context, Node namespaceNode) {
        XPathFactoryImpl factory = new XPathFactoryImpl();
        Expression expr;
        try {
            expr = factory.getExpression(xpath);
        } catch (XPathException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        BindingContext bc = new InScopeNamespacesBindingContext(factory.getDefaultBindingContext(), namespaceNode);
        return expr.bind(bc).evaluate(context, 1, 1);
    }

    /**
     * The first selected node in document order, or null.
     */
    public static Node evaluateToNode(String xpath, Node context, Node namespaceNode) {
        Object result = evaluate(xpath, context, namespaceNode);
        if (result instanceof NodeList) {
            return Coerce.getFirstNodeDocumentOrder((NodeList) result);
        }
        return null;
    }

    /**
     * The string value of the result; null when it is an empty node-set.
     */
    public static String evaluateToString(String xpath, Node context, Node namespaceNode) {
        Object result = evaluate(xpath, context, namespaceNode);
        if (result instanceof NodeList && ((NodeList) result).getLength() == 0) {
            return null;
        }
        return Coerce.toString(result);
    }
}
