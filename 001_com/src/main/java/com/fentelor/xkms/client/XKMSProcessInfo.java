package com.fentelor.xkms.client;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Process information added to the element that a register request signs.
 */
public interface XKMSProcessInfo {
    public void setXML(Document message, Element parent);
}
