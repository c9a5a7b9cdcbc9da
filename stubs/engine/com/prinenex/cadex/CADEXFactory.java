package com.prinenex.cadex;

import com.prinenex.resource.ResourceFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the XML pipeline engine (not part of this project): only the
 * error document a node returns in place of its result.
 */
public class CADEXFactory {

    /** A document &lt;error type="exception class"&gt;message&lt;/error&gt;. */
    public static Document makeErrorXML(Exception e) {
        Document doc = ResourceFactory.getXMLResource().createDocument();
        Element err = doc.createElement("error");
        err.setAttribute("type", e.getClass().getName());
        err.appendChild(doc.createTextNode(String.valueOf(e.getMessage())));
        doc.appendChild(err);
        return doc;
    }
}
