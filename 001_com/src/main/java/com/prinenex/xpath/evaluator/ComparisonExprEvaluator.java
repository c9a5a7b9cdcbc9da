/*
 * Shared dispatch for the comparison operators. Node-set operands are turned into existential
 * comparisons, and the subclass decides each single comparison of plain values. Every path returns
 * a Boolean.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;

import org.w3c.dom.NodeList;

public abstract class ComparisonExprEvaluator extends InfixExprEvaluator {

    public ComparisonExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public Object evaluateOperator(Context context, Object lhs, Object rhs) {
        // Two node-sets give true as soon as any pair of node string values compares true, so an
        // empty set on either side gives false. Example: {"3","7"} > {"5"} is true because the
        // pair "7" and "5" succeeds.
        if (lhs instanceof NodeList && rhs instanceof NodeList) {
            NodeList lhsNL = (NodeList)lhs;
            NodeList rhsNL = (NodeList)rhs;

            int lhsLen = lhsNL.getLength();
            for (int l = 0; l < lhsLen; l++) {
                int rhsLen = rhsNL.getLength();

                for (int r = 0; r < rhsLen; r++) {
                    String lo = Coerce.stringValueOfNode(lhsNL.item(l));
                    String ro = Coerce.stringValueOfNode(rhsNL.item(r));

                    if (evaluateComparison(context, lo, ro)) {
                        return Boolean.TRUE;
                    }
                }
            }

            return Boolean.FALSE;

        } else if (lhs instanceof NodeList) {
            // Against a boolean, the whole set is first turned into one boolean instead of being
            // compared node by node.
            if (rhs instanceof Boolean) {
                return new Boolean(evaluateComparison(context, Coerce.toBoolean(lhs), rhs));
            }

            // Otherwise each node's string value is compared with the other operand, stopping at
            // the first match. The set keeps its side, so the ordering operators keep their
            // direction.
            NodeList nl = (NodeList) lhs;

            int nlLen = nl.getLength();
            for (int i = 0; i < nlLen; i++) {
                if (evaluateComparison(context, Coerce.stringValueOfNode(nl.item(i)), rhs)) {
                    return Boolean.TRUE;
                }
            }

            return Boolean.FALSE;

        } else if (rhs instanceof NodeList) {
            if (lhs instanceof Boolean) {
                return new Boolean(evaluateComparison(context, lhs, Coerce.toBoolean(rhs)));
            }

            NodeList nl = (NodeList) rhs;
            int nlLen = nl.getLength();
            for (int i = 0; i < nlLen; i++) {
                if (evaluateComparison(context, lhs, Coerce.stringValueOfNode(nl.item(i)))) {

                    return Boolean.TRUE;
                }
            }

            return Boolean.FALSE;

        } else {
            // Neither side is a node-set, so the plain values go straight to the subclass.
            return new Boolean(evaluateComparison(context, lhs, rhs));

        }
    }

    public abstract boolean evaluateComparison(Context context, Object lhs, Object rhs);
}
