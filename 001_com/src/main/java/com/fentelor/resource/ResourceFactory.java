package com.fentelor.resource;

/**
 * Serves as a Factory for XSL processing and XML processing services.
 * Each resource is created on first use and then reused.
 */

public class ResourceFactory {

    static XMLResource xml=null;
    static XSLResource xsl=null;

    private ResourceFactory() {
    }

    public static XMLResource getXMLResource() {
	if (xml != null) return xml;
	return (xml=new XercesXMLResource());
    }

    public static XSLResource getXSLResource() {
	if (xsl != null) return xsl;
	return (xsl=new TrAXXSLResource(getXMLResource()));
    }


}
