package com.fentelor.xkms.client;

import org.w3c.dom.Document;

/**
 * This exception is thrown if the signature on the XKMS response
 * cannot be verified.
 */
public class XKMSSignatureVerificationException extends XKMSException {
    /**
     * Three forms: with the response document, with the underlying cause, or with both.
     */
    XKMSSignatureVerificationException(Document msg) {
        super(msg);
    }
    XKMSSignatureVerificationException(Exception ex) {
        super(ex);
    }
    XKMSSignatureVerificationException(Exception ex, Document msg) {
        super(ex, msg);
    }
}
