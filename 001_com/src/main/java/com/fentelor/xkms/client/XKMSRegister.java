/*
 * Builds an XKMS Register request from the caller's key data and auth info through the XKMSCommon
 * base, which holds the request document that getXML returns. The transport sends that document
 * and passes the reply to makeResponse, which uses the base class's parseResults. The send methods
 * cast the result to XKMSRegisterResponse.
 */
package com.fentelor.xkms.client;

import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.messaging.XmlTransport;

import java.io.IOException;

import org.w3c.dom.Document;

public final class  XKMSRegister extends XKMSCommon implements XmlRequest
{
    private XKMSKeyData keyData = null;

    /**
     * Both public constructors pass false for the encryptPrivateKey flag, and only the
     * three-argument one forwards process info. The private constructor is the only one that lets
     * the flag be set.
     */
    public XKMSRegister(XKMSKeyData requestKeyValue, XKMSAuthInfo authInfo)
        throws XKMSIllegalArgumentException, XKMSException
    {
        super(REGISTER, requestKeyValue, authInfo, null, false);
        this.keyData = requestKeyValue;
  }

  // internal use
  private XKMSRegister(XKMSKeyData requestKeyValue, XKMSAuthInfo authInfo, boolean encryptPrivateKey)
        throws XKMSIllegalArgumentException, XKMSException
  {
        super(REGISTER, requestKeyValue, authInfo, null, encryptPrivateKey);
        this.keyData = requestKeyValue;
  }

	public XKMSRegister(XKMSKeyData requestKeyValue, XKMSAuthInfo authInfo, XKMSProcessInfo procInfo)
        throws XKMSIllegalArgumentException, XKMSException
    {
			super(REGISTER, requestKeyValue, authInfo, procInfo, false);
			this.keyData = requestKeyValue;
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
     * Makes the same call as sendRequest, apart from the declared exceptions; a reply parsed into
     * any other type fails the cast with ClassCastException.
     */
    public XKMSRegisterResponse send(XmlTransport m)
        throws IOException, XKMSMalformedResponseException,
				XKMSIllegalArgumentException, XKMSServiceFailureException,
				XKMSSignatureVerificationException,
        InsecureTransportException, XKMSException, Exception
    {
        return (XKMSRegisterResponse)m.sendRequest(this);
    }

    public XKMSRegisterResponse sendRequest(XmlTransport m)
    throws IOException, XKMSMalformedResponseException,
        XKMSIllegalArgumentException, XKMSServiceFailureException, XKMSSignatureVerificationException,
        InsecureTransportException, XKMSException, XmlMessageException
    {
        return (XKMSRegisterResponse)m.sendRequest(this);
    }
}
