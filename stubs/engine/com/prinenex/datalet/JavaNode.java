package com.prinenex.datalet;

import com.prinenex.xmlengine.CannotProcessException;
import com.prinenex.xmlengine.MissingInputsException;

import org.w3c.dom.Document;

/**
 * Stand-in for the XML pipeline engine (not part of this project): a node
 * class the engine loads by name and asks for a document.
 */
public interface JavaNode {

    public String getName();

    public void init();

    public void shutdown();

    public Document produceDocument(DataletContext ctx)
        throws CannotProcessException, MissingInputsException;
}
