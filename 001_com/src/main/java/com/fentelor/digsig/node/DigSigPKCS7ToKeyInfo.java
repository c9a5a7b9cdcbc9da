package com.fentelor.digsig.node;

import com.prinenex.cadex.CADEXFactory;
import com.prinenex.datalet.DataletContext;
import com.prinenex.datalet.JavaNode;
import com.prinenex.resource.ResourceFactory;
import com.prinenex.xmlengine.CannotProcessException;
import com.prinenex.xmlengine.MissingInputsException;
import com.fentelor.digsig.keys.X509Data;
import com.fentelor.resource.XMLResource;

import org.w3c.dom.Document;

/**
 * This node will generate a keyinfo tag from PKCS7 certificate data.
 *
 * Inputs:<br>
 * 0 - appObj,<br>
 * 1 - Certificate,<br>
 */
public class DigSigPKCS7ToKeyInfo implements JavaNode, BooleanSchema
{
	/** The JavaNode name in the task flow. */
	public static final String NAME = "DigSigPKCS7ToKeyInfo";

	/** The key name element */
	public static final String KEY_NAME = "KeyName";

	/**
	 * Gets the name.
	 *
	 * @return 		the name.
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
	 * Build a KeyInfo element from the base64 certificate data of input 1,
	 * named by the KeyName parameter.
	 *
	 * @param appObj 		The DataletContext, the datalet application.
	 * @return Document 		Contains the KeyInfo element.
	 */
	public Document produceDocument(DataletContext appObj) throws CannotProcessException,
			MissingInputsException
	{
		try
		{
			XMLResource docHelper = ResourceFactory.getXMLResource();
			String keyName = appObj.getParameter(KEY_NAME).getValue();
			Document ownerDoc = docHelper.createDocument();

			byte[] blob1 = Base64SchemaHandler.getData(appObj.getInput(1));
			
			X509Data x509Data = new X509Data(blob1);

			ownerDoc.appendChild(docHelper.cloneWithOwner(ownerDoc,
					x509Data.makeKeyInfo(keyName).getElement(), true));

			return ownerDoc;
		}
		catch (Exception e)
		{
			return CADEXFactory.makeErrorXML(e);
		}
	}
}
