package com.prinenex.xmlengine;

/**
 * Stand-in for the XML pipeline engine (not part of this project): a node
 * asked for an input it was not given.
 */
public class MissingInputsException extends Exception {

    public MissingInputsException() {
        super();
    }

    public MissingInputsException(String message) {
        super(message);
    }
}
