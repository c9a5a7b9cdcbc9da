package com.prinenex.xpath;

/**
 * The default bindings: no namespaces and no variables of its own; the functions are the XPath
 * core function library.
 */
public class DefaultBindingContextImpl implements BindingContext {

    public String getNamespaceURI(String prefix) {
        return null;
    }

    public Object getVariable(String namespaceURI, String localName) {
        return null;
    }

    /**
     * Core functions have no namespace; any other name gives null.
     */
    public Function getFunction(String namespaceURI, String localName) {
        if (namespaceURI != null) {
            return null;
        }
        return CoreFunctionLibrary.getFunction(localName);
    }
}
