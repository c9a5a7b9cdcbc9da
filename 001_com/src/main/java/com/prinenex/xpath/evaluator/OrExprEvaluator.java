/*
 * Evaluates the or operator on two operands that the parent class has already turned into
 * booleans. Its precedence of 10 is the lowest of the operators here.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

/**
 * The evaluator for the <code>or</code> operator.
 */
public class OrExprEvaluator extends BooleanExprEvaluator
{
    public OrExprEvaluator(ExprEvaluator op1, ExprEvaluator op2)
    {
        super(op1, op2);
    }

    public boolean evaluateBoolean(Context context, boolean op1,
        boolean op2)
    {
        return op1 || op2;
    }

    public String getOperatorString()
    {
        return "or";
    }

    public int getPrecedence()
    {
        return 10;
    }
}
