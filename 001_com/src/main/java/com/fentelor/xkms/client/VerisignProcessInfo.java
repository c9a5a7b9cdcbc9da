package com.fentelor.xkms.client;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Logging Process info implementation supported
 * by the Verisign XKMS Server
 */
public class VerisignProcessInfo implements XKMSProcessInfo {

  static  final String XMLNS_VERISIGN            = "http://www.fentelor.com/xkms/2001/01";

  Hashtable attributes = null;

  /**
   * Constructor for the class, takes a hashtable of attributes
   * that can directly sent to the Verisign XKMS server
   */
  public VerisignProcessInfo(Hashtable attributes){
    this.attributes = attributes;
  }
  
  /**
   * Adds a <ProcessInfo> element holding one child element per attribute
   */
  public void setXML(Document message, Element parent) {
    // Add <ProcessInfo xmlns="http://www.fentelor.com/xkms/2001/01">
    Element extnElement = message.createElement("ProcessInfo");
    extnElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", XMLNS_VERISIGN);
    parent.appendChild(extnElement);

    if (attributes != null) {
      String name = null;
      String value = null;
      Enumeration e = attributes.keys();
      while (e.hasMoreElements()) {
        name  = (String)e.nextElement();
        value = (String)attributes.get(name);

        Element proc = message.createElement(name);
        Node tnode   = message.createTextNode(value);

        proc.appendChild(tnode);
        extnElement.appendChild(proc);
      }
    }
  }
}
