package com.fentelor.digsig.node;

import com.prinenex.cadex.CADEXFactory;
import com.prinenex.datalet.DataletContext;
import com.prinenex.datalet.JavaNode;
import com.prinenex.resource.DOMOperations;
import com.prinenex.xmlengine.CannotProcessException;
import com.prinenex.xmlengine.MissingInputsException;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.ops.XHMAC_SHA1;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Performs SHA1 HMac operations on the data
 *
 * Inputs:<br/>
 * 0 - appObj,<br/>
 * 1 - various data,<br/>
 * 2 - HMac key, as of type &lt;base64&gt;
 */
public class DigSigHMacSha1 implements JavaNode, Base64Schema
{
	/** A static helper for any DOM operations */
	DOMOperations ops = DOMOperations.getInstance();

	/** The JavaNode name in the task flow. */
	public static final String NAME = "DigSigHMacSha1";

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
    { }

	/** Do nothing for shutdown. */
	public void shutdown()
    { }

    /**
    * Performs HMac
    *
    * @param appObj 		The DataletContext, the datalet application.
    * @return Document 		Contains result Node.
		* @exception com.prinenex.xmlengine.CannotProcessException
		* 					if there is a error processing the Node
		* @exception com.prinenex.xmlengine.MissingInputsException
		* 					if a required input is missing
    */
    public Document produceDocument(DataletContext appObj) throws
		CannotProcessException, MissingInputsException
    {
			try
			{
				Document ownerDoc = appObj.getXMLResource().createDocument();

        byte[] data2MACed = Base64SchemaHandler.getData(appObj.getInput(1));
        byte[] macKey = Base64SchemaHandler.getData(appObj.getInput(2));
        XHMAC_SHA1 hmacAlgo = new XHMAC_SHA1();

        byte[] computedMac = hmacAlgo.getMac(data2MACed, macKey);

        // output
				Node base64E = ownerDoc.createElement(TAG_BASE64);
				ownerDoc.appendChild(base64E);
				Node bodyText = ownerDoc.createTextNode(EncodingHelper.encode(computedMac, 1));
				base64E.appendChild(bodyText);

				return ownerDoc;
			}
			catch (Exception e)
			{
				return CADEXFactory.makeErrorXML(e);
			}
    }
}
