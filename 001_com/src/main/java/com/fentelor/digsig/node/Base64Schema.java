package com.fentelor.digsig.node;

/**
 * This is a place holder interface which just holds
 * constant strings for the Base64 tag name.  This
 * allows node implementors to all reuse the same
 * constant string.
 *
 */
public interface Base64Schema
{
    /** "base64" */
    public static final String TAG_BASE64 = "base64";
}
