package com.prinenex.xpath;

/**
 * Binds the prefixes, variables and functions that an expression names.
 */
public interface BindingContext {
    String getNamespaceURI(String prefix);

    Object getVariable(String namespaceURI, String localName);

    Function getFunction(String namespaceURI, String localName);
}
