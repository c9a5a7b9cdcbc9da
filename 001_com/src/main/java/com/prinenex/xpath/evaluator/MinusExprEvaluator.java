/*
 * Numeric subtraction of the converted operands. Precedence 50 is below div and mod at 60, so a -
 * b div c needs no parentheses.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

public class MinusExprEvaluator extends ArithmeticExprEvaluator {

    public MinusExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public double evaluateArithmetic(Context context, double lhs, double rhs) {
        return lhs - rhs;
    }

    public String getOperatorString() { return "-"; }

    public int getPrecedence() { return 50; }
}
