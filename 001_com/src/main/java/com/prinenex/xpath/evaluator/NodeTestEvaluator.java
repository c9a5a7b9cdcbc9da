package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;

/**
 * A node-test: keeps in place the nodes of the array that pass it.
 */
public abstract class NodeTestEvaluator extends Evaluator {

    public abstract void filter(InvocationContext invocation, NodeArray array, short principalNodeType);
}
