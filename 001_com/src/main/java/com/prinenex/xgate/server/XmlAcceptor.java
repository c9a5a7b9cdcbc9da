/*
 * Serves one socket connection as a loop of XML request and response exchanges: each document
 * received is passed through processXml, which here returns it unchanged, and the result is sent
 * back. setSocket must be called before run, because it builds the XmlConnection that run uses.
 * The settings are handed to that connection when run starts.
 */
package com.prinenex.xgate.server;

import com.prinenex.xgate.http.HttpDefinitions;
import com.prinenex.xgate.http.MimeHeaderDefinitions;
import com.prinenex.xgate.http.UtfDataOutputStream;
import com.prinenex.xgate.http.XmlConnection;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import org.w3c.dom.Document;

public class XmlAcceptor implements Acceptor, MimeHeaderDefinitions,
HttpDefinitions {
    Socket singleSocket;
    Properties settings;
    XmlConnection xmlcon;
    static final String usageString = "\n    usage: XmlAcceptor [<port>]";

    public void setSettings(Properties settings) {
        this.settings = settings;
    }

    public Properties getSettings() {
        return this.settings;
    }

    public void setSocket(Socket socket) {
        this.singleSocket = socket;
        this.xmlcon = new XmlConnection(this.singleSocket);
    }

    public Socket getSocket() {
        return this.singleSocket;
    }

    /**
     * Hook for subclasses; the default echoes the request document as the response.
     */
    protected Document processXml(XmlConnection xmlcon, Document document) throws IOException {
        return document;
    }

    private void processHttpRequest() throws IOException {
        Document request = this.xmlcon.receiveRequest();

        Document response = processXml(this.xmlcon, request);

        this.xmlcon.sendResponse(response);
    }


    /**
     * Synchronized, so one thread at a time serves this acceptor's connection.
     */
    public synchronized void run() {
        try {
            this.xmlcon.setSettings(this.settings);

            while (this.xmlcon.stillAlive()) {
                processHttpRequest();
            }

            UtfDataOutputStream outs = xmlcon.getOutputStream();
            outs.flush();
            // With linger on, closing blocks for up to 30 seconds while unsent data is delivered;
            // the 200 ms pause comes before the streams are closed.
            this.xmlcon.getSocket().setSoLinger(true, 30);
            Thread.currentThread().sleep(200);
            outs.close();
            xmlcon.close();
            this.singleSocket.close();
        } catch (EOFException e) {
            System.out.println("<EOF/>");
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Closes the socket on every exit path, including after an end-of-stream or other
            // error; a failure here is ignored.
            try { this.singleSocket.close(); } catch (Throwable t1) {};
        }
    }

    /**
     * Starts the server with this class under the name "xml".
     */
    public static void main(String[] args) {
        SocketServer.runServer(XmlAcceptor.class, "xml", args);
    }
}
