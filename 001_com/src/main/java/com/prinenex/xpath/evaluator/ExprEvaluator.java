package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

/**
 * The base of the evaluators of expressions.
 */
public abstract class ExprEvaluator extends Evaluator {

    public abstract Object evaluate(Context context);

    /**
     * Used by toString to decide where parentheses are needed.
     */
    public abstract int getPrecedence();

    public abstract boolean isConstant();
}
