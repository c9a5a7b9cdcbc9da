package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

/**
 * Stand-in for the BASE64Decoder of another vendor's JDK, which can't be had here.
 * Only the member the plug-in calls; the JDK's MIME base64 decoder does the work.
 */
public class BASE64Decoder
{
  public BASE64Decoder() {}

  public byte[] decodeBuffer(String s) throws IOException
  {
    try
    {
      return Base64.getMimeDecoder().decode(s);
    }
    catch(IllegalArgumentException e)
    {
      throw new IOException(e.getMessage());
    }
  }
}
