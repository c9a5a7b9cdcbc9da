package com.fentelor.resource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM node as XML text, UTF-8 when given a stream. Text is escaped, attributes are
 * double quoted and written as they stand, namespace declarations included. In pretty mode an
 * element whose children are all markup has each child on its own indented line; an element that
 * holds any text is written exactly as it is, so no whitespace is added to its content. In HTML
 * mode no XML declaration is written and empty elements get an end tag. A prefix of an element
 * or attribute that no element written so far declares is declared where it is used. The writer
 * is flushed, never closed.
 */
public class GenericDOMWriter
{
	private Writer out;
	private boolean pretty;
	private boolean html;
	/** The prefixes declared by the elements being written: prefix to namespace. */
	private Map scope = new HashMap();

	public GenericDOMWriter(OutputStream os, boolean pretty) throws IOException
	{
		this(new OutputStreamWriter(os, "UTF-8"), pretty, false);
	}

	public GenericDOMWriter(Writer wr, boolean pretty)
	{
		this(wr, pretty, false);
	}

	public GenericDOMWriter(Writer wr, boolean pretty, boolean html)
	{
		this.out = wr;
		this.pretty = pretty;
		this.html = html;
	}

	public void setHTML(boolean html)
	{
		this.html = html;
	}

	public void print(Node node) throws IOException
	{
		print(node, 0);
		out.flush();
	}

	private void print(Node node, int depth) throws IOException
	{
		switch (node.getNodeType())
		{
	  case Node.DOCUMENT_NODE:
		if (!html)
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
		{
			print(c, 0);
			out.write('\n');
		}
		break;
	  case Node.DOCUMENT_FRAGMENT_NODE:
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
			print(c, depth);
		break;
	  case Node.DOCUMENT_TYPE_NODE:
		DocumentType dt = (DocumentType) node;
		out.write("<!DOCTYPE " + dt.getName());
		if (dt.getPublicId() != null)
			out.write(" PUBLIC \"" + dt.getPublicId() + "\" \"" + dt.getSystemId() + '"');
		else if (dt.getSystemId() != null)
			out.write(" SYSTEM \"" + dt.getSystemId() + '"');
		out.write('>');
		break;
	  case Node.ELEMENT_NODE:
		Map outer = scope;
		scope = new HashMap(outer);
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			if (attrs.item(i).getNodeName().startsWith("xmlns:"))
				scope.put(attrs.item(i).getNodeName().substring(6), attrs.item(i).getNodeValue());
		out.write('<');
		out.write(node.getNodeName());
		declare(node);
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr a = (Attr) attrs.item(i);
			out.write(' ');
			out.write(a.getName());
			out.write("=\"");
			escape(a.getValue(), true);
			out.write('"');
			declare(a);
		}
		Node first = node.getFirstChild();
		if (first == null)
		{
			out.write(html ? "></" + node.getNodeName() + ">" : "/>");
			scope = outer;
			break;
		}
		out.write('>');
		boolean indent = pretty;
		for (Node c = first; c != null; c = c.getNextSibling())
		{
			short t = c.getNodeType();
			if (t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE || t == Node.ENTITY_REFERENCE_NODE)
				indent = false;
		}
		for (Node c = first; c != null; c = c.getNextSibling())
		{
			if (indent)
				newLine(depth + 1);
			print(c, depth + 1);
		}
		if (indent)
			newLine(depth);
		out.write("</");
		out.write(node.getNodeName());
		out.write('>');
		scope = outer;
		break;
	  case Node.TEXT_NODE:
		escape(node.getNodeValue(), false);
		break;
	  case Node.CDATA_SECTION_NODE:
		// "]]>" cannot stand inside a CDATA section: it is split over two sections
		out.write("<![CDATA[" + node.getNodeValue().replace("]]>", "]]]]><![CDATA[>") + "]]>");
		break;
	  case Node.ENTITY_REFERENCE_NODE:
		// the expansion is written, as the DOCTYPE is written without its internal subset
		if (node.getFirstChild() == null)
			out.write('&' + node.getNodeName() + ';');
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
			print(c, depth);
		break;
	  case Node.COMMENT_NODE:
		out.write("<!--" + node.getNodeValue() + "-->");
		break;
	  case Node.PROCESSING_INSTRUCTION_NODE:
		String data = node.getNodeValue();
		out.write("<?" + node.getNodeName() + (data == null || data.length() == 0 ? "" : " " + data) + "?>");
		break;
	  case Node.ATTRIBUTE_NODE:
		escape(node.getNodeValue(), true);
		break;
		}
	}

	// Declares the prefix of an element or attribute in its start tag unless it is in scope.
	private void declare(Node n) throws IOException
	{
		String prefix = n.getPrefix();
		if (prefix == null || n.getNamespaceURI() == null || prefix.equals("xml") || prefix.equals("xmlns")
			|| scope.containsKey(prefix))
			return;
		scope.put(prefix, n.getNamespaceURI());
		out.write(" xmlns:" + prefix + "=\"");
		escape(n.getNamespaceURI(), true);
		out.write('"');
	}

	private void newLine(int depth) throws IOException
	{
		out.write('\n');
		for (int i = 0; i < depth; i++)
			out.write("  ");
	}

	// Escapes markup characters; in attribute values also the quote and the whitespace that a
	// parser would normalize to a space.
	private void escape(String s, boolean attr) throws IOException
	{
		if (s == null)
			return;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
		  case '&': out.write("&amp;"); break;
		  case '<': out.write("&lt;"); break;
		  case '>': out.write("&gt;"); break;
		  case '\r': out.write("&#13;"); break;
		  case '"': out.write(attr ? "&quot;" : "\""); break;
		  case '\n': out.write(attr ? "&#10;" : "\n"); break;
		  case '\t': out.write(attr ? "&#9;" : "\t"); break;
		  default: out.write(c);
			}
		}
	}
}
