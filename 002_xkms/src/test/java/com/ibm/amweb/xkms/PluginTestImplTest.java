/*
 * Runs the test plug-in through AccessManagerHost and checks that init takes the log level and log
 * file from the properties, and rejects a bad level or a missing file. DebugLog keeps its level
 * and output across tests, so resetLog puts both back after each one.
 */
package com.ibm.amweb.xkms;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** XKMSValidateTestImpl through the host example. */
public class PluginTestImplTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @After public void resetLog()
  {
    DebugLog.setLogLevel(DebugLog.LOG_ERR);
    DebugLog.setLogOutput(new PrintWriter(System.err, true));
  }

  static File write(File f, String s) throws Exception
  {
    Files.write(f.toPath(), s.getBytes("UTF-8"));
    return f;
  }

  /** Runs the host example, or XKMSValidateVerisignImpl.main, and returns what it prints. */
  static String run(boolean host, String... args) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // System.out is swapped so the printed results can be returned; the finally block restores it
    // even when main throws.
    System.setOut(new PrintStream(out, true));
    try
    {
      if (host) amhost.AccessManagerHost.main(args);
      else XKMSValidateVerisignImpl.main(args);
    }
    finally { System.setOut(old); }
    return out.toString();
  }

  @Test public void acceptsEveryCertificateAndAppliesLogging() throws Exception
  {
    File log = new File(tmp.getRoot(), "p.log");
    File pp = write(tmp.newFile("p.properties"),
                    "xkmsvalidate.loglevel=3\nxkmsvalidate.logfile=" + log + "\n");
    File cert = write(tmp.newFile("c.txt"), "no certificate");
    // The file holds no certificate, yet the host still asks the plug-in and the answer printed is
    // true.
    String out = run(true, XKMSValidateTestImpl.class.getName(), pp.getPath(), cert.getPath());
    assertTrue(out, out.contains(cert + ": true"));
    assertTrue(out, out.contains("XKMSValidateTestImpl.shutdown() called."));
    // These lines go to the log file and level 3 that init set during the run, so info is written
    // and verbose is not.
    DebugLog.println(DebugLog.LOG_INFO, "info");
    DebugLog.println(DebugLog.LOG_VERBOSE, "verbose");
    String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    assertTrue(logged, logged.contains(": LOG_INFO : info"));
    assertFalse(logged, logged.contains("verbose"));
  }

  @Test public void initRejectsBadLevelAndMissingFile() throws Exception
  {
    File pp = write(tmp.newFile("p.properties"), "xkmsvalidate.loglevel=high\n");
    for (String f : new String[] { pp.getPath(), pp + ".none" })
    {
      // A non-numeric level and a file that does not exist both make init throw with status -1.
      try { new XKMSValidateTestImpl().init(f); fail(f); }
      catch (XKMSValidateException e) { assertEquals(-1, e.getStatus()); }
    }
  }

  @Test public void verisignMainEchoesArguments() throws Exception
  {
    String out = run(false, "a", "b");
    assertTrue(out, out.contains(".main( a, b ) called."));
  }
}
