package com.ibm.amweb.xkms;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Base for the XKMSValidate implementations. It reads only the logging keys; subclasses read their
 * own keys from the same file.
 */
class XKMSValidateDefault
{
  // Property values for this class
  public static final String PROP_LOG_LEVEL = "xkmsvalidate.loglevel";
  public static final String PROP_LOG_FILE  = "xkmsvalidate.logfile";

  public XKMSValidateDefault() {}

  /**
   * Loads properties from the given file in java.util.Properties
   * format and configures DebugLog from them.
   * Currently, the following properties are used:
   *   xkmsvalidate.loglevel
   *   xkmsvalidate.logfile
   * @param pp String containing the path of a Properties file in
   *           java.util.Properties format.
   */
  public void init(String pp) throws XKMSValidateException
  {
    // Create properties object and load it from disk
    try
    {
      FileInputStream fis = new FileInputStream(pp);
      Properties props = new Properties();
      props.load(fis);
      fis.close();

      // Configure DebugLog specific properties
      String value = null;
      value = props.getProperty(PROP_LOG_LEVEL);
      if (value != null)
      {
        Integer loglevelInt = null;
        // A non-numeric level throws NumberFormatException. That is caught below and reported as a
        // properties load failure.
        loglevelInt = new Integer(value);
        if (loglevelInt != null)
        {
          DebugLog.setLogLevel(loglevelInt.intValue());
        }
      }
      value = props.getProperty(PROP_LOG_FILE);
      if (value != null)
      {
        PrintWriter pw = null;
        // Opens the log file, replacing any earlier content. Autoflush pushes each println to
        // disk.
        pw = new PrintWriter(new FileOutputStream(value),true);
        if (pw != null)
        {
          DebugLog.setLogOutput(pw);
        }
      }
    }
    catch(Exception e)
    {
      String errmsg = "Unable to load java properties from file: "+pp
                      +" Reason: "+e.getMessage();
      DebugLog.println(DebugLog.LOG_ERR, errmsg);
      // Any failure, including a bad level or an unwritable log file, is rethrown with status -1.
      // A level read before the failure stays in effect.
      throw new XKMSValidateException(errmsg,-1);
    }

  }

}
