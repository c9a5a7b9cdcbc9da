package com.prinenex.xgate.client;

import com.prinenex.resource.ResourceFactory;
import com.prinenex.resource.XMLResource;
import com.prinenex.xgate.http.MimeHeaderDefinitions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.w3c.dom.Document;

/** Client interface to make calls to XML/XHTML gateways.
 */
public class XmlClient implements MimeHeaderDefinitions{
	static XMLResource xmlres = ResourceFactory.getXMLResource();
	// -------------------------------------------------------------------
	// - - - - - - - - - - - - - - - C o n n e c t i o n - - - - - - - - -
	// -------------------------------------------------------------------

	/** This call is to make a call to the XML gateway.
	 * The timeout is taken from the system property
	 * com.fentelor.xgate.default_read_timeout, defaulting to 0.
	 */	
	public Document call( URL callUrl, Document testDoc ) throws IOException{
		// The property must be a non-negative integer; a missing, negative or unparseable value
		// gives 0, so "-5" and "abc" both yield 0.
		int timeout = 0;
		String timeoutStr = System.getProperty("com.fentelor.xgate.default_read_timeout");
		if( timeoutStr != null ) {
			try{ 
				timeout = Integer.parseInt(timeoutStr);
				if( timeout < 0 ) timeout = 0;
			} catch(NumberFormatException e){ timeout = 0; }
		}
		return call( callUrl, testDoc, timeout);
	}
	/** This call is to make a call to the XML gateway.
	 * The document is POSTed and the response is parsed as XML.
	 */	
	public Document call( URL callUrl, Document testDoc, int timeout ) throws IOException{
		// The whole document is serialized first so Content-Length is known before the connection
		// opens.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		xmlres.publish(testDoc,bos);
		byte[] bb = bos.toByteArray();
		Document returnDoc = null;
		// Create a new connection.
		HttpURLConnection huc = (HttpURLConnection)callUrl.openConnection();
		huc.setRequestMethod( "POST");
		huc.setDoInput(true);
		huc.setDoOutput(true);
		huc.setRequestProperty(CONTENT_TYPE, TYPE_APPLICATION_XML);
		huc.setRequestProperty(CONTENT_LENGTH,""+bb.length);
		huc.setRequestProperty("Accept",TYPE_APPLICATION_XML+", "+TYPE_TEXT_XML);
		huc.setReadTimeout(timeout);
		// All request properties must be set before connect, because HttpURLConnection rejects
		// changes afterwards.
		huc.connect();
		OutputStream os = huc.getOutputStream();
		os.write(bb);
		// Closing the output ends the request body, and the response is read only after this.
		os.close();
		// For an error status HttpURLConnection throws an IOException here instead of returning a
		// stream.
		InputStream is = huc.getInputStream();
		returnDoc = xmlres.parseXML(is);
		return returnDoc;
	}
	
	/** Some settings for specific arguments.
	 */
	public void setSettings( Properties settings){
		this.settings = settings;
	}
	
	private Properties settings;	
	
	/** Standalone test of client call.
	 */
	static final public void main( String[] args){
		XMLResource xmlres = ResourceFactory.getXMLResource();
		try{
			XmlClient xclient = new XmlClient();
			Properties p = new Properties();
			p.put(CONTENT_ENCODING,ENCODING_CADEX_XML);
			xclient.setSettings(p);
			// args[0] is the gateway URL, and the request XML is read from standard input.
			URL callUrl = new URL(args[0]);
			Document testDoc = xmlres.parseXML(System.in);
			Document returnDoc = xclient.call(callUrl,testDoc,5000);
			xmlres.publish(returnDoc,System.out,1);
			System.out.println("");
		} catch(Throwable t){ t.printStackTrace();}
	}

}
