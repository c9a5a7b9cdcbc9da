package com.fentelor.messaging;

import org.w3c.dom.Document;

/**
 * This is the interface to a generic XML request object.
 *
 */

public interface XmlRequest
{
    // Get XML representation of the request.
    public Document getXML() throws XmlMessageException;
    
    // Make a XmlResponse from a Document.
    public XmlResponse makeResponse (Document xml) throws XmlMessageException;
    
    // Determine if the request must only be sent over a secure transport.
    public boolean isSecureTransportRequired();
}
