/*
 * Signals that a request needs a secure transport it lacks.
 */
package com.fentelor.messaging;

public class InsecureTransportException extends Exception
{
    public InsecureTransportException (String s)
    {
        super(s);
    }
}
