package com.fentelor.xkms.client;

import org.w3c.dom.Document;

/**
 * This exception is thrown if an XKMS operation fails.
 */
public class XKMSServiceFailureException extends XKMSException {
    /**
     * Package-private: only this package raises it, and it carries the failed response document.
     */
    XKMSServiceFailureException(Document doc) {
        super(doc);
    }
}
