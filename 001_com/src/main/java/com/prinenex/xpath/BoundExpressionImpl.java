/*
 * Evaluates a compiled XPath evaluator against a context node, using a binding context fixed when
 * the expression was bound.
 */
package com.prinenex.xpath;

import com.prinenex.xpath.evaluator.ContextImpl;
import com.prinenex.xpath.evaluator.ExprEvaluator;
import com.prinenex.xpath.evaluator.InvocationContext;

import org.w3c.dom.Node;

/*
 * This is the implementation for the BoundExpression interface.
 *
 */

class BoundExpressionImpl implements BoundExpression {
    ExprEvaluator ev;
    BindingContext bc;

    BoundExpressionImpl (ExprEvaluator ev, BindingContext bc) {
        this.ev = ev;
        this.bc = bc;
    }    

    /**
     * Builds a fresh invocation and context for each call, so calls share no evaluation state;
     * position and size are passed through unchanged.
     */
    public Object evaluate (Node node, int position, int size) {
        InvocationContext invocation = new InvocationContext ();

        invocation.bindingContext = bc;


        ContextImpl context = new ContextImpl ();
        context.node = node;
        context.position = position;
        context.size = size;
        context.invocation = invocation;

        return ev.evaluate (context);
    }
}
