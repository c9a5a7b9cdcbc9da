package com.fentelor.definitions;

/**
 * One-byte HMAC keys of the XKMS shared-secret scheme: each derives a key or
 * value from a shared secret or pass phrase for one purpose.
 */
public interface XKMSDefinitions {
    /** Key-binding authentication key, derived from the shared secret */
    public static final byte[] AUTH_HMAC_KEY = { 0x01 };
    /** Pass phrase as sent with a revoke */
    public static final byte[] PASS_NORMALIZE_HMAC_KEY = { 0x02 };
    /** Pass phrase as sent with a register */
    public static final byte[] PASS_REGISTER_HMAC_KEY = { 0x03 };
    /** Key that encrypts a private key, derived from the shared secret */
    public static final byte[] PRIVATE_HMAC_KEY = { 0x04 };
}
