package com.fentelor.xpath;

/**
 * Thrown when an XPath expression cannot be used: it does not parse, or it does not select what
 * the caller needs.
 */
public class XPathException extends Exception {

    public XPathException(String msg) {
        super(msg);
    }
}
