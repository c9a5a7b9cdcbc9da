/*
 * Write-only XmlTransport that serializes documents to an output stream instead of sending them
 * anywhere. Both call and sendRequest publish the root element to the stream, and no reply is
 * read.
 */
package com.fentelor.messaging;

import com.prinenex.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * An XML transport that writes requests to an output stream.
 *
 */

public class XmlTransportDoc
    implements XmlTransport
{
    private OutputStream os = null;

    public XmlTransportDoc (OutputStream os)
    {
        this.os = os;
    }

    public void setStream (OutputStream os) {
	this.os = os;
    }
    
    public Document call (Document xml)
    throws IOException
    {
        // Convert request to XML and send over transport mechanism

	ResourceFactory.getXMLResource().publish(xml.getDocumentElement(), os, 1);
	// Nothing comes back, so the request document is returned in place of a reply.
	return xml;
    }
    
    public XmlResponse send (XmlRequest request) 
	throws InsecureTransportException, IOException, Exception
    {
	return sendRequest (request);
    }

    public XmlResponse sendRequest (XmlRequest request)
    throws InsecureTransportException, IOException, XmlMessageException
    {
        XmlResponse response = null;
        // Convert request to XML and send over transport mechanism

	XMLResource rs = ResourceFactory.getXMLResource();
	// Never assigned, so makeResponse is given null as the reply.
	Document xmlReturn = null;

	try {
	    rs.publish(request.getXML().getDocumentElement(), os, 1);
	    response = request.makeResponse (xmlReturn);
	} catch (Exception e) {
	    System.out.println ("Caught Exception " + e.getMessage());
	    e.printStackTrace();
	    // Every failure, including an XmlMessageException from getXML or makeResponse, is printed
	    // and then rethrown as an IOException that carries only the message.
	    throw new IOException (e.getMessage());
	}

	return response;
    }    
}
