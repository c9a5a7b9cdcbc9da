/*
 * Exception for the XKMS client that can carry a response document; when one is given, it pulls
 * the result code, error code and error description out of it by XPath, using
 * XKMSCommon.xpathScope. Constructors that take a document call parse(), while the others leave
 * all three fields null. getMessage and getErrorDescription each fall back to the other's value.
 */
package com.fentelor.xkms.client;

import com.prinenex.xpath.XPathAPI;
import com.fentelor.messaging.XmlMessageException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Exception thrown while communicating with the key registration server.
 *
 */
public class XKMSException extends XmlMessageException {
	private String resultCode = null;
	private String errorCode = null;
	private String errorDescription = null;
  
  /**
   * Constructor
   */
	XKMSException(Document document) {
		super(document);
		parse();
  }

  /**
   * Constructor
   */
	XKMSException(Exception e, Document document) {
		super(e, document);
		parse();
  }

  /**
   * Constructor
   */
	XKMSException(Exception e) {
		super(e);
  }

  /**
   * Constructor
   */
	XKMSException(String message, Document document, Exception e) {
		super(message, e, document);
		parse();
  }

  /**
   * Constructor
   */
	XKMSException(String message, Exception e) {
		super(message, e);
  }

  /**
   * Constructor
   */
	XKMSException(String message, Document document) {
		super(message, document);
		parse();
  }

  /**
   * Constructor
   */
	XKMSException(String message) {
		super(message);
  }
  
  /**
   * Return the result code
   */
	public String getResultCode() {
		return resultCode;
	}

  /**
   * Return the error code
   */
	public String getErrorCode() {
		return errorCode;
	}

  /**
   * Return the error description
   */
	public String getErrorDescription() {
		// When no description was parsed, the exception message is returned instead.
		return errorDescription != null ? errorDescription : super.getMessage();
	}

  /**
   * Return the message
   */
	public String getMessage() {
		// A null message falls back to the parsed description.
		return super.getMessage() != null ? super.getMessage() : errorDescription;
	}
  
  /**
   * Return the cause
   */
	public Exception detail() {
		// A cause that is not an Exception, such as an Error, yields null.
		Throwable cause = getCause();
    
		if (cause instanceof Exception) {
			return (Exception)cause;
		}
		return null;
	}

  /**
   * Parse the error information from the XML document
   */
	private void parse() {
		Document msg = getXML();
		// Without a document all three fields stay null.
		if( msg != null) {
			parseResultCode(msg);
			parseErrorCode(msg);
			parseErrorDescription(msg);
		}
	}

  /**
   * Parse the result code
   */
	private void parseResultCode(Document msg) {
    
    Node resultElt=XPathAPI.evaluateToNode(".//xkms:Result",msg,XKMSCommon.xpathScope);

    if (resultElt!=null) {
      Node firstChild=resultElt.getFirstChild();
      // Only a text node as the first child is read, so a Result whose first child is an element
      // or comment leaves resultCode null, and text split across several nodes keeps only the
      // first part.
      if (firstChild!=null && firstChild.getNodeType()==Node.TEXT_NODE) {
        resultCode=firstChild.getNodeValue();
      }
    }
	}

  /**
   * Parse the error code
   */
	private void parseErrorCode(Document msg) {
    
    Node resultElt=XPathAPI.evaluateToNode(".//xkms:ErrorInfo",msg,XKMSCommon.xpathScope);

    if (resultElt!=null) {
      // Per DOM, getAttributeNS returns an empty string when the attribute is absent, so errorCode
      // becomes "" rather than null.
      errorCode=((Element)resultElt).getAttributeNS(null,"errorCode");
    }
	}

  /**
   * Parse the error description
   */
	private void parseErrorDescription(Document msg) {
    Node resultElt=XPathAPI.evaluateToNode(".//xkms:ErrorDescription",msg,XKMSCommon.xpathScope);

    if (resultElt!=null) {
      Node firstChild=resultElt.getFirstChild();
      if (firstChild!=null && firstChild.getNodeType()==Node.TEXT_NODE) {
        errorDescription=firstChild.getNodeValue();
      }
    }
	}
}
