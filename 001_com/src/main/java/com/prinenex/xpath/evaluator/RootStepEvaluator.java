/*
 * Implements the leading "/" of a path by mapping each input node to its document. A document node
 * maps to itself, and any other node maps to its owner document.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.NodeSet;

import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * An evaluator that evaluates a root '/' operator.
 */
public class RootStepEvaluator extends StepEvaluator
{
    public NodeSet evaluate(Context context, NodeSet nodes)
    {
        NodeSet result = new NodeSet();

        for (Iterator iter = nodes.iterator(); iter.hasNext();)
        {
            Node node = (Node) iter.next();

            if (node.getNodeType() == Node.DOCUMENT_NODE)
            {
                result.add(node);
            }
            else
            {
                // Several nodes from one document all map to that same owner document.
                result.add(node.getOwnerDocument());
            }
        }
        return result;
    }

    public String toString()
    {
        // The step prints nothing; PathExprEvaluator supplies the "/" when it joins the steps.
        return "";
    }
}
