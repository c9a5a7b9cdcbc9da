/*
 * Resolves prefixes from a caller-supplied map first and then from a fallback context, which also
 * answers every variable and function lookup.
 */
package com.prinenex.xpath;

import java.util.Map;

/*
 * The binding context implementation 
 *
 */

public class SimpleBindingContext implements BindingContext {
    /**
     * Shared fallback for every instance made with the one-argument constructor.
     */
    private static BindingContext staticDefContext = new DefaultBindingContextImpl ();

    private Map namespaces; 
    private BindingContext def;
    
    public SimpleBindingContext(Map namespaces) {
        this.namespaces = namespaces;
        this.def = staticDefContext;
    }
    
    public SimpleBindingContext(Map namespaces, BindingContext defContext) {
        this.namespaces = namespaces;
        this.def = defContext;
    }

    public String getNamespaceURI (String prefix) {
        if (prefix == null) return null;
        // The map is held by reference, so later changes to it show up here; a prefix mapped to
        // null falls through to the fallback.
        String URI = (String) namespaces.get(prefix);
        if (URI != null) return URI;
        else return def.getNamespaceURI(prefix);
    }
    
    public Object getVariable (String ns, String localpart) {
        return def.getVariable(ns, localpart);
    }
    
    public Function getFunction (String ns, String localpart) {
        return def.getFunction(ns, localpart);
    }

}
