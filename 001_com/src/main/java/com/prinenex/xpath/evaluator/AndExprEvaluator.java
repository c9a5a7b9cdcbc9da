/*
 * Logical "and" of two sub-expressions; both operands are evaluated and turned into booleans
 * before combining, so there is no short-circuit.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

public class AndExprEvaluator extends BooleanExprEvaluator {

    public AndExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public boolean evaluateBoolean(Context context, boolean lhs, boolean rhs) {
        return lhs && rhs;
    }

    public String getOperatorString() {
        return "and";
    }

    /**
     * 20 is the lowest precedence among these operators.
     */
    public int getPrecedence() {
        return 20;
    }
}
