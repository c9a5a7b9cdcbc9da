/*
 * Carries the recovered private key and key name from a Recover reply. Unlike the locate and
 * register responses, construction throws XKMSServiceFailureException whenever success is false,
 * even when there is no reply document.
 */
package com.fentelor.xkms.client;

import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;

import java.security.PrivateKey;

import org.w3c.dom.Document;

public class XKMSRecoverResponse extends XmlResponse {
    PrivateKey privKey;
    String keyName;

    XKMSRecoverResponse(XmlRequest req, boolean success, Document result, PrivateKey privKey, String keyName)
            throws XKMSMalformedResponseException, XKMSServiceFailureException
    {
        super(req, success, result);
        if (!success) {
            throw new XKMSServiceFailureException(result);
        }
        this.privKey = privKey;
        this.keyName = keyName;
    }

    public String getKeyName() {
        return keyName;
    }

	public PrivateKey getPrivateKey() {
        return privKey;
    }
}
