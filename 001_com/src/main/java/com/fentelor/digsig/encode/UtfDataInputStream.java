package com.fentelor.digsig.encode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 * The class <code>UtfDataInputStream</code> extends DataInputStream
 * with methods for reading standard UTF-8 encoded characters, as
 * opposed to JAVA's Modified UTF8 handled by DataInputStream.
 */
public class UtfDataInputStream extends DataInputStream {
	public UtfDataInputStream(InputStream in) {
		super(in);
	}

	/** Read a single UTF-8 encoded character from the stream.
	 * Bug: does not handle UTF 4 bytes at all.
	 * @return the integer value of the next Unicode character, or -1 at end of stream.
	 * @exception IOException if an I/O error occurred.
	 */
    public int readUTFChar() throws IOException {
    	int bite = read();
    	// Covers both end of stream (-1) and single-byte ASCII.
    	if(bite < 128) return bite;
    	int bm1 = bite & 0xF0;
    	// The high nibble of the lead byte selects the sequence length.
    	switch(bm1) {
    		case 0x00:
    		case 0x10:
    		case 0x20:
    		case 0x30:
    		case 0x40:
			case 0x50:
			case 0x60:
			case 0x70:
				return bite;
		    case 0x80:
		    case 0x90:
		    case 0xa0:
		    case 0xb0:
		    	throw new UTFDataFormatException("continuation byte encountered first.");
			case 0xc0:
			case 0xd0:
				int b2;
				if((b2 = read()) < 0) throw new UTFDataFormatException("EOF mid character.");
				// Two-byte form: 5 bits from the lead byte and 6 from the continuation byte.
				return ((bite & 0x1f) << 6) | (b2 & 0x3f);
			case 0xe0:
				if((b2 = read()) < 0) throw new UTFDataFormatException("EOF mid character.");
				int b3;
				if((b3 = read()) < 0) throw new UTFDataFormatException("EOF mid character.");
				// E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
				return ((bite & 0x1f) << 12) | ((b2 & 0x3f) << 6) | (b3 & 0x3f);
			case 0xf0:
				throw new UTFDataFormatException("More than three bytes not supoorted.");
			default:
				throw new UTFDataFormatException("Should not get here");
		}

	}

	/** Blocks until a line of text is available, then returns it.
	 * @return String next line of text available.  Null when end of file reached.
	 * @exception IOException if an I/O error occurs.
	 */

	public String readUTFLine() throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
    	int cval;
		for(;;) {
			// End of stream also ends the line.
			if((cval = readUTFChar()) < 0) break;
			switch(cval) {
				// CR is dropped, so CRLF and bare LF both end a line.
				case '\r': continue;
				case '\n': return sb.toString();
				default: sb.append((char) cval);
			}

		}
		// Null only when end of stream comes before any char. An empty line ending in LF returns
		// "".
		if (sb.length() == 0) return null;
		return sb.toString();
	}


	/** Blocks until a UTF String of the given byte size is available, then returns it.
	 * @return String read from the stream, shorter if end of file is reached first.
	 * @exception IOException if an I/O error occurs.
	 */

	public String readUTFString(int UTFSize) throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
    	int cval;
		while(UTFSize > 0) {
			if((cval = readUTFChar()) < 0) break;
			sb.append((char) cval);
			// The byte budget is charged by each char's re-encoded length. This matches the input
			// only for 1 to 3 byte forms.
			UTFSize = UTFSize - UtfDataOutputStream.UTFBytes((char) cval);
		}
		// The last char crossed the byte limit.
		if (UTFSize<0) throw new UTFDataFormatException("Byte Limit does not match data.");
		if (sb.length() < 0) return null;
		return sb.toString();
	}


}
