/*
 * Node test for comment(): keeps only comment nodes from the axis result and ignores the axis
 * principal type.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.util.NodeArray;

import org.w3c.dom.Node;

public class CommentNodeTestEvaluator extends NodeTestEvaluator {

    public void filter(InvocationContext invocation, NodeArray input, short axisPrincipalNodeType) {
        int cnt = 0;

        int inputLen = input.len;
        for (int i = 0; i < inputLen; i++) {
            Node n = input.nodes[i];

            if (n.getNodeType() == Node.COMMENT_NODE) {
                // Matches are compacted to the front of the same array in their original order,
                // and truncate then drops the rest, so the input is changed in place.
                input.nodes[cnt++] = n;
            }
        }

        input.truncate(cnt);
    }

    public String toString() {
        return "comment()";
    }
}
