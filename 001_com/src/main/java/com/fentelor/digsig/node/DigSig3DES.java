package com.fentelor.digsig.node;

import com.prinenex.cadex.CADEXFactory;
import com.prinenex.datalet.DataletContext;
import com.prinenex.datalet.JavaNode;
import com.prinenex.resource.DOMOperations;
import com.prinenex.xmlengine.CannotProcessException;
import com.prinenex.xmlengine.MissingInputsException;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.ops.X3DES;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Performs 3DES encryption
 *
 * Inputs:<br>
 * 0 - appObj,<br>
 * 1 - Data to encrypt,<br>
 * 2 - Key, as of type &lt;base64&gt;
 */
public class DigSig3DES implements JavaNode, Base64Schema
{
    /** A static helper for any DOM operations. */
    DOMOperations ops = DOMOperations.getInstance();

    /** The JavaNode name. */
    public static final String NAME = "DigSig3DES";

    /**
     * Gets the JavaNode name.
     *
     * @return 		the JavaNode name.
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
    * Performs 3DES encryption of the Data on specified Key
    *
    * @param appObj 		The DataletContext, the datalet application.
    * @return Document 		the Document with the result Node
    * @exception com.prinenex.xmlengine.CannotProcessException
    * 					if there is a error processing the Node
    * @exception com.prinenex.xmlengine.MissingInputsException
    * 					if a required input is missing
    */
    public Document produceDocument(DataletContext appObj) throws CannotProcessException,
            MissingInputsException
    {
    	try
		{
			Document ownerDoc = appObj.getXMLResource().createDocument();

			// inputs: a document (which is actually raw data)
			byte[] dataToEnc = Base64SchemaHandler.getData(appObj.getInput(1));
			byte[] key = Base64SchemaHandler.getData(appObj.getInput(2));

			// encrypting
			X3DES a3DES = new X3DES();
			byte[] encryptedData = a3DES.encrypt(dataToEnc,key);

			// output
			Node base64E = ownerDoc.createElement(TAG_BASE64);
			ownerDoc.appendChild(base64E);

			Node bodyText =
				ownerDoc.createTextNode(EncodingHelper.encode(encryptedData, 1));
			base64E.appendChild(bodyText);

			return ownerDoc;
		}
		catch (Exception e)
		{
			return CADEXFactory.makeErrorXML(e);
		}
    }
}
