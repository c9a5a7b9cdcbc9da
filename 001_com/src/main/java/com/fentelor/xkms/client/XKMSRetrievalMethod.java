package com.fentelor.xkms.client;

/**
 * Where and in what type a key can be retrieved, for a Locate query.
 */
public class XKMSRetrievalMethod {
    String url = null;
    String type = null;

    public XKMSRetrievalMethod(String url, String type) {
        this.url = url;
        this.type = type;
    }

    public String getURL() {
        return url;
    }

    public String getType() {
        return type;
    }
}
