/*
 * Evaluates a location path by passing a node set through an ordered list of steps. The set starts
 * as the context node alone, and each step maps the current set to the next one, so the order of
 * addStep calls is the path order. toString joins the steps with "/".
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.NodeSet;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The evaluator for general path expressions. Contains
 * a list of <code>StepEvaluator</code>.
 *
 */
public class PathExprEvaluator extends ExprEvaluator
{
    /**
     * StepEvaluator instances, in the order they are applied.
     */
    private ArrayList steps;

    public PathExprEvaluator()
    {
        steps = new ArrayList();
    }

    public void addStep(StepEvaluator step)
    {
        steps.add(step);
    }

    public Object evaluate(Context context)
    {
        Iterator iter = steps.iterator();
        NodeSet result = new NodeSet();

        // Seeding the set with the context node gives the first step its starting point; with no
        // steps, the result is just that node.
        result.add(context.getNode()); // Remember a "step" here may
            // yield a list of Documents.
        while (iter.hasNext())
        {
            StepEvaluator step = (StepEvaluator)iter.next();

            // Each step receives the set produced by the previous step, not the original context.
            result = step.evaluate(context, result);
        }
        return result;
    }

    public int getPrecedence()
    {
        return 90;
    }

    public boolean isConstant()
    {
        return false;
    }

    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        Iterator iter = steps.iterator();

        // An empty path prints as "". A root step also prints as "", so a root step followed by a
        // child step prints as "/" plus the child step's text.
        if (!iter.hasNext())
        {
            return "";
        }

        buff.append(iter.next().toString());
        while (iter.hasNext())
        {
            buff.append("/");
            buff.append(iter.next().toString());
        }

        return buff.toString();
    }
}
