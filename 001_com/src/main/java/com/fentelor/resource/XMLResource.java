/*
 * Interface for XML document handling. It creates empty documents, parses them from byte streams
 * or readers, and copies nodes into another document. It publishes nodes as text to a stream or
 * writer, with an optional mode. It also writes a node to a DataOutput and reads one from a
 * DataInput.
 */
package com.fentelor.resource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Parses, publishes, clones and serializes XML documents.
 */
public interface XMLResource {

    public Document createDocument();

    /**
     * The copy belongs to doc, so it can be inserted there. The deep flag chooses whether
     * descendants are copied too.
     */
    public Node cloneWithOwner(Document doc, Node node, boolean deep);

    public Document parseXML(InputStream is) throws IOException;

    public Document parseXML(InputStream is, boolean fix) throws IOException;

    public Document parseXML(Reader reader) throws IOException;

    public void publish(Document doc, OutputStream os) throws IOException;

    public void publish(Node node, OutputStream os) throws IOException;

    public void publish(Node node, Writer wr) throws IOException;

    public void publish(Document doc, OutputStream os, int mode) throws IOException;

    public void publish(Node node, OutputStream os, int mode) throws IOException;

    /**
     * serialize and deSerialize work as a pair over the binary DataOutput and DataInput streams.
     */
    public void serialize(Node node, DataOutput dout) throws IOException;

    public Node deSerialize(DataInput din) throws IOException;
}
