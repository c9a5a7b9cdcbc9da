/*
 * Holds an evaluator; each bind pairs it with a binding context in a new bound expression.
 */
package com.prinenex.xpath;

import com.prinenex.xpath.evaluator.ExprEvaluator;

class ExpressionImpl implements Expression {
    ExprEvaluator ev;
    
    ExpressionImpl (ExprEvaluator ev) {
        this.ev = ev;
    }

    public BoundExpression bind (BindingContext bc) {
        return new BoundExpressionImpl (ev, bc);
    }
}
