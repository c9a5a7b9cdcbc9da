package com.fentelor.xmlsig;

import java.net.URL;
import java.security.PrivateKey;

/**
 * A private key that stays in a hardware signing box; it only names the box and key by URL.
 */
public class HardwarePrivateKey implements PrivateKey {
    private URL url;

    public HardwarePrivateKey(URL url) {
        this.url = url;
    }

    public URL getURL() {
        return url;
    }

    public String getAlgorithm() {
        return "RSA";
    }

    /** The key material never leaves the box, so there is no encoded form. */
    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
