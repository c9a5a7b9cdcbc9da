/*
 * Wraps each outgoing document in a SOAP envelope and unwraps the reply. call deep-copies the
 * request's root element into a new Envelope/Body document and passes it to the inherited URL
 * call. It then checks that the reply root is a SOAP Envelope whose first element child is Body,
 * and returns the Body's first element child as a new document. The parent's sendRequest calls
 * call, so requests sent through it are wrapped the same way.
 */
package com.fentelor.messaging;

import com.prinenex.resource.DOMOperations;
import com.prinenex.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML transport that wraps requests in a SOAP envelope and
 * unwraps the SOAP body of the reply.
 *
 * A transport sends XMLRequests and returns an XMLResponse object.
 *
 */

public class XmlTransportSOAP
    extends XmlTransportNaked
{
    private static final String SOAP_ENV_XMLNS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP_ENV_PREFIX = "SOAP-ENV";
    private static final String SOAP_TAG_ENVELOPE = "Envelope";
    private static final String SOAP_TAG_BODY = "Body";
    
    public XmlTransportSOAP (URL url)
    {
	super (url);
    }
    
    public XmlTransportSOAP (URL url, OutputStream os)
    {
	super (url, os);
    }
    
    public Document call (Document xml)
    throws IOException
    {
	XMLResource rs = ResourceFactory.getXMLResource();
	DOMOperations dom = DOMOperations.getInstance();

	// Build a SOAP envelope
	Document soapEnvelope = rs.createDocument();
	// Named soapBody but first holds the Envelope element; the next step replaces it with the Body
	// nested inside.
	Element soapBody = dom.appendElementByExpandedName(soapEnvelope,
							SOAP_ENV_XMLNS, SOAP_ENV_PREFIX, SOAP_TAG_ENVELOPE);

	soapBody = dom.appendElementByExpandedName(soapBody,
						   SOAP_ENV_XMLNS, SOAP_ENV_PREFIX, SOAP_TAG_BODY);
	
	// Add the request as the 
	// SOAP body
	Element xmlRequestElem = xml.getDocumentElement();
	// The request root belongs to another document, so it is deep-copied into the envelope's
	// document before it is appended.
	Node importedXmlRequestElem = soapEnvelope.importNode(xmlRequestElem, true);
	soapBody.appendChild(importedXmlRequestElem);

	// The parent also logs the wrapped envelope and the reply to its stream, if one is set.
	Document xmlReturn = super.call(soapEnvelope);
	// A missing reply document yields null rather than an envelope error.
	if (xmlReturn == null) {
	    return null;
	}

	// Parse envelope
	Element soapEnvelopeElem = xmlReturn.getDocumentElement();
	
	String localName = dom.getLocalName(soapEnvelopeElem);
	String nsUri = dom.getNamespaceURI(soapEnvelopeElem);
	if (!SOAP_ENV_XMLNS.equals(nsUri) || !SOAP_TAG_ENVELOPE.equals(localName)) {
	    throw new IOException ("Expected element "+SOAP_ENV_XMLNS+":"+SOAP_TAG_ENVELOPE+" but got "+nsUri+':'+localName);
	}
	
	// Only the first element child is checked, so a reply with a SOAP Header before Body fails
	// here.
	Element soapBodyElem = dom.firstElementChild(soapEnvelopeElem);
	localName = dom.getLocalName(soapBodyElem);
	nsUri = dom.getNamespaceURI(soapBodyElem);
	if (!SOAP_ENV_XMLNS.equals(nsUri) || !SOAP_TAG_BODY.equals(localName)) {
	    throw new IOException ("Expected element "+SOAP_ENV_XMLNS+":"+SOAP_TAG_BODY+" but got "+nsUri+':'+localName);
	}

	// Only the first payload element is kept; any further Body children are dropped.
	Element xmlReturnElem = dom.firstElementChild(soapBodyElem);
	Document r = rs.createDocument();
	// Importing into a fresh document detaches the payload from the envelope, so the payload
	// becomes the new root.
	r.appendChild(r.importNode(xmlReturnElem, true));
	return r;
    }
}
