/*
 * Checks an XML signature in a datalet input and passes the document through unchanged on success.
 * The context entry point collects the 1-based inputs and delegates to the static produceDocument.
 * That method chooses where the Signature sits, optionally builds a public key from a KeyInfo
 * document, and runs a Verifier. A failed check throws CannotProcessException.
 */
package com.fentelor.xmlsig.node;

import com.prinenex.datalet.DataletContext;
import com.prinenex.datalet.JavaNode;
import com.prinenex.resource.ResourceFactory;
import com.prinenex.xmlengine.CannotProcessException;
import com.prinenex.xmlengine.MissingInputsException;
import com.fentelor.resource.XMLResource;
import com.fentelor.xmlsig.Verifier;
import com.fentelor.xmlsig.tools.KeyConverter;
import com.fentelor.xpath.XPath;

import java.io.FileInputStream;
import java.security.PublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class VerifierNode implements JavaNode {

	public static final String NODE_NAME = "VerifierNode";
	
	public String getName() {
		return NODE_NAME;
	}
	public void init() {
	}
	public void shutdown() {
	}
	
	public Document produceDocument(DataletContext dc) 
		throws CannotProcessException, MissingInputsException 
	{
		try {
			// Input 1 is fetched first only so that a missing input fails early; the value itself
			// is discarded.
			dc.getInput(1);	// Sanity check
			Document[] ins = dc.getInputs();
			// Index 0 is left alone because inputs are numbered from 1; empty slots are then
			// fetched one by one.
			for (int i = 1; i < ins.length; i++) {
				if (ins[i] == null) {
					ins[i] = dc.getInput(i);
				}
			}
			return produceDocument(ins);
		} catch (Error e) {
			e.printStackTrace(System.out);
			throw e;
		} catch (RuntimeException e) {
			e.printStackTrace(System.out);
			throw e;
		}
	}

	/**
	   Input1: Document to be verified
	   Input2: Key Source (optional)
	   Input3: Location (optional)
	   @return Document - the input doc if the verification succeeds.
	 */
	public static Document produceDocument(Document[] ins)
		throws CannotProcessException
	{
		if (ins.length < 2) {
			throw new IllegalArgumentException
				("Input 1 required for Verifier");
		}
		Document in = ins[1];
		Document key = (ins.length < 3 ? null : ins[2]);
		Document location = (ins.length < 4 ? null : ins[3]);
		
		try {
			// The default matches Signature elements in any namespace, and the [1] picks the first
			// such child of each parent.
			XPath path = new XPath("//*[local-name()='Signature'][1]");
			if (location != null) {
				// Only element children of the location root are scanned; the first one named
				// Location replaces the default path.
				for (Node n = location.getDocumentElement().getFirstChild();
					 n != null; n = n.getNextSibling()) 
				{
					if (n.getNodeType() == Node.ELEMENT_NODE
						&& "Location".equals(n.getLocalName())) 
					{
						path = NodeUtils.newXpath(n);
						break;
					}
				}
			}
			Verifier v = new Verifier(in, path);
			boolean gotIt;
			if (key == null) {
				gotIt = v.verify();
			} else {
				PublicKey pk = KeyConverter.keyInfoToPublicKey
					(key,
					 new XPath("//*[local-name()='KeyInfo']"));
				gotIt = v.verify(pk);
			}

			if (gotIt) {
				return in;
			} else {
				throw new CannotProcessException("Verification Failed");
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (CannotProcessException e) {
			throw e;
		} catch (Exception e) {
			throw new CannotProcessException(e);
		}
	}
	
	public static void main(String[] args) {
		try {
			XMLResource xmlRes = ResourceFactory.getXMLResource();
			// Files fill slots 1..n; with no arguments the array has length 1, so it is rejected
			// and the exception is printed.
			Document[] ins = new Document[args.length + 1];
			for (int i = 0; i < args.length; i++) {
				ins[i+1] = xmlRes.parseXML(new FileInputStream(args[i]));
			}
			xmlRes.publish(produceDocument(ins), System.out, 1);
		} catch (Throwable e) {
			e.printStackTrace(System.err);
		}
	}
}
