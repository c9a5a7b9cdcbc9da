package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.NodeSet;

/**
 * One step of a path: maps the node set selected so far to the next one.
 */
public abstract class StepEvaluator extends Evaluator {

    public abstract NodeSet evaluate(Context context, NodeSet nodes);
}
