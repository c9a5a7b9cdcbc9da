/*
 * Thin singleton wrapper over DOMOperations for building and walking XML-DSig elements. Each call
 * forwards to the shared DOMOperations instance, and the methods that create elements add the
 * xmldsig namespace.
 */
package com.fentelor.digsig.util;

import com.fentelor.resource.DOMOperations;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* Misc. DOM utils
*/

public class DOMHelper
{
    static DOMHelper me = new DOMHelper();
    /**
     * Null until getInstance runs. The constructor is private and the instance is handed out only
     * by getInstance, so every caller has set this field before using it.
     */
    static DOMOperations dom = null;
    public static DOMHelper getInstance()
    {
	dom = DOMOperations.getInstance();
	return me;
    }

    private DOMHelper()
    {
    }

    public Element firstElementChild(Node e) {
	return dom.firstElementChild(e);
    }

    public Element nextElementSibling(Node e) {
	return dom.nextElementSibling(e);
    }

    public Element appendElem(Node parent, String tag)
    {
	return dom.appendElementByExpandedName(
	    parent, "http://www.w3.org/2000/09/xmldsig#", "dsig", tag);
    }

    public String getLocalName(Node elt) {
	return dom.getLocalName(elt);
    }
    
    public void  setNamespace(Element elt,
			      String prefix,
			      String ns) {
	dom.setNamespace(elt, prefix, ns);
    }

    public Element createElem(Document doc, String tag)
    {
	// Uses prefix "d", unlike the "dsig" prefix in appendElem; setNamespace declares that prefix
	// on the element so it serializes with its binding.
	Element e = doc.createElementNS(
	    "http://www.w3.org/2000/09/xmldsig#", "d:" + tag);
	setNamespace(e, "d", "http://www.w3.org/2000/09/xmldsig#");
	return e;
    }
    
    public void appendAttr(Element parent, String name, String value)
    {
	// A null namespace and a null prefix give a plain, unqualified attribute.
	dom.setAttributeByExpandedName(
	    parent, null, null, name, value);
    }
}
