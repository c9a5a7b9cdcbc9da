/*
 * Equality of plain values, left after the base class has handled node-sets; the type used for the
 * comparison is chosen by priority.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;

public class EqualExprEvaluator extends ComparisonExprEvaluator {

    public EqualExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public boolean evaluateComparison(Context context, Object lhs, Object rhs) {
        // Boolean wins over number and number over string, so a string against a number is
        // compared after both become numbers, while two strings compare by exact text: "1.0" = "1"
        // is false.
        if (lhs instanceof Boolean || rhs instanceof Boolean) {
            return Coerce.toBoolean(lhs).booleanValue() == Coerce.toBoolean(rhs).booleanValue();
        }

        if (lhs instanceof Number || rhs instanceof Number) {
            return Coerce.toNumber(lhs).doubleValue() == Coerce.toNumber(rhs).doubleValue();
        }

        return Coerce.toString(lhs).equals(Coerce.toString(rhs));
    }

    public String getOperatorString() { return "="; }

    public int getPrecedence() { return 30; }
}
