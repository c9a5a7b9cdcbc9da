/*
 * Holds the key material for a request (an optional key pair, key name and SPKI bytes) and writes
 * it into an XKeyInfo for a given DOM document. The public key comes from the key pair at
 * construction or is passed in directly. getKeyInfo writes that key as an RSA key value beside any
 * key name, so only RSA public keys can be expressed.
 */
package com.fentelor.xkms.client;

import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.keys.XRSAKeyValue;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

import org.w3c.dom.Document;

public class XKMSKeyData {
    byte [] spkidata = null;
	XKMSKeyName kname = null;
    KeyPair kp = null;
    PublicKey publicKey = null;

    public XKMSKeyData(KeyPair kp, XKMSKeyName kname) {
        this.kp = kp;
        this.kname = kname;
        if (kp != null) {
            this.publicKey = kp.getPublic();
        }
    }

    XKMSKeyData(PublicKey pk) {
        this.publicKey = pk;
    }

    public XKMSKeyData(KeyPair kp, XKMSKeyName kname, byte [] spkidata) {
        this.kp = kp;
        this.kname = kname;
        this.spkidata = spkidata;
        if (kp != null) {
            this.publicKey = kp.getPublic();
        }
    }

    public XKMSKeyData(XKMSKeyName kname) {
        this.kname = kname;
    }

    /**
     * True exactly when no key pair was supplied, as with the name-only and public-key-only
     * constructors.
     */
    public boolean returningPrivateKey() {
        return (kp == null);
    }

    public String getKeyName() {
        return kname != null ? kname.getKeyName() : null;
    }

    PublicKey getPublicKey() {
        return publicKey;
    }

    public KeyPair getKeyPair() {
        return kp;
    }


	public XKeyInfo getKeyInfo(Document doc) throws XKMSIllegalArgumentException {
		return getXKMSKeyInfo(doc).getAsXKeyInfo();
	}

	private XKMSKeyInfoImpl getXKMSKeyInfo(Document doc) throws XKMSIllegalArgumentException {
		XKeyInfo kinfo = new XKeyInfo(doc);
        if (publicKey != null) {
            // A non-RSA key stops here with XKMSIllegalArgumentException before anything is set on
            // the KeyInfo. Without a public key, the KeyInfo carries only the name, or nothing at
            // all.
            if (!publicKey.getAlgorithm().equals("RSA")) {
                throw new XKMSIllegalArgumentException("Cannot handle keys of '" + publicKey.getAlgorithm() + "' algorithm");
            }
            XRSAKeyValue kv = new XRSAKeyValue(doc, (RSAKey)publicKey);
            kinfo.setKeyValue(kv);
        }
        if (kname != null) {
            kinfo.setKeyName(kname.getKeyName());
        }
        return new XKMSKeyInfoImpl(kinfo);
    }

    public byte [] getSpkiData() {
        return spkidata;
    }
}
