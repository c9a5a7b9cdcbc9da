/*
 * Checked exception for XML request and response failures. It can carry the underlying Throwable
 * and the DOM Document involved, so handlers can inspect the message that failed.
 */
package com.fentelor.messaging;

import org.w3c.dom.Document;

public class XmlMessageException
    extends Exception 
{
    
    /**
     * Kept apart from Throwable's built-in cause; getCause returns this field, so it is null
     * unless a constructor set it.
     */
    private Throwable cause;
    private Document xml;
    
    public XmlMessageException()
    {
    }
    
    public XmlMessageException (String msg)
    {
        super(msg);
    }
    
    public XmlMessageException (String msg, Document xml)
    {
        super(msg);
        this.xml = xml;
    }

    public XmlMessageException (String msg, Throwable cause)
    {
        super(msg);
        this.cause = cause;
    }
    
    public XmlMessageException (String msg, Throwable cause, Document xml)
    {
        super(msg);
        this.cause = cause;
        this.xml = xml;
    }
    
    public XmlMessageException (Throwable cause)
    {
        // The message is read from cause, so a null cause here throws NullPointerException.
        super(cause.getMessage());
        this.cause = cause;
    }
    
    public XmlMessageException (Throwable cause, Document xml)
    {
        super(cause.getMessage());
        this.cause = cause;
        this.xml = xml;
    }
    
    public XmlMessageException (Document xml)
    {
        this.xml = xml;
    }
    
    public Throwable getCause()
    {
        return cause;
    }
    
    public Document getXML()
    {
        return xml;
    }
    
}
