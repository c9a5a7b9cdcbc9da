/*
 * Adapts an XKeyInfo to the XKMSKeyInfo interface, either wrapping an existing one or building a
 * fresh document that holds only an RSA key value. Certificates are gathered lazily: the first
 * call to getCert or getChain fills the chain field, and both methods answer from that cached
 * array afterwards.
 */
package com.fentelor.xkms.client;

import com.fentelor.digsig.keys.X509Data;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.xerces.dom.DocumentImpl;

/**
 * This is a wrapper for XKeyInfo.  All it does is 'do right thing' with
 * contained X509Data objects such that all of the certificates contained in
 * all X509Data objects are returned separately and in order.
 */
class XKMSKeyInfoImpl implements XKMSKeyInfo {
    /**
     * The wrapped KeyInfo; every getter reads from it.
     */
    XKeyInfo xKeyInfo = null;
    X509Certificate [] chain = null;

    XKMSKeyInfoImpl(XKeyInfo xKeyInfo) {
        this.xKeyInfo = xKeyInfo;
    }


    XKeyInfo getAsXKeyInfo() {
        return xKeyInfo;
    }

    XKMSKeyInfoImpl(PublicKey pk) {
        RSAKey rk = null;
		// A non-RSA key fails the cast and is reported as IllegalArgumentException, not as
		// XKMSIllegalArgumentException.
		try {
			 rk = (RSAKey) pk;
		} catch(ClassCastException e) {
			throw new IllegalArgumentException("Only RSA keys are supported");
		}
        DocumentImpl doc = new DocumentImpl();
        xKeyInfo = new XKeyInfo(doc);
        XRSAKeyValue rkv = new XRSAKeyValue(doc, rk);
        xKeyInfo.setKeyValue(rkv);
    }

    public PublicKey getPublicKey() throws XKMSIllegalArgumentException {
        try {
            return xKeyInfo.getAsPublicKey();
        } catch(Exception e) {
            throw new XKMSIllegalArgumentException(e);
        }
    }

    public String getKeyName() {
        return xKeyInfo.getKeyName();
    }

    public X509Certificate getCert() {
        if (chain == null) {
            chain = getCertChainFromKeyInfo(xKeyInfo);
        }
        // With no X509Data, the cached array is empty, so null is returned instead of an
        // exception.
        return chain.length > 0 ? chain[0] : null;
    }

    public X509Certificate [] getChain() {
        if (chain == null) {
            chain = getCertChainFromKeyInfo(xKeyInfo);
        }
        // Callers receive the cached array itself, so all later calls see the same instance.
        return chain;
    }

    /**
     * Example: a first X509Data with a chain of three and a second with only a certificate give
     * four entries, the three chain entries first. A chain, when present, replaces that X509Data's
     * single certificate rather than adding to it.
     */
    static X509Certificate [] getCertChainFromKeyInfo(XKeyInfo kinfo) {
        Enumeration x509DataElements = kinfo.enumX509Data();
        List certsArray = new LinkedList();
        while (x509DataElements.hasMoreElements()) {
            X509Data xd = (X509Data)x509DataElements.nextElement();
            X509Certificate cert = xd.getCertificate();
            X509Certificate [] chain = xd.getCertChain();
            if (chain != null) {
                for (int i = 0; i < chain.length; i++) {
                    certsArray.add(chain[i]);
                }
            } else {
                certsArray.add(cert);
            }
       }
       X509Certificate [] certs = new X509Certificate[certsArray.size()];
       for (int i = 0; i < certs.length; i++) {
            certs[i] = (X509Certificate)certsArray.get(i);
       }
       return certs;
    }


}
