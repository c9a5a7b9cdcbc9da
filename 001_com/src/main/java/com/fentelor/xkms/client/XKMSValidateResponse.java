/*
 * Holds the outcome of a validate request, filled in by XKMSValidate's response parsing: it is
 * constructed with status true, then the package-private setters and fields are filled as each
 * KeyBinding child is read, and the getters are read back to check the returned key name, key and
 * validity interval. A false status throws on construction whenever a reply document exists.
 */
package com.fentelor.xkms.client;

import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;

//
// XKMSValidateResponse
//
public class XKMSValidateResponse extends XmlResponse implements XKMSKeyInfo {
    /**
     * Taken from the Status element; when it is "Valid", the parser also checks that the current
     * time lies inside notBefore/notAfter.
     */
    String assertionStatus = null;
    XKeyInfo kinfo = null;
    /**
     * Both dates stay null unless the reply carried a date that parsed to something other than the
     * epoch.
     */
    Date notBefore = null;
    Date notAfter = null;
    /**
     * Built lazily from the key info on the first getCert or getChain call and reused afterwards.
     */
    X509Certificate[] chain = null;
    Vector keyUsage = null;
    String keyID = null;

    /**
     * A false status throws, unless there was no reply at all.
     */
    XKMSValidateResponse(XmlRequest req, boolean status, Document msg)
    throws XKMSMalformedResponseException, XKMSServiceFailureException {
        super(req, status, msg);
        if (!status && msg != null) {
            throw new XKMSServiceFailureException(msg);
        }
    }

    /**
     * @undocumented
     */
    public String getKeyName() {
        return kinfo != null ? kinfo.getKeyName() : null;
    }

    /**
     * @undocumented
     */
    public PublicKey getPublicKey() {
        try {
            // Null here means either no KeyInfo or an unreadable key, and the parser treats either
            // case as a key mismatch.
            return kinfo != null ? kinfo.getAsPublicKey() : null;
        } catch (Exception e) {
            // a key that cannot be extracted is reported as absent
            return null;
        }
    }

    /**
     * @undocumented
     */
    public X509Certificate getCert() {
            if (chain == null) {
            chain = XKMSKeyInfoImpl.getCertChainFromKeyInfo(getKeyInfo());
            }

        // An empty chain yields null instead of an index error.
        return chain.length > 0 ? chain[0]: null;
    }

    /**
     * @undocumented
     */
    public X509Certificate[] getChain() {
        if (chain == null) {
            chain = XKMSKeyInfoImpl.getCertChainFromKeyInfo(getKeyInfo());
        }
        return chain;
    }

    /**
     * @undocumented
     */
    public String getAssertionStatus() {
        return assertionStatus;
    }

    /**
     * @undocumented
     */
    public Date getNotBefore() {
        return notBefore;
    }

    /**
     * @undocumented
     */
    public Date getNotAfter() {
        return notAfter;
    }

    public XKeyInfo getKeyInfo() {
        return kinfo;
    }

    public Vector getKeyUsage() {
        return keyUsage;
    }

    /**
     * @undocumented
     */
    public String getKeyID() {
        return keyID;
    }

    void setKeyInfo(XKMSKeyInfoImpl keyInfo) {
        this.kinfo = keyInfo.getAsXKeyInfo();
    }

    void setNotBefore(Date d) {
        notBefore = d;
    }

    void setNotAfter(Date d) {
        notAfter = d;
    }


    void setAssertionStatus(String s) {
        assertionStatus = s;
    }

    void addKeyUsage(String s) {
        // Created lazily, so getKeyUsage returns null when no KeyUsage element was seen; values
        // are appended in document order and duplicates are kept.
        if (keyUsage == null) {
            keyUsage = new Vector();
        }
        keyUsage.add(s);
    }

    void setKeyUsage(Vector v) {
        keyUsage = v;
    }
}
