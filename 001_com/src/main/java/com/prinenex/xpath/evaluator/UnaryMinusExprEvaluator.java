/*
 * Negates its operand after coercing the operand's value to a number, and returns the result as a
 * new Double. The expression is constant exactly when its operand is.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;

/**
 * The evaluator for the unary minus operator.
 */
public class UnaryMinusExprEvaluator extends ExprEvaluator
{
    ExprEvaluator operand;

    public UnaryMinusExprEvaluator(ExprEvaluator arg)
    {
        operand = arg;
    }

    public Object evaluate(Context context)
    {
        // The operand is coerced to a number before negation, so a string or node-set operand is
        // converted first.
        return new Double(-Coerce.toNumber(operand.evaluate(context)).doubleValue());
    }

    public int getPrecedence()
    {
        return 70;
    }

    public boolean isConstant()
    {
        return operand.isConstant();
    }

    public String toString()
    {
        StringBuffer buff = new StringBuffer();

        // An operand that binds more loosely is wrapped: an addition (precedence 50) prints inside
        // "-(" and ")", while a variable reference prints directly after "-".
        if (operand.getPrecedence() < getPrecedence())
        {
            buff.append("-(");
            buff.append(operand.toString());
            buff.append(")");
        }
        else
        {
            buff.append("-");
            buff.append(operand.toString());
        }

        return buff.toString();
    }
}
