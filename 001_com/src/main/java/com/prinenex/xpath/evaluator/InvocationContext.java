package com.prinenex.xpath.evaluator;

import com.prinenex.xpath.BindingContext;

/**
 * What one evaluation of an expression shares among all its contexts.
 */
public class InvocationContext {
    public BindingContext bindingContext;

    public BindingContext getBindingContext() {
        return bindingContext;
    }
}
