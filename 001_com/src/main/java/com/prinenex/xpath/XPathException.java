package com.prinenex.xpath;

/**
 * Thrown when an XPath expression does not parse.
 */
public class XPathException extends com.fentelor.xpath.XPathException {

    public XPathException(String msg) {
        super(msg);
    }
}
