/*
 * Carries XML documents over an HTTP socket, either as a client that posts a document and reads
 * the reply, or as a server that reads a request document and later sends a response. The client
 * path is postRequest: request line, then sendDocument with the request header, then
 * receiveDocument. The server path pairs receiveRequest with a later sendResponse on the same
 * object. receiveDocument stores the peer's content type, encoding and Connection value in fields
 * that getResponseHeader and checkClose read afterwards, so a response follows the last message
 * read. A failed I/O step marks the connection dead, and the next call reconnects if a URL is
 * known.
 */
package com.prinenex.xgate.http;

import com.prinenex.resource.ResourceFactory;
import com.prinenex.resource.XMLResource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlConnection extends HttpConnection implements MimeHeaderDefinitions, HttpDefinitions {
    
    XMLResource xmlRes = ResourceFactory.getXMLResource();
    String contentType = "application/xml";
    
    public XmlConnection(Socket s)  {
        super(s);
    }    
    
    public static int getUrlPort(URL url) {
        int p = url.getPort(); // no explicit port: use the HTTP default
        if(p <= 0) p = 80;
        return p;
    }
    
    public XmlConnection(URL url) throws IOException {
        this( new Socket( url.getHost(), getUrlPort(url) ));
        // url is set only after the socket constructor has connected; an object built straight
        // from a Socket keeps a null url and so can never reconnect.
        this.url = url;
    }

    URL url;
    public URL getUrl() { return url; }
    
    /**
     * Opens a new socket to the stored URL's host and port and marks the connection alive again;
     * with no URL it fails with EOFException.
     */
    private void reconnect() throws IOException {
        if(url == null) throw new EOFException("Cannot re-connect");
        setSocket( new Socket (url.getHost(), getUrlPort(url)) );
        isAlive = true;
    }
    
    private void checkConnect() throws IOException {
        if(! isAlive) reconnect();
    }
    
    /**
     * Our own keep-alive preference, advertised in requests; keepAlive further down holds what the
     * peer last asked for.
     */
    private boolean keepAliveSetting = true;

    public boolean getKeepAlive() { return keepAliveSetting; }
    public void setKeepAlive(boolean b) {
        keepAliveSetting = b;
    }

    public String getContentEncoding() { return initiateContentEncoding; }
    /**
     * Sets both the encoding advertised in request headers and the one the next sendDocument
     * writes with; receiveDocument later replaces the second with the peer's encoding.
     */
    public void setContentEncoding(String enc) {
        initiateContentEncoding = enc;
        contentEncoding = enc;
    }
    
    private static boolean debugMode = false;
    
    private Properties settings;
    public void setSettings(Properties props) {
        settings = props;
        setContentEncoding(props.getProperty("Content-Encoding", "UTF-8"));
        String conn = props.getProperty("Connection", "Keep-Alive");
        // Only an exact, case-sensitive "Keep-Alive" keeps the socket; for example "close" or
        // "keep-alive" turns keep-alive off.
        setKeepAlive( "Keep-Alive".equals(conn) || conn == null );
    }
    
    private static void httpCheck(boolean b, int status, String msg) {
        // The exception message is the status code, a space, then the message, such as the
        // rejected content type.
        if(! b) throw new RuntimeException(""+status+" "+msg);
    }
    
    protected Document processXml(Document doc) {
        return doc;
    }
    
    private String contentEncoding = "UTF-8";
    private String initiateContentEncoding = "UTF-8";
    private boolean keepAlive = true;

    public static void copy(InputStream is, OutputStream os) throws IOException{
        byte[] buf = new byte[1024];
        int len;
        // Copies until read returns 0 or -1, so a zero-byte read also ends the copy.
        while ((len = is.read(buf)) > 0)
            os.write(buf, 0, len);
    }

    static int counter = 1;
    public static Document readXML(InputStream inS0,
        String contentEnc,
        long contentLength) throws IOException {
        try {
            com.fentelor.resource.XMLResource xmlRes = ResourceFactory.getXMLResource();

            // "CADEX-XML" is a binary form read by the XML resource's deSerialize; a result that
            // is not a whole Document is put into a new empty Document.
            if("CADEX-XML".equals(contentEnc)) {
                UtfDataInputStream inS;
                if(inS0 instanceof UtfDataInputStream)
                    inS = (UtfDataInputStream) inS0;
                else
                    inS = new UtfDataInputStream(inS0);
                Node node = xmlRes.deSerialize(inS);
                if( node instanceof Document )
                    return (Document) node;
                else {
                    Document ret = xmlRes.createDocument();
                    ret.appendChild(node);
                    return ret;
                }
            }
            else {
                InputStream inS;
                // With a known length the body is capped at that many bytes; without one,
                // XmlInputStream ends the stream after the first top-level element, so parsing can
                // finish while the socket stays open.
                if(contentLength > 0)
                    inS = new LimitLengthInputStream(inS0, contentLength);
                    
                else if( debugMode ) {
                    // Each debug dump gets the next number from the shared static counter, giving
                    // one file per message read.
                    String fname = "/tmp/xmlConnection_" + (counter++) + ".out";
                    PrintStream fPrint = new PrintStream(new FileOutputStream(fname),true);
                    fPrint.println("copy of HTTP input:");
                    inS = new DebugInputStream(inS0, fPrint);
                    inS = new XmlInputStream(inS);
                }
                else
                    inS = new XmlInputStream(inS0);
                    
                return xmlRes.parseXML(new NoCloseInputStream(inS),false);
            }
        }
        catch(IOException e) {
            throw e;
        }
    }
    
    public static void writeXML(OutputStream outS, String contentEnc, Document doc) throws IOException{
        com.fentelor.resource.XMLResource xmlRes = ResourceFactory.getXMLResource();

        UtfDataOutputStream outS1;
        if(outS instanceof UtfDataOutputStream)
            outS1 = (UtfDataOutputStream) outS;
        else
            outS1 = new UtfDataOutputStream(outS);
            
        outS1.flush();
        
        if(contentEnc.equals("CADEX-XML"))
            xmlRes.serialize(doc, outS1);
        else {
            xmlRes.publish(doc,outS1,0);
            // The text form ends with a CRLF after the published document.
            outS1.writeUtf("\r\n");
        }
        outS1.flush();
    }

    public Document receiveDocument() throws IOException {
        try {
            Properties htHeader = getHeader();
            
            UtfDataInputStream inS = getInputStream();
                        
            contentType = htHeader.getProperty("Content-Type","application/xml");
            contentEncoding = htHeader.getProperty("Content-Encoding","UTF-8");
            
            // The peer's Connection header defaults to close, so only "Keep-Alive", in any case,
            // keeps the socket.
            String connType = htHeader.getProperty("Connection","close");
            int semiC = contentType.indexOf(";");
            // Parameters are cut off, so "text/xml; charset=UTF-8" becomes "text/xml" and passes
            // the check below.
            if(semiC > 0) contentType = contentType.substring(0,semiC).trim();
            keepAlive = "Keep-Alive".equalsIgnoreCase(connType);
            
            httpCheck(
                "application/xml".equals(contentType) || "text/xml".equals(contentType),
                UNSUPPORTED_MEDIA_TYPE_STATUS_CODE,
                contentType);
                
            // Stays -1 when Content-Length is absent or not a number, which makes readXML fall
            // back to element scanning.
            long contentLength = -1;
            try {
                contentLength = Long.parseLong(htHeader.getProperty("Content-Length"));
            } catch (Exception e) {
            }

            return readXML(inS, contentEncoding, contentLength);
        }
        catch(IOException e) {
            // Marking the connection dead makes the next checkConnect open a new socket.
            isAlive = false;
            throw e;
        }
    }
    
    public void sendDocument(Properties htHeader, Document doc) throws IOException {
        try {
            // The body is built in memory first so that its exact byte count can go into
            // Content-Length before the header is sent.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            UtfDataOutputStream outS1 = new UtfDataOutputStream(bOut);
            // In the binary form only the document element is serialized here, whereas writeXML
            // serializes the whole Document.
            if(contentEncoding.equals("CADEX-XML"))
                xmlRes.serialize(doc.getDocumentElement(), outS1);
            else {
                xmlRes.publish(doc,outS1,0);
                outS1.writeUtf("\r\n");
            }
            
            outS1.flush();
            // This writes into the caller's Properties, so the cached request or response header
            // carries the latest length.
            htHeader.put("Content-Length", "" + bOut.size());
            sendHeader(htHeader);    
            bOut.writeTo(getOutputStream());
            getOutputStream().flush();
        }
        catch(IOException e) {
            isAlive = false;
            throw e;
        }
    }
    
    private Properties requestHeader;
    Properties getRequestHeader()  {
        // Built once and then reused, so later changes to the encoding or keep-alive setting do
        // not reach it.
        if (requestHeader == null) {
            requestHeader = new Properties();
            InetAddress ia = getSocket().getInetAddress();
            requestHeader.put("Host", ia.getHostName());
            requestHeader.put("Content-Type", "application/xml");
            requestHeader.put("Content-Encoding", initiateContentEncoding);
            requestHeader.put("Connection", getConnectionType(keepAliveSetting));
        }
        return requestHeader;
    }
    
    private boolean isAlive = true;
    private Properties responseHeader;
    public boolean stillAlive() { return isAlive; }
    
    /**
     * Only flushes and marks the connection dead; the next postRequest or receiveRequest then
     * opens a new socket through checkConnect.
     */
    private void checkClose(boolean keepIt) throws IOException {
        if(isAlive && ! keepIt) {
            DataOutputStream dOut = getOutputStream();
            isAlive = false;
            dOut.flush();
        }
    }
    private String getConnectionType(boolean keep)    {
        if(keep)
            return "Keep-Alive";
        else
            return "close";
    }
    Properties getResponseHeader()    {
        if (responseHeader == null) {
            // Content-Type is fixed at the first call from the last received type. Encoding and
            // Connection are refreshed on every call; Connection says whether sendResponse keeps
            // the socket, as the request asked.
            responseHeader = new Properties();
            responseHeader.put("Content-Type", contentType);
        }
        responseHeader.put("Content-Encoding",contentEncoding);
        responseHeader.put("Connection",getConnectionType(keepAlive));
        return responseHeader;
    }
    
    private boolean inUse = false;
    public boolean isInUse() { return inUse; }

        // client request methods
    public synchronized Document postRequest(String servletName, Document doc)
        throws IOException {
        try {
            checkConnect();
            inUse = true;
            try {
                sendRequestLine("POST", servletName);
            }
            catch (IOException e) {
                // A failed request line on a reused socket is retried once on a fresh socket; a
                // second failure reaches the outer catch.
                reconnect();
                sendRequestLine("POST", servletName);
            }
            sendDocument(getRequestHeader(), doc);        
            Document retval = receiveDocument();
            // The connection is dropped if either our own setting or the peer's reply declined
            // keep-alive.
            checkClose(keepAliveSetting);
            checkClose(keepAlive);
            requestDone();
            return retval;
        }
        catch(IOException e) {
            isAlive = false;
            throw e;
        }
        finally { inUse = false; }
    }
    
        //server response methods
    public synchronized Document receiveRequest() throws IOException {
        try {
            checkConnect();
            // inUse stays true after this returns; only the finally block of sendResponse clears
            // it.
            inUse = true;
            try {
                getRequestMethod();
            }
            catch(IOException e) {
                reconnect();
                getRequestMethod();
            }
            return receiveDocument();
        }
        catch(IOException e) {
            isAlive = false;
            throw e;
        }
    }
    
    public synchronized void sendResponse(Document doc) throws IOException {
        try {        
            // The status is always 200 OK; a failure earlier on is signalled by an exception, not
            // by an error status.
            sendStatusLine(OK_STATUS_CODE, "OK");
            sendDocument(getResponseHeader(), doc);
            checkClose(keepAlive);
            requestDone();
        }
        catch(IOException e) {
            isAlive = false;
            throw e;
        }
        finally { inUse = false; }
    }

}
