package com.ibm.amweb.xkms;

/*
 * A utility class that takes byte[] input and produces a string
 *  representation made up of the bytes as ascii Hex values
 *  followed by the bytes as chars where it is possible to do so.
 */
public class HexTrace
{
  byte[] m_data;
  private static final String NEWLINE = "\r\n"; // carriage return + line feed

  public HexTrace( byte[] data )
  {
    m_data = data;
    return;
  }

  /**
   * Each line holds up to 16 bytes as two-digit hex, each followed by a space, then "- " and the
   * same bytes as characters. Bytes outside 32 to 126 are shown as '.'. The index i is 1-based, so
   * i%16==1 starts a line and i%16==0 ends one. Empty input returns "".
   */
  public String toString()
  {
    int bytesperline = 16; // suggested # of bytes per trace line
    int linestartidx = 0;  // first byte position in a trace line
    int hexlen = m_data.length;
    String s = "";
    for (int i = 1; i <= hexlen; i++)
    {
      if ( i%bytesperline == 1 ) // start of new line
        linestartidx = i;
      String h = byteToHexAscii(m_data[i-1])+" "; // add whitespace here
      s = s + h;
      // handle last line spacing
      if ( (i == hexlen) && ( (i%bytesperline) != 0 ) )
      {
         // Pads a short last line by three spaces per missing byte so the character column lines
         // up. For example, 20 bytes leave 4 on the last line, which is padded with 12 spaces.
         for(int j = 0; j < (bytesperline-(i%bytesperline)); j++)
         {
           s = s + "   ";
         }
      }
      if ( (i%bytesperline == 0) || i == hexlen )
      {
        s = s + "- "; // line separator
        for(int k = linestartidx; k <= minimum(linestartidx+(bytesperline-1),hexlen); k++)
        {
          if (isprint(m_data[k-1]))
            s = s + byteToCharAscii(m_data[k-1]);
          else
            s = s + "."; // represent non printable
        }
        s = s + NEWLINE;
      }
    }
    return s;
  }

 /**
  * Returns String representing hexadecimal ascii value
  *  of byte passed in as an argument.
  **/
 private static String byteToHexAscii(byte b)
 {
   // Without makeUnsigned, a negative byte such as -1 would print as "ffffffff" instead of "ff".
   String s = Integer.toHexString(makeUnsigned(b));
   if (s.length() < 2)
     s = "0"+s;
   return s;
 }

 /**
  * Returns the character with the ascii value
  *  of byte passed in as an argument.
  **/
 private static char byteToCharAscii(byte b)
 {
   return (char)b;
 }

 private boolean isprint(byte b)
 {
   char c = (char)b;
   if ( (c >= (char)32) && (c <= (char)126) )
     return true;
   else
     return false;
 }

 private int minimum(int a, int b)
 {
   if (b < a)
     return b;
   else
     return a;
 }

 private static int makeUnsigned(byte b)
 {
   int i = 0;
   if (b >= 0)
     i = b;
   else
     i = 256 + b;
   return i;
 }

}
