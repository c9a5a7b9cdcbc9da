/*
 * Evaluates != on two operands that have already been evaluated. The kind of comparison depends on
 * the operands' runtime classes, checked in a fixed order: boolean first, then number, then
 * string.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;

/**
 * The evaluator for the <code>!=</code> operator.
 */
public class NotEqualExprEvaluator extends ComparisonExprEvaluator
{
    public NotEqualExprEvaluator(ExprEvaluator arg1,
        ExprEvaluator arg2)
    {
        super(arg1, arg2);
    }

    public boolean evaluateComparison(Context context, Object op1,
        Object op2)
    {
        // A Boolean on either side takes priority, so both operands are coerced to booleans, even
        // when the other operand is a number or string.
        if ((op1 instanceof Boolean) || (op2 instanceof Boolean))
        {
            return Coerce.toBoolean(op1).booleanValue()
                != Coerce.toBoolean(op2).booleanValue();
        }

        // Both operands are compared as doubles, so a NaN on either side makes the result true,
        // because NaN != NaN in Java.
        if ((op1 instanceof Number) || (op2 instanceof Number))
        {
            return Coerce.toNumber(op1).doubleValue()
                != Coerce.toNumber(op2).doubleValue();
        }

        // If neither operand is a Boolean or a Number, both are compared as strings.
        return !Coerce.toString(op1).equals(
            Coerce.toString(op2));
    }

    public String getOperatorString()
    {
        return "!=";
    }

    public int getPrecedence()
    {
        return 30;
    }
}
