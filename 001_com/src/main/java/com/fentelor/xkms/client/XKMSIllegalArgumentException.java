package com.fentelor.xkms.client;

import org.w3c.dom.Document;

/**
 * Exception thrown when an illegal argument is provided to the com.fentelor.xkms
 * client framework.
 *
 */
public class XKMSIllegalArgumentException extends XKMSException {
  /**
   * Constructor
   */
	XKMSIllegalArgumentException(String message) {
		super(message);
  }

  /**
   * Constructor
   */
	XKMSIllegalArgumentException(Exception e) {
		super(e);
  }

  /**
   * Constructor
   */
	XKMSIllegalArgumentException(String message,
                               Document document,
                               Exception e) {
		super(message, document,e);
  }
}
