package com.prinenex.xpath;

import org.w3c.dom.Node;

/**
 * A parsed XPath expression with its bindings, ready to be evaluated at a node.
 */
public interface BoundExpression {
    Object evaluate(Node node, int position, int size);
}
