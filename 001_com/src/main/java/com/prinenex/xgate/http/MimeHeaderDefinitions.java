package com.prinenex.xgate.http;

/** Defines MIME header names and values used in HTTP messages. 
 */
public interface MimeHeaderDefinitions {
	/** Host header.*/
	public static final String HOST_HEAD = "Host";
	/** Connection header. */
	public static final String CONNECTION_HEAD = "Connection";
	/** The connection status is close.*/
	public static final String CLOSE_CONNECTION = "close";
	/** The connection status is keep-alive. */
	public static final String KEEP_CONNECTION_ALIVE = "Keep-Alive";
	/** Content type header. */
	public static final String CONTENT_TYPE = "Content-Type";
	/** Content encoding header. */
	public static final String CONTENT_ENCODING = "Content-Encoding";
	/** Content length header. */
	public static final String CONTENT_LENGTH = "Content-Length";
	/**
	 * Media types: XmlClient sends application/xml as Content-Type and accepts both XML types.
	 */
	public static final String TYPE_APPLICATION_XML = "application/xml";
	public static final String TYPE_TEXT_XML = "text/xml";
	public static final String TYPE_TEXT_HTML = "text/html";
	/**
	 * Content-Encoding values; both client mains put ENCODING_CADEX_XML into their settings.
	 */
	public static final String ENCODING_CADEX_XML = "CADEX-XML";
	public static final String ENCODING_UTF_8 = "UTF-8";
	
}
