package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;

import org.w3c.dom.Node;

/**
 * The evaluator that implements <code>text()</code> node-test.
 */
public class TextNodeTestEvaluator extends NodeTestEvaluator
{
    public void filter(InvocationContext context, NodeArray array,
        short principalNodeType)
    {
        int j = 0;
        int last = array.len;

        for (int i = 0; i < last; ++i)
        {
            Node n = array.nodes[i];

            // CDATA sections have their own DOM type but are text nodes to XPath.
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                array.nodes[j++] = n;
            }
        }

        array.truncate(j);
    }

    public String toString()
    {
        return "text()";
    }
}
