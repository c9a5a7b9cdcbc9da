/*
 * Leaf expression that returns the same value at every evaluation and reports itself as constant.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;

public class ConstantExprEvaluator extends ExprEvaluator {
    private Object value;

    public ConstantExprEvaluator(Object value) {
        this.value = value;
    }

    public Object evaluate(Context context) {
        return value;
    }

    public int getPrecedence() {
        // Maximum precedence means a literal is never wrapped in parentheses by
        // InfixExprEvaluator.toString.
        return Integer.MAX_VALUE;
    }

    public boolean isConstant() {
        return true;
    }

    public String toString() {
        if (value == null) {
            return "0";
        }

        if (value instanceof String) {
            String s = (String) value;

            // Double quotes are used unless the text contains one; then single quotes are used,
            // e.g. say "hi" prints as 'say "hi"'.
            if (s.indexOf('"') == -1) {
                return "\"" + s + "\"";
            }

            return "'" + s + "'";
        }

        return value.toString();
    }
}
