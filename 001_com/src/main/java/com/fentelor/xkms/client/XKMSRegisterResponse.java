/*
 * Answers the XKMSKeyInfo queries from the KeyInfo handed to the constructor and also returns the
 * private key given with it. Certificates are flattened once by
 * XKMSKeyInfoImpl.getCertChainFromKeyInfo and cached in chain for both getCert and getChain.
 */
package com.fentelor.xkms.client;

import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.w3c.dom.Document;

/**
 * Exposes the registered key's KeyInfo through XKMSKeyInfo. Construction throws when a reply came
 * back and is not successful.
 */
public class XKMSRegisterResponse extends XmlResponse implements XKMSKeyInfo {
	PrivateKey privKey;
	X509Certificate[] chain;
	XKeyInfo kinfo;

	XKMSRegisterResponse(XmlRequest req, boolean success, Document result, PrivateKey privKey,
                                 XKeyInfo kinfo)
		throws XKMSMalformedResponseException, XKMSServiceFailureException
	{
		super(req, success, result);
		if (!success && result != null)
			throw new XKMSServiceFailureException(result);

		this.privKey = privKey;
		this.kinfo = kinfo;
	}



    public String getKeyName() {
        return kinfo != null ? kinfo.getKeyName() : null;
    }

    /**
     * Any exception during conversion is swallowed and reported as null, so a caller cannot tell a
     * missing KeyInfo from a failed conversion. XKMSKeyInfoImpl instead throws
     * XKMSIllegalArgumentException.
     */
    public PublicKey getPublicKey() {
        try {
            return kinfo != null ? kinfo.getAsPublicKey() : null;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * An empty flattened array makes this return null.
     */
    public X509Certificate getCert() {
        if (chain == null) {
            chain = XKMSKeyInfoImpl.getCertChainFromKeyInfo(kinfo);
        }
        return chain.length > 0 ? chain[0] : null;
    }

    public X509Certificate [] getChain() {
        if (chain == null) {
            chain = XKMSKeyInfoImpl.getCertChainFromKeyInfo(kinfo);
        }
        return chain;
    }

    public PrivateKey getPrivateKey() {
        return privKey;
    }
}
