/*
 * Deploys src/main/webapp in an embedded Jetty server on loopback, posts an XML document to /xml
 * and checks that the servlet printed it to System.out.
 */
package com.prinenex.xgate.server;

import static org.junit.Assert.*;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/** XmlServlet hosted in Jetty through src/main/webapp/WEB-INF/web.xml. */
public class GatewayServletTest {
    @Test public void servletPrintsPostedDocument() throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext web = new WebAppContext("src/main/webapp", "/");
        // Parent loader priority lets the webapp take classes from the test's class path.
        web.setParentLoaderPriority(true);
        server.setHandler(web);
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        server.start();
        try {
            // Captured only after start, so startup output is left out; the finally block restores
            // System.out and stops the server.
            System.setOut(new PrintStream(out, true));
            HttpURLConnection huc = (HttpURLConnection) new URL("http://127.0.0.1:"
                + connector.getLocalPort() + "/xml").openConnection();
            huc.setDoOutput(true);
            huc.setRequestProperty("Content-Type", "text/xml");
            huc.getOutputStream().write("<a><b>t</b></a>".getBytes("UTF-8"));
            // Asking for the response code sends the request and waits for the servlet's answer.
            assertEquals(200, huc.getResponseCode());
        } finally {
            System.setOut(old);
            server.stop();
        }
        assertTrue(out.toString(), out.toString().contains("<b>t</b>"));
    }
}
