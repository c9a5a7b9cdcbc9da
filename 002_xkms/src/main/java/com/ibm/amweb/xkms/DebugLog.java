package com.ibm.amweb.xkms;

import java.io.PrintWriter;
import java.util.Date;

/**
 * Static logger shared by every class in the package. Level, writer and the level filter are
 * global to the JVM.
 */
public class DebugLog
{
  // The following static constants represent the debug loglevels.
  //  Note that a log will be produced if the severity of the log
  //  (ie the levels below) is LESS THAN OR EQUAL TO the current
  //  loglevel set through setLogLevel().
  public static final int LOG_ALWAYS  = 0;
  public static final int LOG_ERR     = 1;
  public static final int LOG_WARN    = 2;
  public static final int LOG_INFO    = 3;
  public static final int LOG_VERBOSE = 4;

  /**
   * Indexed by level, so this order must match the constants above. Only levels 0 to 4 can be
   * formatted by buildErr.
   */
  private static final String[] m_loglevel_tags = {
                                                   "LOG_ALWAYS",
                                                   "LOG_ERR",
                                                   "LOG_WARN",
                                                   "LOG_INFO",
                                                   "LOG_VERBOSE"
                                                  };
  private static final String m_err_prefix = ": ";
  private static PrintWriter  m_pw   = new PrintWriter(System.err,true);
  /**
   * Until setLogLevel raises it, only LOG_ALWAYS and LOG_ERR messages are written.
   */
  private static int m_loglevel      = LOG_ERR; // default loglevel

 /**
  * Called to set logging status.
  */
  public static void setLogLevel( int i )
  {
    m_loglevel = i;
  }

 /**
  * Called to set PrintWriter output destination for console logging.
  */
  public static void setLogOutput( PrintWriter o )
  {
    m_pw = o;
  }

 /**
  * Returns PrintWriter object (could be null).
  */
  public static PrintWriter getLogOutput()
  {
    return m_pw;
  }

  public static void println( int errlevel )
  {
    if (errlevel > m_loglevel) return; // no logging to do
    // Locking on the writer keeps each line whole when threads share it. A writer swapped in by
    // setLogOutput takes its own lock.
    synchronized(m_pw) { m_pw.println(); }
    return;
  }

  public static void println( int errlevel, String msg )
  {
    if (errlevel > m_loglevel) return; // no logging to do

    synchronized(m_pw)
    {
      m_pw.println(buildErr(errlevel,msg));
    }
    return;
  }

  public static void print( int errlevel, String msg )
  {
    if (errlevel > m_loglevel) return; // no logging to do
    synchronized(m_pw)
    {
      m_pw.print(buildErr(errlevel,msg));
    }
    return;
  }

  private static String buildErr(int loglevel, String msg)
  {
    // Output looks like "<Date.toString()>  : LOG_WARN : msg", with two spaces before the first
    // colon because " " and ": " are both appended.
    return (new StringBuffer()).append(dateTime()) // datetime
                               .append(" ").append(m_err_prefix) // datetime prefix
                               .append(m_loglevel_tags[loglevel]) // loglevel tag
                               .append(" : ").append(msg) // message
                               .toString();
  }

  private static String dateTime()
  {
    return (new Date()).toString();
  }

}
