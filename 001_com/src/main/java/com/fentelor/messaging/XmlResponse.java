package com.fentelor.messaging;

import org.w3c.dom.Document;

/**
 * This class represents a XmlResponse object.  It holds the request
 * that triggered the response, a success flag and the resulting XML.
 *
 */

public class XmlResponse
{
    /**
     * The request that produced this response; it is stored, but no getter here exposes it.
     */
    XmlRequest request = null;
    boolean success = false;
    Document resultDoc = null;
    
    public XmlResponse (XmlRequest request, boolean success, Document resultDoc)
    {
        this.request = request;
        this.success = success;
        this.resultDoc = resultDoc;
    }
    
    /**
     * The success flag given at construction; getXML may still return null.
     */
    public boolean getStatus()
    {
        return success;
    }
    
    public Document getXML()
    {
        return resultDoc;
    }
}
