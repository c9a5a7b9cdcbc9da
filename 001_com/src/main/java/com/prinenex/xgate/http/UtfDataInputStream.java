package com.prinenex.xgate.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/** Supplies a readUtfLine as an InputStream.
 * <pre><code>
 *   InputStream theIn = socket.getInputStream();
 *   UtfDataInputStream utfIn = new UtfDataInputStream( theIn);
 *   ...
 *   {
 *      String theLine = utfIn.readUtfLine();
 *      ...
 *   }
 * </code></pre>
 */
  public class UtfDataInputStream extends DataInputStream{
    
    public UtfDataInputStream( InputStream in){ super(in);}
    
    /** Read utf characters from the socket. Returns -1 when
     * the EOF is reached.
     */
    public int readUtfChar() throws IOException{
         int ch1 = read();
         // Covers both EOF (-1) and single-byte ASCII, which are returned unchanged.
         if( ch1 < 0x80) return ch1;

         int type = ch1 & 0xF0;
      
         switch (type)
         {

         case 0x00:
         case 0x10:
         case 0x20:
         case 0x30:
         case 0x40:
         case 0x50:
         case 0x60:
         case 0x70: return ch1;
      
         case 0x80:
         case 0x90:
         case 0xA0:
         case 0xB0:
            throw new UTFDataFormatException("continuation byte encountered first.");
         
         case 0xC0:
         case 0xD0: // two-byte sequence (110xxxxx, 0x80);

            int ch2 = read();
            if( ch2 < 0) throw new UTFDataFormatException("EOF mid character.");
            // For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
            return ((ch1 & 0x1f) << 6) | (ch2 & 0x3f);

         case 0xE0: // three-byte sequence 1110xxxx, 0x800
            ch2 = read();
            if( ch2 < 0) throw new UTFDataFormatException("EOF mid character.");
            int ch3 = read();
            if( ch3 < 0) throw new UTFDataFormatException("EOF mid character.");
            // For example, E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC. Masking with 0x1F acts
            // like 0x0F here because bit 4 is clear in 0xE0-0xEF.
            return ((ch1 & 0x1f) << 12) | ((ch2 & 0x3f) << 6) | (ch3 & 0x3f);

         case 0xF0: // four-byte sequence -- not handled yet.
            // So characters above U+FFFF, which take four bytes, cannot be read.
            throw new UTFDataFormatException("More than three bytes not supoorted.");

         default:
            throw new UTFDataFormatException("Should not get here");

         } // end switch statement
    }
    
    /** Read a UTF line from the header.  Expects to see
     * a CR-LF at the end, which is discarded.
     * If the first character read in is an EOF, a null is returned.
     * If the first character read in is a newline, a blank string is returned.
     */
    public String readUtfLine() throws IOException{
        StringBuffer sb = new StringBuffer();
        sb.setLength(0);
        int ch = 0;
        matchBlank: while(true){
            ch = readUtfChar();
            // EOF after some text returns that text, while EOF on an empty line returns null.
            if( ch < 0 ){
                if(sb.length() > 0) break matchBlank; 
                return null;
            }
            switch( ch ){
            	// A CR is dropped wherever it appears, not only before LF, so LF alone also ends a
            	// line.
            	case '\r': continue matchBlank; 
            	case '\n' : break matchBlank;
            	default: sb.append((char)ch);
            }
        }
        return sb.toString();
    }
}
