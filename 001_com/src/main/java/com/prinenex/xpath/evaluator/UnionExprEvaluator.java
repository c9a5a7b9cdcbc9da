/*
 * Evaluates | by casting both operand values to NodeSet and adding the right set's nodes to the
 * left set.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.NodeSet;

/**
 * The evaluator for the <code>|</code> operator.
 *
 */
public class UnionExprEvaluator extends InfixExprEvaluator
{
    public UnionExprEvaluator(ExprEvaluator op1, ExprEvaluator op2)
    {
        super(op1, op2);
    }

    public Object evaluateOperator(Context context, Object op1,
        Object op2)
    {
        NodeSet nLeft = (NodeSet)op1;
        NodeSet nRight = (NodeSet)op2;

        // The left operand's NodeSet object is extended in place and returned as the result.
        nLeft.addAll(nRight);

        return nLeft;
    }

    public String getOperatorString()
    {
        return "|";
    }

    public int getPrecedence()
    {
        return 80;
    }
}
