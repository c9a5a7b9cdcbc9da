package com.fentelor.digsig.encode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The class <code>UtfDataOutputStream</code> extends DataOutputStream
 * with methods for writing standard UTF-8 encoded characters, as
 * opposed to JAVA's Modified UTF8 written by DataOutputStream.
 */
public class UtfDataOutputStream extends DataOutputStream {
	public UtfDataOutputStream(OutputStream out) {
		super(out);
	}

	/** Return number of bytes required to write the given character.
	* @return int number of bytes
	*/

  public static int UTFBytes(char c) {
    // Up to 0x7F takes one byte and up to 0x7FF two. Everything else, surrogates included, takes
    // three.
    if ((c) <= 0x7f) {
    	return 1;
    } else if ((c) <= 0x7ff) {
    	return 2;
    } else {
    	return 3;
	}
  }

	/** Return number of bytes required to write the given string.
	* @return int number of bytes
	*/


  public static int UTFBytes(String s){
  	int size = 0;
  	for(int i = 0;i < s.length(); i++ ) {
  		// For example, "aé€" is 1 + 2 + 3 = 6 bytes.
  		size=size+UTFBytes(s.charAt(i));
  	}
  	return size;
  }


	/** Write a single character to the stream in UTF-8 form.
	 * No length adjustment for string.
	 * @param c - the character to be written.
	 * @return the length of the written utf( 1, 2 or 3).
	 * @exception IOException if an I/O error occurs.
	 */

	public int writeUTFOnly(char c) throws IOException  {
    if ((c) <= 0x7f) {
      write(c);
      return 1;
    } else if ((c) <= 0x7ff) {
      // For c up to 0x7FF, c>>6 fits in 5 bits. write keeps only the low 8 bits.
      write(0xC0 | (c>>6));
      write(0x80 | ((c  ) & 0x3F));
      return 2;
    } else {
      // For example, '€' (0x20AC) is written as E2 82 AC.
      write(0xE0 | (c>>12));
      write(0x80 | ((c>>6) & 0x3F));
      write(0x80 | ((c   ) & 0x3F));
      return 3;
    }
  }


   /** Writes a string in UTF-8 form. No length adjustment for string.
	 * @param str - the data to be written
	 * @return the number of bytes written, which may differ from str.length
	 * @exception IOException if an I/O error occurs.
	 */


	public int writeUTFOnly(String str) throws IOException {
      	int len = 0;
      	for(int i = 0; i < str.length(); i++) {
        	// The sum of the per-char lengths equals UTFBytes(str).
        	int utfLen = writeUTFOnly(str.charAt(i));

       		len = len+utfLen;
       	}
      	return len;
    }

}
