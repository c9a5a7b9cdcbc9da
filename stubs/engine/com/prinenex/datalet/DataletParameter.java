package com.prinenex.datalet;

import com.prinenex.resource.ResourceFactory;

import java.io.StringReader;

import org.w3c.dom.NodeList;

/**
 * Stand-in for the XML pipeline engine (not part of this project): a named
 * parameter of a node, given as text that may also be XML content.
 */
public class DataletParameter {

    private String value;

    public DataletParameter(String value) {
        this.value = value;
    }

    /** The parameter's text as given. */
    public String getValue() {
        return value;
    }

    /** The parameter's text read as XML content: the nodes it holds. */
    public NodeList getElements() {
        try {
            return ResourceFactory.getXMLResource().parseXML(new StringReader(
                "<parameter>" + value + "</parameter>")).getDocumentElement().getChildNodes();
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("parameter is not XML content: " + value);
        }
    }
}
