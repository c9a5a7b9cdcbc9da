/*
 * Evaluates one location step for each node of the incoming set. The axis lists the candidate
 * nodes, the node test filters that list in place, and then each predicate filters it further in
 * the order the predicates were added; the remaining nodes are added to the result. Filtering
 * separately for each context node means predicate positions are counted within one context node's
 * list, not across the whole input set.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.NodeArray;
import com.prinenex.xpath.util.NodeSet;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * This evaluates a single relative step, containing an axis,
 * a node-test, and a list of predicates.
 */
public class RelativeStepEvaluator extends StepEvaluator
{
    private AxisEvaluator axis;
    private NodeTestEvaluator nodetest;
    /**
     * PredicateEvaluator instances, applied in the order they were added.
     */
    private ArrayList predicates;

    public RelativeStepEvaluator(AxisEvaluator axis,
        NodeTestEvaluator nodetest)
    {
        this.axis = axis;
        this.nodetest = nodetest;
        this.predicates = new ArrayList();
    }

    public void addPredicate(PredicateEvaluator astObj)
    {
        predicates.add(astObj);
    }

    public NodeSet evaluate(Context context, NodeSet nodes)
    {
        ContextImpl contextImpl = (ContextImpl) context;
        Iterator iter = nodes.iterator();
        NodeSet result = new NodeSet();

        while (iter.hasNext())
        {
            Node contextNode = (Node)iter.next();
            // The axis returns a NodeArray that the node test and predicates then shrink in place.
            NodeArray nodelist = axis.evaluate(contextNode);

            // The node test runs first, so predicate positions count only nodes that passed it.
            // The axis's principal node type tells a name test which node type to match.
            nodetest.filter(contextImpl.invocation, nodelist,
                            axis.getPrincipalNodeType());

            if (!predicates.isEmpty())
            {
                Iterator predIter = predicates.iterator();

                while (predIter.hasNext())
                {
                    PredicateEvaluator predEval =
                                            (PredicateEvaluator)(predIter.next());

                    // Reverse axes count positions from the far end: in a list of 3, position 1 is
                    // given to array index 2, so [1] keeps the last entry.
                    predEval.filter(contextImpl.invocation, nodelist,
                        axis.isReverseAxis());
                }
            }
            // Nodes from every context node are collected into the same result set.
            result.addAll(nodelist);
        }

        return result;
    }

    public String toString()
    {
        StringBuffer buff = new StringBuffer();

        buff.append(axis.toString());
        buff.append("::");
        buff.append(nodetest.toString());

        Iterator iter = predicates.iterator();

        while (iter.hasNext())
        {
            buff.append(iter.next().toString());
        }

        return buff.toString();
    }
}
