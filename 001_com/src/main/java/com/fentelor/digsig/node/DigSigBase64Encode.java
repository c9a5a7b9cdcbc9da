package com.fentelor.digsig.node;

import com.prinenex.cadex.CADEXFactory;
import com.prinenex.datalet.DataletContext;
import com.prinenex.datalet.JavaNode;
import com.prinenex.resource.DOMOperations;
import com.prinenex.resource.ResourceFactory;
import com.prinenex.xmlengine.CannotProcessException;
import com.prinenex.xmlengine.MissingInputsException;
import com.fentelor.digsig.encode.EncodingHelper;
import com.fentelor.digsig.encode.UtfDataOutputStream;

import java.io.ByteArrayOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Performs Base64Encoding of a given text
 *
 * Input:<br>
 * 0 - appObj,<br>
 * Parameter: Value - Text to encode
 */
public class DigSigBase64Encode implements JavaNode, Base64Schema
{
    /** A static helper for any DOM operations. */
    DOMOperations ops = DOMOperations.getInstance();

    /** The JavaNode name. */
    public static final String NAME = "DigSigBase64Encode";

    /** The parameter name which contains the text to base 64 encode.
     */
    public static final String VALUE_PARAM = "Value";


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
     * This method is tailored to provide Base64 Encoding of a specified Value
     *
     * @param appObj 		The DataletContext, the datalet application.
     * @return Document 		Contains Node of type <base64>.
     *@exception com.prinenex.xmlengine.CannotProcessException
     * 					if there is a error processing the Node
     * @exception com.prinenex.xmlengine.MissingInputsException
     * 					if a required input is missing
     * Excerpt location : com/fentelor/digsig/node/DigSigBase64Encode.java:produceDocument
     */
    public Document produceDocument(DataletContext appObj) 
    throws CannotProcessException,MissingInputsException
    {
		try
		{
			Document resultDoc = ResourceFactory.getXMLResource()
					.createDocument();
			
			// Convert the text to a byte array.
			String value = appObj.getParameter(VALUE_PARAM).getValue();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			UtfDataOutputStream out = new UtfDataOutputStream(buf);
			out.writeUTFOnly(value);
			out.flush();
			byte[] bytes = buf.toByteArray();
			
			// Convert the byte array to a Node
			Node resultElement = resultDoc.createElement(TAG_BASE64);
			resultDoc.appendChild(resultElement);
			resultElement.appendChild(resultDoc
				.createTextNode(com.fentelor.digsig.encode.EncodingHelper
				.encode(bytes, 1)));

			return resultDoc;
		}
		catch (Exception e)
		{
			return CADEXFactory.makeErrorXML(e);
		}
    }
}
