/*
 * Implements processing-instruction() by compacting a node array in place so that only
 * processing-instruction nodes remain, optionally limited to a single target.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;

import org.w3c.dom.Node;

/**
 * An evaluator that represents a <code>processing-instruction()</code>
 * node-test.
 */
public class ProcessingInstructionNodeTestEvaluator
    extends NodeTestEvaluator
{
    /**
     * A null target accepts any processing instruction; otherwise the node name must match
     * exactly.
     */
    private String target;

    public ProcessingInstructionNodeTestEvaluator(String target)
    {
        this.target = target;
    }

    public void filter(InvocationContext context, NodeArray array,
        short principalNodeType)
    {
        int j = 0;
        int last = array.len;

        for (int i = 0; i < last; ++i)
        {
            Node node = array.nodes[i];

            // For a processing instruction, the DOM node name is its target. The principal node
            // type is not used.
            if ((node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
                    && ((null == target) || node.getNodeName().equals(target)))
            {
                array.nodes[j++] = node;
            }
        }

        // Kept nodes were copied forward to indices 0 to j-1 in their original order; truncation
        // discards the rest.
        array.truncate(j);
    }

    public String toString()
    {
        return (null == target)
                ? "processing-instruction()"
                : "processing-instruction(\"" + target + "\")";
    }
}
