/*
 * Builds an XKMS Recover request for a named key through the XKMSCommon base, authenticated by a
 * password. The transport sends the document from getXML and hands the reply to makeResponse,
 * which delegates to the base class's parseResults.
 */
package com.fentelor.xkms.client;

import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.messaging.XmlTransport;

import java.io.IOException;

import org.w3c.dom.Document;

public final class  XKMSRecover extends XKMSCommon implements XmlRequest
{
    public XKMSRecover(String keyName, String authPassword)
        throws XKMSIllegalArgumentException, XKMSException
    {
        // The key data carries only the name and no key pair. The password goes into XKMSAuthInfo
        // with XKMSAuthInfo.PASSPHRASE_SIGNATURE, no process info is given, and the final flag is
        // false.
        super(RECOVER,
              new XKMSKeyData(new XKMSKeyName(keyName)),
              new XKMSAuthInfo(null, authPassword, XKMSAuthInfo.PASSPHRASE_SIGNATURE, null),
              null, false);
				throw new UnsupportedOperationException("Key recover is not currently supported");
    }


    /**
     * Always false for this request.
     */
    public boolean isSecureTransportRequired() {
        return false;
    }

    public Document getXML() {
        return request;
    }

    public XmlResponse makeResponse(Document result) throws XKMSMalformedResponseException,
        XKMSIllegalArgumentException, XKMSServiceFailureException, XKMSSignatureVerificationException,
        XKMSException
    {
        return parseResults(this, result);
    }

    /**
     * Makes the same transport call as sendRequest; the two differ only in their declared
     * exceptions.
     */
    public XKMSRecoverResponse send(XmlTransport m)
        throws IOException, XKMSMalformedResponseException,
        XKMSIllegalArgumentException, XKMSServiceFailureException, XKMSSignatureVerificationException,
        InsecureTransportException, XKMSException, Exception
    {
        return (XKMSRecoverResponse)m.sendRequest(this);
    }

    public XKMSRecoverResponse sendRequest(XmlTransport m)
    throws IOException, XKMSMalformedResponseException,
        XKMSIllegalArgumentException, XKMSServiceFailureException, XKMSSignatureVerificationException,
        InsecureTransportException, XKMSException, XmlMessageException
    {
        return (XKMSRecoverResponse)m.sendRequest(this);
    }
}
