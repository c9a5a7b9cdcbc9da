package com.prinenex.xpath;

import org.w3c.dom.Node;

/**
 * The context an expression is evaluated in: the context node, its position and the context size,
 * and the bindings of prefixes, variables and functions.
 */
public interface Context {
    Node getNode();

    int getPosition();

    int getSize();

    BindingContext getBindingContext();
}
