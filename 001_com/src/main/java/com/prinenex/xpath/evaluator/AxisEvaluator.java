package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;

import org.w3c.dom.Node;

/**
 * An axis: the nodes it selects from a node, in document order.
 */
public abstract class AxisEvaluator extends Evaluator {

    public abstract NodeArray evaluate(Node node);

    public abstract short getPrincipalNodeType();

    public abstract boolean isReverseAxis();
}
