package com.fentelor.digsig.encode;

/**
 * This utility class implements methods common to all EncodingDefinitions.
 */
public class EncodingHelper implements EncodingDefinitions {

	public static final String	BASE64_NAMESPACE_URI =
		"http://www.w3.org/2000/09/xmldsig#base64";
	public static final String	BINHEX_NAMESPACE_URI =
		"http://www.w3.org/2000/09/xmldsig#binhex";

	/**
	 * From one of this class' EncodingID's, return a namespace URI
	 * @param encodingID EncodingID
	 * @return String namespace URI for the encoding id
	 */
	public static final String getEncoderNamespaceURI(int encodingID) {
		// Id 2 selects binhex. Any other id falls back to Base64.
		switch(encodingID) {
			case 2:
				return BINHEX_NAMESPACE_URI;
			case 1:
			default:
				return BASE64_NAMESPACE_URI;
		}
	}

	/**
	 * From one of this class' EncodingID's, return the encoder name
	 * @param encodingID EncodingID
	 * @return String encoder name for the encoding id
	 */
	public static final String getEncoderName(int encodingID) {
		switch(encodingID) {
			case 2:
				return "binhex";
			case 1:
			default:
				return "Base64";
		}
	}

	/**
	 * Only the exact, case-sensitive "binhex" yields 2. Every other name yields 1, and a null name
	 * throws.
	 */
	public static final int getEncodingId(String name) {
		if (name.equals("binhex")) {
			return 2;
		}
		return 1;
	}

	/**
	 * Decodes a string and return a byte array
	 * @param encoded String to be decoded
	 * @param encodingId Encoding number
	 * @return byte[] Result of decoding encoded string
	 * according to encodingId
	 */
	public static final byte[] decode(String encoded, int encodingId) {

		switch(encodingId) {
			case 2:
				return hexbin(encoded);
			case 1:
			default:
				// Strip out whitespace in encoded string
				encoded = removeWhiteSpace(encoded);
				return Base64.decode(encoded);
		}
	}

	private static String removeWhiteSpace(String base64) {
		final char SPACE	= (char) 0x20;
		final char NEWLINE	= (char) 0x0a;
		final char RETURN	= (char) 0x0d;
		final char TAB		= (char) 0x09;

		int nch = base64.length();
		StringBuffer sb = new StringBuffer(nch);
		for (int ch=0; ch<nch; ch++) {
			char c = base64.charAt(ch);
			if (c==SPACE || c==NEWLINE || c==RETURN || c==TAB) {
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Encode a byte array into a string using one of this class'
	 * EncodingIds
	 * @return String
	 */
	public static final String encode(byte[] binary, int encodingId) {
		switch(encodingId) {
			case 2:
				return binhex(binary);
			case 1:
			default:
				String encoded = Base64.encode(binary);

				// Strip whitespace if any
                return removeWhiteSpace(encoded);				
		}
	}

	public static final String binhex(byte binBytes[]) {
		char hexBytes[] = new char[2*binBytes.length];
		byte curr, digit;
		for(int i=0;i<binBytes.length;i++) {
			// The low nibble is written first, so 0x1F becomes "F1", not "1F". hexbin depends on
			// this order.
			curr = (byte)(binBytes[i] & 0xf);
			digit = (byte)((binBytes[i]>>4) & 0xf);
			// 48 is '0' and 65 is 'A', so the output uses uppercase digits only.
			hexBytes[i*2] =
				(curr < 10) ? (char)(curr+48) : (char)(curr-10+65);
			hexBytes[i*2+1] =
				(digit < 10) ? (char)(digit+48) : (char)(digit-10+65);
		}
		return new String(hexBytes);
	}

	public static final byte[] hexbin(String hex) {
		// Expects even length and uppercase digits. With odd length, charAt(i+1) throws on the
		// last char.
		byte binBytes[] = new byte[hex.length() / 2];
		char remChar, quotChar;
		byte rem, quot;

		for (int i=0;i<hex.length();i=i+2) {
			remChar = hex.charAt(i);
			quotChar = hex.charAt(i+1);
			rem = (remChar>=65) ?
				(byte)(remChar-65+10) : (byte)(remChar-48);
			quot = (quotChar >=65) ?
				(byte)(quotChar-65+10) : (byte)(quotChar-48);
			// The first char is the low nibble: "F1" gives 0x1F.
			binBytes[i/2] = (byte)(rem | quot<<4);
		}
		return binBytes;
	}

	/**
	 * Both arrays must be non-null.
	 */
	public static final boolean equalBlobs(byte b1[], byte b2[]) {
		if (b1.length != b2.length) {
			return false;
		}
		for (int i = 0 ; i < b1.length ; i++) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}
		return true;
	}


}
