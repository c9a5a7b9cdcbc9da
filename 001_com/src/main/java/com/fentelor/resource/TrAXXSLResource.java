package com.fentelor.resource;

import java.io.IOException;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Uses TrAX to transform a DOM with an XSL stylesheet.  Stylesheets are
 * compiled into TrAX Templates; a new Transformer is created for each
 * transformation.
 */

public class TrAXXSLResource implements XSLResource {
    TransformerFactory tf;
    XMLResource xmlres;

    public TrAXXSLResource(XMLResource xmlres) {
	this.xmlres=xmlres;
	tf= TransformerFactory.newInstance();
    }

    static class TrAXTemplates implements Stylesheet {
	Templates templates;
	TrAXTemplates(Templates templates) {
	    this.templates=templates;
	}
    }

    public Stylesheet compile(Document xsl) throws SAXException {
	try {
	    return new TrAXTemplates(tf.newTemplates(new DOMSource(xsl)));
	}catch(TransformerConfigurationException e) {
	    throw new SAXException(e);
	}
    }

    /**
     * Transforms the document with a compiled stylesheet into a new
     * document created by the XML resource.
     */

    public Document process(Document xml, Stylesheet xsl) throws SAXException {
	try {
            Transformer transform=((TrAXTemplates)xsl).templates.newTransformer();
            DOMResult result=new DOMResult(xmlres.createDocument());
            transform.transform(new DOMSource(xml),result);
            return (Document)(result.getNode());
	}catch (TransformerException e) {
	    throw new SAXException(e);
	}
    }

    public Document process(Document xml, Document xsl) throws IOException {
        try {
            return process(xml,compile(xsl));
	} catch (SAXException e) {
	    throw new IOException(e.getMessage());
	}
    }
}
