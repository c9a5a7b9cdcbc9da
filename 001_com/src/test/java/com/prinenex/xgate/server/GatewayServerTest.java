/*
 * Runs XmlAcceptor in a separate JVM, started through its main method, and drives it with
 * XmlClient, DoubleClient and raw sockets; it also checks the usage message and ThreadPool's task
 * reports. All tests share that one server process: startServer picks a port and waits until it
 * accepts connections, and stopServer destroys it.
 */
package com.prinenex.xgate.server;

import static org.junit.Assert.*;

import com.fentelor.resource.XMLResource;
import com.prinenex.resource.ResourceFactory;
import com.prinenex.xgate.client.DoubleClient;
import com.prinenex.xgate.client.XmlClient;

import java.io.*;
import java.net.*;
import java.util.Vector;

import org.junit.*;
import org.w3c.dom.Document;

/** XmlAcceptor started as its users start it, its clients, and the ThreadPool. */
public class GatewayServerTest {
    static final String XML = "<a x=\"1\"><b>t</b><c/></a>";
    static XMLResource xmlres = ResourceFactory.getXMLResource();
    static Process server;
    static int port;

    /**
     * Runs main of the given class in a new JVM with this JVM's class path; stderr is merged into
     * stdout so one read collects all output.
     */
    static Process java(Class main, String... args) throws IOException {
        Vector cmd = new Vector();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp"); cmd.add(System.getProperty("java.class.path"));
        cmd.add(main.getName());
        for (String a : args) cmd.add(a);
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    static String text(Document d) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        xmlres.publish(d, bos);
        return bos.toString("UTF-8");
    }

    /**
     * Content-Length is the string length, which equals the byte count because XML is plain ASCII.
     * The reply is read until the server closes, and a connection reset just ends the read with
     * what arrived.
     */
    static String rawPost(String contentType) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(("POST /xml HTTP/1.1\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + XML.length() + "\r\n\r\n" + XML).getBytes("UTF-8"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { s.getInputStream().transferTo(out); } catch (SocketException reset) {}
            return out.toString("UTF-8");
        }
    }

    @BeforeClass public static void startServer() throws Exception {
        // Binding port 0 and closing again yields a port that was free a moment ago, for the child
        // JVM to bind.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        server = java(XmlAcceptor.class, "" + port);
        server.getOutputStream().close();
        // Polls every 100 ms and gives up after about a hundred failed connects, some ten seconds.
        for (int i = 0; ; i++) {
            try { new Socket("127.0.0.1", port).close(); return; }
            catch (IOException e) { if (i > 100) throw e; Thread.sleep(100); }
        }
    }

    @AfterClass public static void stopServer() { server.destroy(); }

    @Test public void echoesXmlAndRefusesOtherTypes() throws Exception {
        Document doc = xmlres.parseXML(new ByteArrayInputStream(XML.getBytes("UTF-8")));
        Document back = new XmlClient().call(new URL("http://127.0.0.1:" + port + "/xml"), doc);
        assertEquals(text(doc), text(back));
        String reply = rawPost("text/xml; charset=UTF-8");
        // A charset parameter after text/xml is still accepted, and the status line reads
        // HTTP/1.0.
        assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK"));
        assertTrue(reply, reply.contains("<b>t</b>"));
        // Another content type gets no reply at all.
        assertEquals("", rawPost("text/plain"));
    }

    @Test public void doubleClientCompletesItsCalls() throws Exception {
        Process p = java(DoubleClient.class, "http://127.0.0.1:" + port + "/xml");
        try (OutputStream in = p.getOutputStream()) { in.write(XML.getBytes("UTF-8")); }
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("Sending Request"));
        // "xcept" matches both Exception and exception in the child's output.
        assertFalse(out, out.contains("xcept"));
    }

    @Test(timeout = 10000) public void clientCallTimesOutOnSilentServer() throws Exception {
        Document doc = xmlres.parseXML(new ByteArrayInputStream(XML.getBytes("UTF-8")));
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The backlog lets the connect succeed but nothing ever answers, so the 500 ms timeout
            // ends the call; the JUnit timeout stops the test if it does not.
            new XmlClient().call(new URL("http://127.0.0.1:" + silent.getLocalPort() + "/xml"), doc, 500);
            fail();
        } catch (SocketTimeoutException e) {
        }
    }

    @Test public void badPortPrintsUsage() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try { XmlAcceptor.main(new String[] {"x"}); } finally { System.setOut(old); }
        assertTrue(out.toString(), out.toString().contains("usage: XmlAcceptor [<port>]"));
    }

    @Test public void poolReportsFinishedAndAbortedTasks() {
        final Vector finished = new Vector(), aborted = new Vector(), daemons = new Vector();
        ThreadPool tp = new ThreadPool(4);
        tp.addTaskListener(new TaskListener() {
            public void taskFinished(Runnable task) { finished.add(task); }
            public void taskAborted(Runnable task, Throwable t) { aborted.add(t.getMessage()); }
        });
        for (int i = 0; i < 10; i++) {
            tp.submitTask(new Runnable() {
                public void run() { daemons.add(Thread.currentThread().isDaemon()); }
            });
        }
        // The eleventh task throws; its message reaches taskAborted, and it is not counted among
        // the finished.
        tp.submitTask(new Runnable() { public void run() { throw new IllegalStateException("bad"); } });
        tp.waitForAllTasks();
        assertEquals(10, finished.size());
        assertEquals("[bad]", aborted.toString());
        // Every worker thread that ran a task was a daemon.
        assertFalse(daemons.contains(Boolean.FALSE));
    }
}
