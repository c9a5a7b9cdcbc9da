/*
 * Interface for XSL transformation. A stylesheet document can be compiled once into a Stylesheet
 * and reused, or passed to process as a document each time.
 */
package com.fentelor.resource;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Transforms documents with XSL stylesheets.
 */
public interface XSLResource {

    /**
     * A compiled stylesheet.
     */
    public interface Stylesheet {
    }

    public Stylesheet compile(Document xsl) throws SAXException;

    public Document process(Document xml, Stylesheet xsl) throws SAXException;

    public Document process(Document xml, Document xsl) throws IOException;
}
