/*
 * Base for numeric infix operators: both operand values are converted with Coerce.toNumber and
 * passed as doubles to the subclass, and the double result is returned boxed as a Double.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;

public abstract class ArithmeticExprEvaluator extends InfixExprEvaluator {

    public ArithmeticExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public Object evaluateOperator(Context context, Object lo, Object ro) {
        double lhs = Coerce.toNumber(lo).doubleValue();
        double rhs = Coerce.toNumber(ro).doubleValue();

        return new Double(evaluateArithmetic(context, lhs, rhs));
    }

    /**
     * Subclasses supply only the arithmetic; conversion and boxing stay here.
     */
    public abstract double evaluateArithmetic(Context context, double lhs, double rhs);
}
