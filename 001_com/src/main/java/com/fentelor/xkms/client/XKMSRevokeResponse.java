package com.fentelor.xkms.client;

import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;

import org.w3c.dom.Document;

public class XKMSRevokeResponse extends XmlResponse {
    XKMSRevokeResponse(XmlRequest request, boolean status, Document msg)
    throws XKMSMalformedResponseException, XKMSServiceFailureException {
        // The base is built first; a false status then throws unless there was no reply at all.
        super(request, status, msg);
        if (!status && msg != null) {
            throw new XKMSServiceFailureException(msg);
        }
    }
}
