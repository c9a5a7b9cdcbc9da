package com.fentelor.digsig.node;

import com.prinenex.cadex.CADEXFactory;
import com.prinenex.datalet.DataletContext;
import com.prinenex.datalet.DataletParameter;
import com.prinenex.datalet.JavaNode;
import com.prinenex.xmlengine.CannotProcessException;
import com.prinenex.xmlengine.MissingInputsException;
import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.digsig.ops.DigVerifier;
import com.fentelor.digsig.util.DOMHelper;
import com.fentelor.resource.XMLResource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>This is a DigSig specific node which processes a signed document and
 * attempts to verify the signature contained within. If the signature
 * is correct, this node will return Document(true), otherwise it will
 * return Document(false).</p>
 *
 * <p>Parameters:
 * <ul><li>SignedDocument_index is the input document index of the document
 * which was signed. If it is not provided, input 1 is used.</li>
 * <li>SpecifyKey selects the key to verify with. If its value is true, the
 * input named by its index attribute holds the key. If the parameter is not
 * provided and there are more than two inputs, input 2 holds the key.
 * Otherwise the key is taken from the signature.
 * </li></ul></p>
 *
 * <p>Inputs:<br/>
 * SIGNING KEY info ... see parameters<br/>
 * DATASIGNED
 */
public class DigSigVerifier implements JavaNode
{
	/** A static helper for any DOM operations. */
	private static DOMHelper ops = DOMHelper.getInstance();

	/** The JavaNode name in the task flow. */
	public static final String NAME = "DigSigVerifier";

	/** Parameter to hold the suffix of the signed document input. */
	public static final String SIGNEDDOCUMENT_INPUT = "SignedDocument_index";

	/** Parameter to hold the suffix of the verifying key input. */
	public static final String SPECIFYKEY = "SpecifyKey";

	/** General name for the index attribute. */
	public static final String ATTR_INDEX = "index";

	/** General name for the ID attribute. */
	public static final String ATTR_ID = "Id";

	/**
	 * Gets the launcher task name.
	 *
	 * @return 		the launcher task name.
	 */
	public String getName()
	{
		return NAME;
	}

	/** Do nothing for init. */
	public void init()
	{
	}

	/** Do nothing for shutdown. */
	public void shutdown()
	{
	}

	/**
	 * Verify the signature of the documented signed.
	 *
	 * @param appObj 		The DataletContext, the datalet application.
	 * @return Document 		Contains a boolean Node indicating whether the
	 *                      signature was verified correctly.
	 * @excerpt	com/fentelor/digsig/node/DigSigVerifier.java:produceDocument
	 */
	public Document produceDocument(DataletContext appObj) throws CannotProcessException,
			MissingInputsException
	{
		try
		{
			// Prepare the various helpers necessary ...
			XMLResource docFactory = appObj.getXMLResource();
			Document ownerDoc = docFactory.createDocument();
			Document signedDoc = docFactory.createDocument();

			// Retrieve the index of the input document that contains the signed
			// document.  If it is not provided, 1 will be used.
			int signedDocIndex = 1;
			DataletParameter signedDocParam = appObj.getParameter(SIGNEDDOCUMENT_INPUT);
			if (signedDocParam != null)
			{
				signedDocIndex =
					Integer.parseInt(signedDocParam.getValue());
			}

			// The SpecifyKey parameter is optional.  If it is specified, its
			// index attribute names the input holding the verifying key.
			NodeList keyNodeList = null;
			DataletParameter keyParam = appObj.getParameter(SPECIFYKEY);
			if (keyParam != null)
			{
				keyNodeList = keyParam.getElements();
			}

			// Handle the keyNode definition if it is necessary.
			XKeyInfo keyToVerify = null;

			// No indicator was provided for the key node ... so we use
			// input 2 if there is one. Otherwise the key is obtained from
			// the signature.
			if (keyNodeList == null && appObj.getInputs().length > 2)
			{
				keyToVerify = new XKeyInfo(appObj.getInput(2).getDocumentElement());
			}
			else if (keyNodeList != null)
			{
				// retrieve the single set element ... clients should
				// look in the wrapper attribute for the index
				Element parentKeyElement = (Element)keyNodeList.item(0);
				Node keyNode = parentKeyElement.getFirstChild();
				// check the value of the node to see if we should be adding
				// a key node
				if (keyNode != null &&
					keyNode.getNodeType() == Node.TEXT_NODE &&
					((Boolean)
					Boolean.valueOf(keyNode.getNodeValue())).booleanValue())
				{
					// retrieve the index that indicates which node to insert
					int keyIndex =
						Integer.parseInt(
							parentKeyElement.getAttribute(ATTR_INDEX));

					keyToVerify = new XKeyInfo((appObj.getInput(keyIndex)).getDocumentElement());
				}
			}

			// Create the signed document for verification
			signedDoc.appendChild(
					docFactory.cloneWithOwner(
						signedDoc,
						appObj.getInput(signedDocIndex).getDocumentElement(),
						true));

			// Verify the signature
			DigVerifier signer = new DigVerifier(signedDoc);

			boolean signatureVerified = false;

			// Verify each signature ... first signature failure will short
			// circuit the result as false.
			for (int counter = 0; counter < signer.getNumberOfSignatures();
			 	counter++)
			{
				if (keyToVerify != null)
				{
					signatureVerified = signer.verifySignatureAndReferences(counter,
							keyToVerify);
				}
				else
				{
					signatureVerified = signer.verifySignatureAndReferences(counter);
				}

				if (!signatureVerified)
				{
					break;
				}
			}

			// Add the verification result
			Node sigVerified = ownerDoc.createElement("SignatureVerification");
			ownerDoc.appendChild(sigVerified);
			sigVerified.appendChild(ownerDoc
					.createTextNode(
						(new Boolean(signatureVerified).toString())));

			// return the results of the operation, even if the signature fails.
			return ownerDoc;
		}
		catch (Exception e)
		{
			// return the error ...
			return CADEXFactory.makeErrorXML(e);
		}
	}
}
