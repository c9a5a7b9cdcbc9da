/*
 * Greater-than on plain values: both sides become numbers and are compared as doubles, so NaN on
 * either side makes the result false.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.Coerce;

public class GreaterThanExprEvaluator extends ComparisonExprEvaluator {

    public GreaterThanExprEvaluator(ExprEvaluator lhs, ExprEvaluator rhs) {
        super(lhs, rhs);
    }

    public boolean evaluateComparison(Context context, Object lhs, Object rhs) {
        return Coerce.toNumber(lhs).doubleValue() > Coerce.toNumber(rhs).doubleValue();
    }

    public String getOperatorString() { return ">"; }

    public int getPrecedence() { return 40; }
}
