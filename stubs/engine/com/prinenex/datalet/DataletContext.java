package com.prinenex.datalet;

import com.prinenex.resource.ResourceFactory;
import com.prinenex.resource.XMLResource;
import com.prinenex.xmlengine.MissingInputsException;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * Stand-in for the XML pipeline engine (not part of this project): what the
 * engine hands a node, its input documents (numbered from 1, slot 0 unused)
 * and its parameters.
 */
public class DataletContext {

    private Document[] inputs;
    private Map<String, DataletParameter> params;

    public DataletContext(Document[] inputs, Map<String, DataletParameter> params) {
        this.inputs = inputs;
        this.params = params;
    }

    public Document[] getInputs() {
        return inputs;
    }

    public Document getInput(int i) throws MissingInputsException {
        if (i < 1 || i >= inputs.length || inputs[i] == null)
            throw new MissingInputsException("input " + i + " is missing");
        return inputs[i];
    }

    public XMLResource getXMLResource() {
        return ResourceFactory.getXMLResource();
    }

    /** The named parameter, or null if it was not given. */
    public DataletParameter getParameter(String name) {
        return params.get(name);
    }
}
