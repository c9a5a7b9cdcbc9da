package com.fentelor.xkms.client;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * A key as an XKMS service returns it: its name, public key and any certificates.
 */
public interface XKMSKeyInfo {
    public String getKeyName();

    public PublicKey getPublicKey() throws XKMSIllegalArgumentException;

    public X509Certificate getCert();

    public X509Certificate[] getChain();
}
