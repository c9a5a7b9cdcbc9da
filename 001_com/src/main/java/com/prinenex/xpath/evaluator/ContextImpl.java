/*
 * Mutable evaluation context holding the current node, its position, the size of the node list,
 * and the invocation that supplies bindings.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.BindingContext;
import com.prinenex.xpath.Context;

import org.w3c.dom.Node;

public class ContextImpl implements Context {
    public Node node;
    public int position;
    public int size;
    public InvocationContext invocation;

    public ContextImpl() {}
    
    /**
     * Field-by-field copy, so a step can change the node or position without touching the caller's
     * context.
     */
    public ContextImpl(ContextImpl context) {
        node = context.node;
        position = context.position;
        size = context.size;
        invocation = context.invocation;
    }

    public Node getNode() {
        return node;
    }

    public int getPosition() {
        return position;
    }

    public int getSize() {
        return size;
    }

    public BindingContext getBindingContext() {
        // Requires invocation to be set; the no-argument constructor leaves it null.
        return invocation.getBindingContext();
    }
}
