package com.fentelor.digsig.node;

/**
 * This is a place holder interface which just holds
 * constant strings for the boolean tag name.  This
 * allows node implementors to all reuse the same
 * constant string.
 *
 */
public interface BooleanSchema
{
    /** "boolean" */
    public static final String TAG_BOOLEAN = "boolean";
}
