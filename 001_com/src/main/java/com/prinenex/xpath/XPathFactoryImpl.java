/*
 * Wires an XPathReader to a fresh ExpressionBuilder for each parse and wraps the finished
 * evaluator tree as an Expression.
 */
package com.prinenex.xpath;

import org.jaxen.saxpath.SAXPathException;
import org.jaxen.saxpath.base.XPathReader;

/**
 * Parses XPath expressions, with the SAXPath reader of jaxen, into the evaluators of this engine.
 */
public class XPathFactoryImpl {
    /**
     * Static and shared by every factory instance, since the default bindings hold no state of
     * their own.
     */
    private static BindingContext defaultBindingContext = new DefaultBindingContextImpl();

    public Expression getExpression(String xpath) throws XPathException {
        XPathReader reader = new XPathReader();
        ExpressionBuilder builder = new ExpressionBuilder();

        reader.setXPathHandler(builder);
        try {
            // The reader drives the builder's callbacks, and any parse error comes back as this
            // library's XPathException.
            reader.parse(xpath);
        } catch (SAXPathException e) {
            throw new XPathException(e.getMessage());
        }
        return new ExpressionImpl(builder.getResult());
    }

    public BindingContext getDefaultBindingContext() {
        return defaultBindingContext;
    }
}
