/*
 * Drives the gateway's client connection against its acceptor over loopback, and the stream that
 * cuts input after one XML element. Each connection test runs an acceptor on its own thread for
 * one accepted socket and compares documents by their published text. The socket and thread checks
 * show that one socket carries several requests and that the acceptor's thread ends once the
 * client closes.
 */
package com.prinenex.xgate.http;

import static org.junit.Assert.*;

import com.fentelor.resource.XMLResource;
import com.prinenex.resource.ResourceFactory;
import com.prinenex.xgate.server.XmlAcceptor;

import java.io.*;
import java.net.*;
import java.util.Properties;

import org.junit.Test;
import org.w3c.dom.Document;

/** Keep-alive XmlConnection against XmlAcceptor; XmlInputStream. */
public class GatewayConnectionTest {
    static XMLResource xmlres = ResourceFactory.getXMLResource();

    static String text(Document d) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        xmlres.publish(d, bos);
        return bos.toString("UTF-8");
    }

    @Test public void threeRequestsOnOneKeptAliveConnection() throws Exception {
        Document doc = xmlres.parseXML(new ByteArrayInputStream("<a x=\"1\"><b>t</b><c/></a>".getBytes("UTF-8")));
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            for (String enc : new String[] {"UTF-8", "CADEX-XML"}) {
                XmlConnection con = new XmlConnection(new URL("http://127.0.0.1:" + ss.getLocalPort() + "/"));
                XmlAcceptor acceptor = new XmlAcceptor();
                acceptor.setSettings(new Properties());
                // accept returns only after a client has connected, and only the XmlConnection
                // constructor ran before it, so that constructor has already opened the socket.
                acceptor.setSocket(ss.accept());
                Thread t = new Thread(acceptor);
                t.start();
                Properties p = new Properties();
                p.put("Content-Encoding", enc);
                con.setSettings(p);
                Socket s = con.getSocket();
                for (int i = 0; i < 3; i++) {
                    assertEquals(enc, text(doc), text(con.postRequest("/xml", doc)));
                }
                // The same socket after three requests shows the connection was kept rather than
                // reopened per request.
                assertSame(s, con.getSocket());
                assertTrue(t.isAlive());
                con.close();
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
    }

    @Test public void keepAliveInAnyCaseAndReplySaysWhatServerDoes() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket c = new Socket("127.0.0.1", ss.getLocalPort())) {
            XmlAcceptor acceptor = new XmlAcceptor();
            acceptor.setSettings(new Properties());
            acceptor.setSocket(ss.accept());
            new Thread(acceptor).start();
            String req = "POST /xml HTTP/1.1\r\nContent-Type: text/xml\r\nContent-Length: 5\r\n";
            // Two requests are sent in one write, each body exactly the 5 bytes its Content-Length
            // gives; only the first asks for keep-alive.
            c.getOutputStream().write((req + "Connection: keep-alive\r\n\r\n<r1/>" + req + "\r\n<r2/>").getBytes("UTF-8"));
            // readAllBytes returns only once the acceptor closes the socket after the second
            // reply.
            String replies = new String(c.getInputStream().readAllBytes(), "UTF-8");
            // The second request had no Connection header and is answered with close.
            assertTrue(replies, replies.matches("(?s).*Connection: Keep-Alive.*<r1/>.*Connection: close.*<r2/>\\s*"));
        }
    }

    @Test public void xmlInputStreamEndsAfterFirstElement() throws IOException {
        // The "<x>" inside the comment and the "/>" inside the attribute value must not be taken
        // as the end of the element.
        String first = "<?xml version=\"1.0\"?><!-- <x> --><a q=\"/>\"><b/><c>t</c></a>";
        InputStream is = new XmlInputStream(new ByteArrayInputStream((first + "<next/>").getBytes("UTF-8")));
        assertEquals(first, new String(is.readAllBytes(), "UTF-8"));
    }

    @Test public void xmlInputStreamPassesOnReadError() {
        // The stream yields "<a><b>" and then fails; the element is still open, so XmlInputStream
        // reads on and must pass the error through with its message.
        InputStream broken = new SequenceInputStream(new ByteArrayInputStream("<a><b>".getBytes()), new InputStream() {
            public int read() throws IOException { throw new IOException("connection reset"); }
        });
        try {
            new XmlInputStream(broken).readAllBytes();
            fail();
        } catch (IOException e) {
            assertEquals("connection reset", e.getMessage());
        }
    }
}
