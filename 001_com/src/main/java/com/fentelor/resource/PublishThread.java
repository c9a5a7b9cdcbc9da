/*
 * Publishes one node into a PipedWriter on its own named thread, storing any IOException in the
 * owning DOMSerialization's otherThreadException instead of throwing it.
 */
package com.fentelor.resource;

import java.io.IOException;
import java.io.PipedWriter;

import org.w3c.dom.Node;

// publishes a node into a pipe, recording any failure on the owning DOMSerialization
class PublishThread extends Thread
{
	private final XMLResource resource;
	private final Node node;
	private final PipedWriter writer;
	private final DOMSerialization serialization;

	PublishThread(DOMSerialization serialization, XMLResource resource, Node node, PipedWriter pw, String name)
	{
		super(name);
		this.serialization = serialization;
		this.resource = resource;
		this.node = node;
		this.writer = pw;
	}

	public void run()
	{
		try
		{
			resource.publish(node, writer);
		}
		catch (IOException ie)
		{
			// run cannot throw checked exceptions, so the failure is handed back through this
			// shared field.
			serialization.otherThreadException = ie;
		}
	}
}
