package com.fentelor.xkms.client;

import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;

import org.w3c.dom.Document;

public class XKMSRevokeResponse extends XmlResponse {
    XKMSRevokeResponse(XmlRequest request, boolean status, Document msg)
    throws XKMSMalformedResponseException, XKMSServiceFailureException {
        // The base is built first; a false status then always throws, so no instance ever holds a
        // failed status.
        super(request, status, msg);
        if (!status) {
            throw new XKMSServiceFailureException(msg);
        }
    }
}
