package com.fentelor.messaging;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * This is the interface to a generic XML transport.
 *
 * A transport sends XMLRequests and returns an XMLResponse object.
 *
 */

public interface XmlTransport
{
    /**
     * Both send methods take an XmlRequest; call exchanges bare documents without consulting any
     * request.
     */
    public XmlResponse send (XmlRequest request) 
	throws InsecureTransportException,IOException, Exception;
    
    public XmlResponse sendRequest (XmlRequest request) 
	throws InsecureTransportException, IOException, XmlMessageException;

    public Document call (Document xml) throws IOException;
}
