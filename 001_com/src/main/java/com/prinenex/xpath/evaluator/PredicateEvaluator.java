package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.Coerce;
import com.prinenex.xpath.util.NodeArray;

/**
 * <p>
 * This class implements an evaluator of a predicate
 * expression of an xPath expression.
 */
public class PredicateEvaluator extends Evaluator
{
    private ExprEvaluator predicate;

    /**
     * Creates a new <code>PredicateEvaluator</code>.
     *
     * @param expr The predicate expression.
     */
    public PredicateEvaluator(ExprEvaluator expr)
    {
        predicate = expr;
    }

    /**
     * Retain in the node list array just those nodes that
     * satisfy the predicate.
     *
     * @param context The context.
     * @param array The array to filter.
     * @param isReverse true if the axis is one of the "reverse" axes,
     * so that the index is an inversion of the position.
     */
    public void filter(InvocationContext context, NodeArray array,
        boolean isReverse)
    {
        // The position is 1-based. On reverse axes it counts from the end: with len 3, i = 0 gets
        // position 3.
        ContextImpl ctx = new ContextImpl();

        ctx.size = array.len;
        ctx.invocation = context;

        int j = 0;
        int last = array.len;

        for (int i = 0; i < last; ++i)
        {
            if (isReverse)
            {
                ctx.position = last - i;
            }
            else
            {
                ctx.position = i + 1;
            }

            ctx.node = array.nodes[i];

            Object pred = predicate.evaluate(ctx);

            // A numeric result means "position equals this number", so [2] keeps only the node at
            // position 2.
            if (pred instanceof Number)
            {
                pred = new Boolean(((Number)pred).doubleValue()
                        == ctx.position);
            }

            if (Coerce.toBoolean(pred))
            {
                // Survivors are compacted to the front in their original order, and the tail is
                // cut off afterwards.
                array.nodes[j++] = ctx.node;
            }
        }

        array.truncate(j);
    }

    public String toString()
    {
        return "[" + predicate.toString() + "]";
    }
}
