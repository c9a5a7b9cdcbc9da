package com.fentelor.messaging;

import com.prinenex.resource.ResourceFactory;
import com.prinenex.xgate.client.XmlClient;
import com.fentelor.resource.XMLResource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;

import org.w3c.dom.Document;

/**
 * An XML transport that sends requests to a URL.
 *
 * A transport sends XMLRequests and returns an XMLResponse object.
 *
 * If XMLRequest.isSecureTransportRequired() returns true, the request is
 * refused unless the URL uses https:
 * 
 *    if (request.isSecureTransportRequired() && !isSecure)
 *    {
 *        throw new InsecureTransportException("HTTP is not secure");
 *    }
 *
 */

public class XmlTransportNaked 
    implements XmlTransport
{

    private URL url;
    XmlClient xmlc = null;
    OutputStream os;
    /**
     * Numbers the logged request/reply pairs; it counts every call on this instance, starting at
     * 1.
     */
    int msgnum = 0;
    /**
     * Set from the URL given to the constructor or to setUrl.
     */
    private boolean secure = false;

    public XmlTransportNaked (URL url)
    {
	this (url, null);
    }
    
    public XmlTransportNaked (URL url, OutputStream os)
    {
	this.xmlc = new XmlClient();
        this.url = url;
	this.os = os;
        if ("https".equals (url.getProtocol()))
        {
            secure = true;
        }
    }
    
    // Set the url.
    public void setUrl (URL url)
    {
        this.url = url;
        secure = "https".equals (url.getProtocol());
    }
    
    public Document call (Document xml) throws IOException
    {
	Document xmlReturn = null;
	msgnum++;
	XMLResource rs = ResourceFactory.getXMLResource();
	PrintStream ps = null;

	// Logging happens only when a stream was given; ps is created here and reused for the reply,
	// since both blocks share the same check.
	if (os != null) {
	    ps = new PrintStream (os);
	    ps.println ("Request message #" + msgnum);
	    ps.println ("------------------------------------------------");
	    rs.publish(xml, os, 1);
	}

	xmlReturn = xmlc.call (url, xml);

	if (os != null) {
	    ps.println ("Reply message #" + msgnum);
	    ps.println ("------------------------------------------------");
	    rs.publish(xmlReturn, os, 1);
	}
	return xmlReturn;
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

        // Checked before the request is turned into XML, so a refused request is never sent.
        if (request.isSecureTransportRequired() && !secure)
        {
            throw new InsecureTransportException("HTTP is not secure");
        }

        // Convert request to XML and send over transport mechanism
	Document xmlReturn = call (request.getXML());
        // The reply comes from call, which a subclass may override, and may be null.
        response = request.makeResponse (xmlReturn);

	return response;
    }
}
