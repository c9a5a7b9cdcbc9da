package com.prinenex.xgate.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/** This class is used with MimeHeaderDefinitions to process
 * incoming and outgoing HTTP requests in UTF-8 encoding,
 * and return the header values.
 */ 
public class HttpConnection implements HttpDefinitions,MimeHeaderDefinitions{
	private boolean parsedFirstLine = false;
	
	/** Sets up connection objects.
	 * UTF-8 encoding is used for the input stream.
	 */
	public HttpConnection( Socket theSocket){
		singleSocket = theSocket;
	}
	
	// = = = = = = = = = = = = = = = = = SET UP: GET,SET METHODS= = = = = =
	
	/** Get the current opened socket. */
	public Socket getSocket(){ return singleSocket;}
	
	/** Set the socket to be used 
	 * @param theSocket. The new socket to use for this connection.
	 */
	protected void setSocket(Socket theSocket){
		// Clears the parsed request and flushes pending output to the old socket, ignoring a flush
		// failure. Nulling the streams makes the next access rebuild them on the new socket.
		singleSocket = theSocket;
		try{
			requestDone();
		} catch(IOException ioe){ }
		dataOut = null;
		dataIn = null;
	}
	
	// = = = = = = = = = = = = = = = = = PRIVATE HELPER= = = = = =
	
	/** Lazily wraps the socket input, optionally through a debug stream.
	 */	
	private UtfDataInputStream getInput() throws IOException{
		if( dataIn == null ){
			if( debugMode ){
				dataIn = new UtfDataInputStream(new DebugInputStream(singleSocket.getInputStream()));
			} else {
				dataIn = new UtfDataInputStream(singleSocket.getInputStream());
			}
		}
		return dataIn;
	}
	
	private UtfDataOutputStream getOutput() throws IOException{
		if( dataOut == null ){
			dataOut = new UtfDataOutputStream(singleSocket.getOutputStream());
		}
		return dataOut;
	}
	/** Get first line in at the start of the input.  The firstLineIn is referenced first
	 * since it will be used to distinguish between request and response.
	 */
	private String getFirstLineIn() throws IOException{
		if( firstLineIn == null ){
			UtfDataInputStream is = getInput();
			// Blank lines before the first line are skipped. EOF yields null, which ends the loop
			// and raises EOFException. The line stays cached until requestDone.
			firstLineIn = "";
			while("".equals(firstLineIn)) firstLineIn = is.readUtfLine();
			if( firstLineIn == null )
				throw new EOFException();
		}
		return firstLineIn;
	}
	
	/** Parses the request or response in the first line.
	 */
	private void parseFirstLine() throws IOException{
		if( !parsedFirstLine ){
			// Exactly three tokens are needed, or NoSuchElementException is thrown. With no
			// delimiters the third token is the rest of the line. "HTTP/1.0 404 Not Found" gives
			// reason "Not Found", and "GET /a HTTP/1.0" gives " HTTP/1.0" before trim.
			StringTokenizer fLines = new StringTokenizer(getFirstLineIn());
			String st1 = fLines.nextToken();
			String st2 = fLines.nextToken();
			String st3 = fLines.nextToken("").trim();
			if( st1.startsWith("HTTP/")){
				// response
				httpVersion = st1;
				statusCode = Integer.parseInt(st2);
				reasonPhrase = st3;
			} else if( st3.startsWith("HTTP/")){
				requestMethod = st1;
				requestUri = st2;
				httpVersion = st3;
			} else {
				System.out.println("Do not recognize first line:"+firstLineIn);
			}
			System.out.flush();
			// Set even for an unrecognized line, whose fields stay null or 0; only requestDone
			// allows another parse.
			parsedFirstLine = true;
		}
	}
	
	// =================================================================
	// - - - - - - - - - - - - - INPUT ----------------------------------
	// =================================================================

	// = = = = = = = = = = = = = = = = = STATUS LINE = = = = = =
	
	public String getRequestMethod() throws IOException{ 
		parseFirstLine(); 
		return requestMethod;
	}

	public String getRequestUri() throws IOException{ 
		parseFirstLine(); 
		return requestUri;
	}

	public int getStatusCode() throws IOException{
		parseFirstLine(); 
		return statusCode;
	}
	
	public String getReasonPhrase() throws IOException{ 
		parseFirstLine(); 
		return reasonPhrase;
	}
	
	// = = = = = = = = = = = = = = = = = OUTPUT = = = = = =
	
	/** This writes the header elements in the format
	 * <blockquote><pre>
	 *    xxx: yyyyy
	 * </pre></blockquote>
	 * followed by an empty line which ends the header.
	 */
	public static void sendHeader( Properties props, OutputStream out) throws IOException{
		UtfDataOutputStream dataOut = (out instanceof UtfDataOutputStream) ?
			(UtfDataOutputStream)out : new UtfDataOutputStream(out);
		// Header order follows the Properties enumeration and is not fixed, and defaults of props
		// are included. Nothing is flushed here.
		Enumeration e = props.propertyNames();
		while( e.hasMoreElements()){
			String key = e.nextElement().toString();
			String value = props.getProperty(key);
			dataOut.writeUtf(key);
			dataOut.writeUtf(": "); dataOut.writeUtf(value); dataOut.writeUtf(HTTP_NEWLINE);
		}
		dataOut.writeUtf(HTTP_NEWLINE);
	}
	
	/** This sends the header, and then assumes that getInputStream
	 * can be called.
	 */
	public void sendHeader( Properties props) throws IOException{
		sendHeader( props, getOutput());
	}
	

	/** Get the input header.
	 * This also reads through the buffer until the empty line is found.
	 * Reads the first line beforehand, so it can still be parsed later.
	 */
	public Properties getHeader() throws IOException{
		if( inHeader == null ){
			// Reading the first line also creates dataIn, which the loop uses directly, and keeps
			// that line for parseFirstLine.
			Properties h = new Properties();
			// just to make sure we are up to date:
			String line = getFirstLineIn();
			boolean done = false;
			matchBlank:
				while(true){
					line = dataIn.readUtfLine();
					if( line == null ) break matchBlank;
					// Blank lines are skipped until one header line has been seen, and the next
					// blank line then ends the header; EOF also ends it.
					if(line.trim().equals("")){ if( done ) break matchBlank; continue;}
					done = true;
					int colon = line.indexOf(":");
					if( colon < 0 ) continue;
					// Split at the first colon, so "Host: h:80" gives value "h:80". Lines without
					// a colon are dropped, and a repeated name keeps its last value.
					h.put(line.substring(0,colon).trim(),line.substring(colon+1).trim());
				}
			inHeader = h;
		}
		return inHeader;
	}
	
	/** Get the InputStream of the connection, but read first the header.
	 */
	public UtfDataInputStream getInputStream() throws IOException { 
		// The header is consumed first, so the returned stream continues with the bytes after the
		// blank line.
		getHeader();
		return getInput();
	}
	
	/** Get the UTFDataOutputStream of the connection. The application
	 * may send other data besides that of the header. 
	 */
	public UtfDataOutputStream getOutputStream() throws IOException { 
		return getOutput();
	}
	
	
	// =================================================================
	// - - - - - - - - - - - - - OUTPUT ---------------------------------
	// =================================================================

	/** Send a request line.
	 * Uses HTTP_VERSION.
	 */
	public void sendRequestLine(String method, String uri) throws IOException{
		UtfDataOutputStream utf = getOutput();
		// For example "POST /x HTTP/1.0" followed by CRLF; the version is always HTTP_VERSION.
		utf.writeUtf(method); utf.writeUtf(' '); utf.writeUtf(uri);
		utf.writeUtf(' '); utf.writeUtf(HTTP_VERSION); utf.writeUtf(HTTP_NEWLINE);
	}
	
	/** Send a status line in response. */
	public void sendStatusLine(int status, String reason) throws IOException{
		UtfDataOutputStream utf = getOutput();
		utf.writeUtf(HTTP_VERSION); utf.writeUtf(' ');
		utf.writeUtf(Integer.toString(status)); utf.writeUtf(' ');
		utf.writeUtf(reason); utf.writeUtf(HTTP_NEWLINE);
	}
	
	// ============================= DONE WITH THE REQUEST ===================
	
	/** Cleanup this request so the next  get/sets will be fresh. 
	 * This is the way to keep this class from having to create
	 * new objects every time.  
	 * Only clears the input request; to set Output nulls, set socket.
	 * This also flushes the output stream.
	 */
	public void requestDone() throws IOException {
		// Only input state is reset. The streams stay bound to the socket, so the next request
		// reads on from the same stream.
		parsedFirstLine = false;
		firstLineIn = null;
		inHeader = null;
		if( dataOut != null ) dataOut.flush();
	}
	
	/** Closes the connection that this worker was processing.
	 */
	public void close() throws IOException{
		requestDone();
		singleSocket.close();
	}
	
	
	// ======================VARIABLES ============================
	
	/** This is the current socket being held by the HttpConnection.
	 */
    private Socket singleSocket;
    private UtfDataInputStream dataIn;
    private UtfDataOutputStream dataOut;
    private String httpVersion;
    private String requestMethod, requestUri;
    private String reasonPhrase;
    private String firstLineIn;
    private int statusCode;
    private Properties inHeader;

    /** This flag set to true if dumping the input.
     */
    private boolean debugMode = false;
}
