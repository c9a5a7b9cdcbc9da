package com.prinenex.xmlengine;

/**
 * Stand-in for the XML pipeline engine (not part of this project): a node
 * could not make its document.
 */
public class CannotProcessException extends Exception {

    public CannotProcessException(String message) {
        super(message);
    }

    public CannotProcessException(Throwable cause) {
        super(cause);
    }
}
