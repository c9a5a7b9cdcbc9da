/*
 * Base for binary operators: holds two child expressions, evaluates the left then the right, and
 * passes both results to evaluateOperator.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

public abstract class InfixExprEvaluator extends ExprEvaluator {
    private ExprEvaluator lhs;
    private ExprEvaluator rhs;

    public InfixExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public final Object evaluate(Context context) {
        return evaluateOperator(context, lhs.evaluate(context), rhs.evaluate(context));
    }

    public abstract Object evaluateOperator(Context context, Object lhs, Object rhs);

    public abstract String getOperatorString();

    /**
     * Constant only when both children are constant.
     */
    public boolean isConstant() {
        return (lhs.isConstant() && rhs.isConstant());
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();

        // The left child is parenthesized only when it binds more loosely, and the right child
        // also when it binds equally, which keeps left associativity: a - (b - c) keeps its
        // parentheses, while (a - b) - c prints as a - b - c.
        if (lhs.getPrecedence() < getPrecedence()) {
            buffer.append("(");
            buffer.append(lhs.toString());
            buffer.append(")");

        } else {
            buffer.append(lhs.toString());
        }

        buffer.append(" ");
        buffer.append(getOperatorString());
        buffer.append(" ");

        if (rhs.getPrecedence() <= getPrecedence()) {
            buffer.append("(");
            buffer.append(rhs.toString());
            buffer.append(")");

        } else {
            buffer.append(rhs.toString());
        }

        return buffer.toString();
    }
}
