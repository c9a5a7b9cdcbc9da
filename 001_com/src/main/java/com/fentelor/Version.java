package com.fentelor;

/**
 * Implemented by each part that reports its version string.
 */
public interface Version
{
    public String getVersion();
}
