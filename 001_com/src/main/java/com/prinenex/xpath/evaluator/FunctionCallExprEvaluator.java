/*
 * Call of a named function. Arguments are added one by one while the call is built. At each
 * evaluation the prefix is resolved to a namespace URI and the function is looked up through the
 * context's BindingContext. Each argument expression is evaluated eagerly, in the order added,
 * before the function runs with the context and the list of values.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.BindingContext;
import com.prinenex.xpath.Context;
import com.prinenex.xpath.Function;
import com.prinenex.xpath.util.QualifiedName;

import java.util.ArrayList;
import java.util.Iterator;

public class FunctionCallExprEvaluator extends ExprEvaluator {
    private QualifiedName functionName;
    private ArrayList argumentExprs;

    public FunctionCallExprEvaluator(QualifiedName name) {
        this.functionName = name;
        argumentExprs = new ArrayList();
    }

    public void addArgument(ExprEvaluator expr) {
        argumentExprs.add(expr);
    }

    public Object evaluate(Context context) {
        BindingContext bindingContext = context.getBindingContext();

        // The lookup happens on every evaluation, so bindings changed between evaluations take
        // effect.
        Function function = bindingContext.getFunction(
            bindingContext.getNamespaceURI(functionName.getPrefix()), functionName.getLocalName());
        
        ArrayList argList = new ArrayList(argumentExprs.size());
        Iterator i = argumentExprs.iterator();

        while (i.hasNext()) {
            ExprEvaluator expr = (ExprEvaluator) i.next();
            argList.add(expr.evaluate(context));
        }

        return function.evaluate(context, argList);
    }

    public int getPrecedence() {
        return Integer.MAX_VALUE;
    }

    /**
     * Never constant, even with constant arguments, because the function also receives the
     * context.
     */
    public boolean isConstant() {
        return false;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(functionName.toString());

        buffer.append("(");

        // Arguments print separated by commas; with none the output is name().
        Iterator i = argumentExprs.iterator();

        if (i.hasNext()) {
            ExprEvaluator expr = (ExprEvaluator) i.next();
            buffer.append(expr.toString());
        }

        while (i.hasNext()) {
            buffer.append(", ");
            ExprEvaluator expr = (ExprEvaluator) i.next();
            buffer.append(expr.toString());
        }

        buffer.append(")");

        return buffer.toString();
    }
}
