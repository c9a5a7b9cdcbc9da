package com.prinenex.xpath;

/**
 * Parses XPath expressions.
 */
public class XPathFactoryImpl {
    private static BindingContext defaultBindingContext = new DefaultBindingContextImpl();

    public XPathFactoryImpl() {
    }

    public Expression getExpression(String xpath) throws XPathException {
        throw new XPathException("not parsed: " + xpath);
    }

    public BindingContext getDefaultBindingContext() {
        return defaultBindingContext;
    }
}
