/*
 * Builds the addition node of an expression tree: the parent class passes in both operands as
 * doubles, and this class adds them and reports "+" with precedence 50.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

/**
 * The evaluator for the <code>+</code> operator.
 */
public class PlusExprEvaluator extends ArithmeticExprEvaluator
{
    public PlusExprEvaluator(ExprEvaluator expr1, ExprEvaluator expr2)
    {
        super(expr1, expr2);
    }

    public double evaluateArithmetic(Context context, double op1,
        double op2)
    {
        return op1 + op2;
    }

    public String getOperatorString()
    {
        return "+";
    }

    public int getPrecedence()
    {
        return 50;
    }
}
