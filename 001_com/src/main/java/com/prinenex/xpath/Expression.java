package com.prinenex.xpath;

/**
 * A parsed XPath expression.
 */
public interface Expression {
    BoundExpression bind(BindingContext bc);
}
