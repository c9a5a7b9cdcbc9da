/*
 * Implements the node() test, which accepts every kind of node, so filter leaves the axis's array
 * untouched and its order unchanged.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;

/**
 * The evaluator that implements the <code>node()</code>
 * node-test.
 *
 */
public class NodeNodeTestEvaluator extends NodeTestEvaluator
{
    public void filter(InvocationContext context, NodeArray array,
        short principalNodeType)
    {
    }

    public String toString()
    {
        return "node()";
    }
}
