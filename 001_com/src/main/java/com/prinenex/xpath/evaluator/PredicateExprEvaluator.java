/*
 * Filters the node set produced by a source expression through a predicate, keeping in iteration
 * order each node for which the predicate holds. Each node is evaluated in a copy of the caller's
 * context with the node, position and size replaced, so the predicate sees the candidate, its
 * 1-based position and the size of the source set.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;
import com.prinenex.xpath.util.NodeSet;

import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * The expression that represents an expression that has
 * had a predicate attached.
 */
public class PredicateExprEvaluator extends ExprEvaluator
{
    private ExprEvaluator sourceExpr;
    private ExprEvaluator predicateExpr;

    /**
     * Creates a <code>PredicateExprEvaluator</code>.
     *
     * @param source The expression to be filtered (i.e. that has the
     * predicate attached).
     * @param predicate The predicate expression.
     */
    public PredicateExprEvaluator(ExprEvaluator source,
        ExprEvaluator predicate)
    {
        sourceExpr = source;
        predicateExpr = predicate;
    }

    public int getPrecedence()
    {
        return 100;
    }

    public boolean isConstant()
    {
        // The expression is constant only when both the source and the predicate are constant.
        return sourceExpr.isConstant() && predicateExpr.isConstant();
    }

    public String toString()
    {
        StringBuffer buff = new StringBuffer();

        // The source is wrapped in parentheses when it binds more loosely: a union (precedence 80)
        // is parenthesized, while a path (90) is printed bare.
        if (sourceExpr.getPrecedence() < getPrecedence())
        {
            buff.append("(");
            buff.append(sourceExpr.toString());
            buff.append(")");
        }
        else
        {
            buff.append(sourceExpr.toString());
        }

        buff.append("[");
        buff.append(predicateExpr);
        buff.append("]");

        return buff.toString();
    }

    public Object evaluate(Context context)
    {
        // The source must yield a NodeSet and the context must be a ContextImpl, or these casts
        // throw ClassCastException.
        NodeSet op1 = (NodeSet)(sourceExpr.evaluate(context));
        NodeSet result = new NodeSet();
        ContextImpl ci = new ContextImpl((ContextImpl) context);

        ci.size = op1.size();

        Iterator iter = op1.iterator();

        // Position is incremented before each evaluation, so the first node gets position 1.
        ci.position = 0;

        while (iter.hasNext())
        {
            ci.node = (Node)iter.next();
            ++ci.position;

            Object tmp = predicateExpr.evaluate(ci);

            // A numeric result is a position test: [2] keeps only the node whose position equals
            // 2.0. Any other result is coerced to a boolean.
            if (tmp instanceof Number)
            {
                tmp = new Boolean(((Number)tmp).doubleValue()
                        == ci.position);
            }
            if (Coerce.toBoolean(tmp))
            {
                result.add(ci.node);
            }
        }

        return result;
    }
}
