/*
 * Path step whose node-set comes from a wrapped expression; the incoming node-set is ignored.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.NodeSet;

public class ExprStepEvaluator extends StepEvaluator {
    private ExprEvaluator expr;

    public ExprStepEvaluator(ExprEvaluator expr) {
        this.expr = expr;
    }

    public NodeSet evaluate(Context context, NodeSet input) {
        // The result must be a NodeSet; any other value makes the cast fail.
        return (NodeSet) expr.evaluate(context);
    }

    public String toString() {
        // An expression below precedence 90 prints in parentheses.
        if (expr.getPrecedence() < 90) {
            return "(" + expr.toString() + ")";
        }

        return expr.toString();
    }
}
