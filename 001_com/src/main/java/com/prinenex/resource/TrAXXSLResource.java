/*
 * Compiles DOM stylesheets into TrAX Templates and applies them to DOM inputs, writing each result
 * into a new document from the supplied XMLResource. compile wraps the Templates in TrAXTemplates
 * so process can unwrap them, and the two-Document overload compiles and transforms in a single
 * call. Configuration and transform errors become SAXException, and that overload turns them into
 * IOException, keeping only the message.
 */
package com.prinenex.resource;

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

public class TrAXXSLResource implements XSLResource
{
    TransformerFactory  tf;
    XMLResource         xmlres;
    
    public TrAXXSLResource( XMLResource xmlres)
    {
        this.xmlres = xmlres;
        // Created once per resource and reused by every compile.
        tf = TransformerFactory.newInstance();
    }
    
    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
    //                             T r A X S t y l e s h e e t s
    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

    static class TrAXTemplates implements com.fentelor.resource.XSLResource.Stylesheet
    {
        Templates   templates;
        
        TrAXTemplates( Templates templates)
        {
            this.templates = templates;
        }
    }

    /** Compile a document */
    public com.fentelor.resource.XSLResource.Stylesheet compile( Document stylesheets) throws SAXException
    {
        try
        {
            return new TrAXTemplates( tf.newTemplates( new DOMSource( stylesheets)));
        }
        catch( TransformerConfigurationException e)
        {
            throw new SAXException(e);
        }
    }
    
    /** Process a document using a compiled stylesheet */
    public Document process( Document input, com.fentelor.resource.XSLResource.Stylesheet stylesheet) throws SAXException
    {
        try
        {
            // The stylesheet must come from this class's compile; any other Stylesheet fails the
            // cast.
            Templates templates = ((TrAXTemplates)stylesheet).templates;
            // A new Transformer on each call, since Templates can be shared but a Transformer
            // keeps per-run state.
            Transformer transformer = templates.newTransformer();
            // The output goes into an empty document from xmlres, so getNode returns that
            // Document.
            DOMResult  result = new DOMResult( xmlres.createDocument());
            transformer.transform( new DOMSource( input), result);
            return (Document)result.getNode();
        }
        catch( TransformerException e) { throw new SAXException(e); }
    }
    
    public Document process( Document input, Document stylesheets) throws IOException
    {
        // Compiles the stylesheet anew on every call, so repeated use of one stylesheet should
        // reuse a compiled Stylesheet instead.
        try { return process( input, compile(stylesheets)); }
        catch( SAXException e) { throw new IOException(e.getMessage()); }
    }
}
