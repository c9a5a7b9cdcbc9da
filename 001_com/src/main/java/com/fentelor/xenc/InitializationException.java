package com.fentelor.xenc;

import com.fentelor.messaging.XmlMessageException;

import org.w3c.dom.Document;

/**
 * Thrown when a key cannot be encrypted or decrypted; may carry the XML
 * concerned.
 */
public class InitializationException extends XmlMessageException
{
    public InitializationException(String msg)
    {
        super(msg);
    }

    public InitializationException(String msg, Document xml)
    {
        super(msg, xml);
    }
}
