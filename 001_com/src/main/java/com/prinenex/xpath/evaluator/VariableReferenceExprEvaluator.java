/*
 * Resolves a variable reference at each evaluation. The prefix is mapped to a namespace URI
 * through the context's binding context, and the variable is then fetched by that URI and its
 * local name.
 */
package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.BindingContext;
import com.prinenex.xpath.Context;
import com.prinenex.xpath.util.QualifiedName;

/**
 * The evaluator for a variable reference. The value is looked up
 * in the binding context at evaluation time.
 */
public class VariableReferenceExprEvaluator extends ExprEvaluator
{
    private QualifiedName variableName;

    public VariableReferenceExprEvaluator(QualifiedName variableName)
    {
        this.variableName = variableName;
    }

    public Object evaluate(Context context)
    {
        BindingContext binding = context.getBindingContext();

        // Lookup uses the namespace URI, not the prefix, so two prefixes bound to the same URI
        // reach the same variable.
        return binding.getVariable(
                binding.getNamespaceURI(variableName.getPrefix()),
                variableName.getLocalName());
    }

    public int getPrecedence()
    {
        // With maximum precedence, a variable reference is never parenthesized by
        // PredicateExprEvaluator or UnaryMinusExprEvaluator.
        return Integer.MAX_VALUE;
    }

    public boolean isConstant()
    {
        // The value comes from the bindings at evaluation time, so it is never treated as
        // constant.
        return false;
    }

    public String toString()
    {
        return "$" + variableName;
    }
}
