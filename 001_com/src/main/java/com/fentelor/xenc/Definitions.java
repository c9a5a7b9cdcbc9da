package com.fentelor.xenc;

/**
 * The XKMS shared-secret HMAC keys, as this package names them.
 */
public interface Definitions extends com.fentelor.definitions.XKMSDefinitions {
}
