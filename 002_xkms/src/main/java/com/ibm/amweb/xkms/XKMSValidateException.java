/*
 * Carries an error message plus an integer status code; every thrower in this document passes -1.
 */
package com.ibm.amweb.xkms;

public class XKMSValidateException extends Exception
{
  private int m_status;

  public XKMSValidateException(String s, int status)
  {
    super(s);
    m_status = status;
  }

  public String toString()
  {
    return super.toString();
  }

  public int getStatus()
  {
    return m_status;
  }


}
