/*
 * Less-or-equal via numeric conversion. Its precedence of 40 sits above equality's 30, so a < b =
 * c prints without parentheses.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;

public class LessThanOrEqualExprEvaluator extends ComparisonExprEvaluator {

    public LessThanOrEqualExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public boolean evaluateComparison(Context context, Object lhs, Object rhs) {
        return Coerce.toNumber(lhs).doubleValue() <= Coerce.toNumber(rhs).doubleValue();
    }

    public String getOperatorString() { return "<="; }

    public int getPrecedence() { return 40; }
}
