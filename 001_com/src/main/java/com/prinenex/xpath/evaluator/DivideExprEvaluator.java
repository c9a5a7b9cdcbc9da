/*
 * Numeric div on doubles: 1 div 0 gives Infinity and 0 div 0 gives NaN instead of throwing.
 * Precedence 60 matches mod.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

public class DivideExprEvaluator extends ArithmeticExprEvaluator {

    public DivideExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public double evaluateArithmetic(Context context, double lhs, double rhs) {
        return lhs / rhs;
    }

    public String getOperatorString() { return "div"; }

    public int getPrecedence() { return 60; }
}
