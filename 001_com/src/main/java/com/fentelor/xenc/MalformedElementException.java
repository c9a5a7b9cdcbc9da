package com.fentelor.xenc;

import com.fentelor.messaging.XmlMessageException;

import org.w3c.dom.Document;

/**
 * Thrown when a document holds no well-formed EncryptedKey element.
 */
public class MalformedElementException extends XmlMessageException
{
    public MalformedElementException(String msg, Document xml)
    {
        super(msg, xml);
    }
}
