/*
 * Exception for replies with an unexpected structure; each constructor forwards its message or
 * cause, together with the reply document, to XKMSException.
 */
package com.fentelor.xkms.client;

import org.w3c.dom.Document;

public class XKMSMalformedResponseException extends XKMSException {


	XKMSMalformedResponseException(String msg, Document result) {
	  super(msg, result);
	}

	XKMSMalformedResponseException(Document result) {
	  super(result);
  }

	XKMSMalformedResponseException(Exception e, Document result) {
		super(e, result);
  }
}
