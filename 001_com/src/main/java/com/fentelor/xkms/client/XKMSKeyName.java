/*
 * Wraps a key name string; toString returns that same string, which may be null.
 */
package com.fentelor.xkms.client;

public class XKMSKeyName {
    String keyname = null;

    public XKMSKeyName(String keyname) {
        this.keyname = keyname;
    }

    public String getKeyName() {
        return keyname;
    }

	public String toString() { return keyname;	}
}
