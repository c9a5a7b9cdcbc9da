/*
 * Stub validator that prints each call to standard output and accepts every certificate by
 * returning true. Its init still runs the shared properties loading, so the log level and log file
 * settings take effect.
 */
package com.ibm.amweb.xkms;

public class XKMSValidateTestImpl extends XKMSValidateDefault implements XKMSValidate
{
  public XKMSValidateTestImpl() {}

  public void init(String pp) throws XKMSValidateException
  {
    System.out.println("XKMSValidateTestImpl.init( "+pp+" ) called.");
    super.init(pp);
    return;
  }

  public boolean validate(String base64cert,String dn,String clientipaddr)
                          throws XKMSValidateException
  {
    System.out.println("XKMSValidateTestImpl.validate( "+dn+" ) called.");
    return true;
  }

  public void shutdown() throws XKMSValidateException
  {
    System.out.println("XKMSValidateTestImpl.shutdown() called.");
    return;
  }

}
