/*
 * Base for logical infix operators: both operand values are converted with Coerce.toBoolean, the
 * subclass combines the two primitives, and the outcome is returned boxed as a Boolean.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;

public abstract class BooleanExprEvaluator extends InfixExprEvaluator {

    public BooleanExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public Object evaluateOperator(Context context, Object lo, Object ro) {
        boolean lhs = Coerce.toBoolean(lo).booleanValue();
        boolean rhs = Coerce.toBoolean(ro).booleanValue();

        return new Boolean(evaluateBoolean(context, lhs, rhs));
    }

    public abstract boolean evaluateBoolean(Context context, boolean lhs, boolean rhs);
}
