/*
 * Accepts an HTTP request whose body is an XML document, parses it, and writes the parsed document
 * to standard output. readXML picks the decoding from the Content-Encoding header. The CADEX-XML
 * value means a serialized node stream read through XMLResource.deSerialize. Any other value means
 * XML text parsed by parseXML, cut to the declared length when one is known.
 */
package com.prinenex.xgate.server;

import com.prinenex.resource.ResourceFactory;
import com.prinenex.xgate.http.LimitLengthInputStream;
import com.prinenex.xgate.http.MimeHeaderDefinitions;
import com.prinenex.xgate.http.NoCloseInputStream;
import com.prinenex.xgate.http.UtfDataInputStream;
import com.prinenex.xgate.http.XmlInputStream;
import com.fentelor.resource.XMLResource;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlServlet extends HttpServlet implements
                        MimeHeaderDefinitions, Servlet {
    private ServletConfig sconfig;

    public void service (HttpServletRequest request,
                         HttpServletResponse response)
            throws javax.servlet.ServletException, java.io.IOException {
        String contentEncoding = request.getHeader("Content-Encoding");
        String contentType = request.getContentType();

        UtfDataInputStream in = new
                    UtfDataInputStream (request.getInputStream ());


        // Drops parameters after a semicolon, so "text/xml; charset=UTF-8" becomes "text/xml"; a
        // semicolon at index 0 is left in place.
        int semicolon = (contentType == null) ? -1 : contentType.indexOf (";");
        if (semicolon > 0) {
            contentType = contentType.substring (0, semicolon).trim ();
        }
        // Stays -1 unless the container reports a positive length; getContentLength gives -1 when
        // the length is unknown, and zero is treated the same way.
        long contentLength = -1;

        try {
            int cl  = request.getContentLength ();
            if (cl > 0) {
                contentLength = cl;
            }
        } catch (Exception ignore) {}

        Document d = readXML (in, contentEncoding, contentLength);

        if (d == null)
            System.out.println("D is NULL");
        else {
            ResourceFactory.getXMLResource().publish (d, System.out);
        }
    }

    public static Document readXML (InputStream is, String contentEncoding,
                                    long contentLength)
            throws IOException {


        InputStream lastIs = null;

        try {
            XMLResource xml = ResourceFactory.getXMLResource ();

            // The check is case sensitive, and a null encoding takes the text-parsing branch.
            if ("CADEX-XML".equals (contentEncoding)) {
                UtfDataInputStream in1 = null;
                if (is instanceof UtfDataInputStream) {
                    in1 = (UtfDataInputStream) is;
                } else {
                    in1 = new UtfDataInputStream (is);
                }
                Node n = xml.deSerialize (in1);
                // A deserialized node that is not itself a document is placed under a fresh
                // document, so the caller gets a Document either way.
                if (n instanceof Document) {
                    return (Document) n;
                } else {
                    Document document = xml.createDocument ();
                    document.appendChild (n);
                    return document;
                }
            } else {
                // A positive length caps how many bytes the parser may read, for example 120 for a
                // 120-byte body; without one, the stream is wrapped in XmlInputStream instead.
                if (contentLength > 0) {
                    lastIs = new LimitLengthInputStream (is, contentLength);
                } else {
                    lastIs = new XmlInputStream (is);
                }

                return xml.parseXML (new NoCloseInputStream (lastIs));
            }
        } catch (IOException ioe) {
            throw ioe;
        }
    }


    public void destroy () {}

    /**
     * Keeps the config so getServletConfig can return it.
     */
    public void init (ServletConfig s) throws javax.servlet.ServletException {
        sconfig = s;
    }

    public ServletConfig getServletConfig () {
        return sconfig;
    }

    public String getServletInfo () {
        return "Verisign's XML Servlet!!";
    }
}
