/*
 * Uses Java's % on doubles, which keeps the sign of the dividend: 5 mod -3 is 2 and -5 mod 3 is
 * -2.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

public class ModuloExprEvaluator extends ArithmeticExprEvaluator {

    public ModuloExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public double evaluateArithmetic(Context context, double lhs, double rhs) {
        return lhs % rhs;
    }

    public String getOperatorString() { return "mod"; }

    public int getPrecedence() { return 60; }
}
