package com.fentelor.digsig.encode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class Base64 implements EncodingDefinitions {


	/**
	 * Index 64 of this alphabet is the padding '=', so digit values 0..63 map to indexes 0..63.
	 */
	public static final String base64String =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
	"abcdefghijklmnopqrstuvwxyz" +
	"0123456789+/=";
	public static final char[] base64Digits =
	base64String.toCharArray();

	// The following table indicates the between-6-and-8 bit value
	//   of the character that is indicated by the byte used as
	//   an index in the array.
	// An entry of -1 indicates that the byte used as the index does
	//   not correspond to a member of the base64 alphabet.
	// An entry of 64 indicates the padding character "=".

	public static final byte[] base64Values=getBase64Values();

	public static byte[] getBase64Values(){
		// 125 slots cover every alphabet character, since 'z' (122) is the highest. Chars at or
		// beyond the table are kept out by decode's length check.
		byte[] values=new byte[125];
		Arrays.fill(values,(byte)-1);
		for(byte i=0;i<base64Digits.length;i+=1){
		    // A byte counter is enough for 65 entries. '=' gets 64, which decode treats as end of
		    // data.
		    values[base64Digits[i]]=i;
		}
		return values;
	}


	int MAX_LINE_LENGTH=72;


	// run the test cases

	static final byte[] TEST_DATA={1,2,3,0,0,0,-1,-1,-1,-1};

	private static ByteArrayOutputStream getBAOS(int initialLenght){
		return new ByteArrayOutputStream(initialLenght);
	}
	private static void releaseBAOS(ByteArrayOutputStream baos){
		try{
			baos.close();
		}catch(IOException ignoreMe){
		}
	}
	
	private static StringBuffer getStringBuffer(int initialLenght){
		
		return new StringBuffer(initialLenght);
	}
	private static void releaseStringBuffer(StringBuffer sb){
		// nothing yet
	}

	// return a byte array that corresponds to the string that was
	//   passed in. Characters outside the alphabet are skipped and
	//   decoding stops at the first padding character.

	public static byte[] decode(String e_original)
	{
			// Starting capacity only: 6 bits per char plus slack. For example, 8 chars give 6 + 3
			// = 9 bytes.
			ByteArrayOutputStream baos=
				getBAOS(e_original.length() * 6 / 8 + 3);
			int shiftBuffer=0;
			int nShift=0;
			int e_index=0;
			for(;e_index<e_original.length();e_index+=1){
			char e_char=e_original.charAt(e_index);
			// Characters outside the table are skipped rather than indexed.
			if(e_char<base64Values.length){
			byte decodedValue = base64Values[e_char];
			// if its character is in the alphabet...
			if(decodedValue >= 0){
				// check for the padding character
				if(decodedValue >= 64){
					// Padding ends decoding. Fewer than 8 pending bits are dropped.
					break;
				} else {
					// add the increment to the buffer
					shiftBuffer = ((shiftBuffer<<6) | decodedValue);
					nShift+=6;
					if(nShift >= 8){
						// Emits the oldest 8 pending bits.
						baos.write(
							(shiftBuffer>>(nShift-8))&
							255);
						nShift-=8;
					}
				}
			}
			}
			}
		byte[] tv=baos.toByteArray();
		releaseBAOS(baos);
		return tv;
	}
	public static String encode(byte[] vector)
	{
    // Defaults to 72 digits per line, with CRLF breaks.
    return encode(vector, 72, "\r\n");
	}

	// return a string version of a byte array to which
	// equals signs have been appended so that the string
	// length is divisible by four.

	public static String encode(
		byte[] vector, int lineLength, String nl)
	{
	if(nl==null) nl="";
		StringBuffer sb=new StringBuffer();
		int shiftBuffer=0;
		int nShift=0;
		int lineCount=0;
		for(int i=0;i<vector.length;i+=1){
		// The mask stops sign extension, so byte -1 adds 255, not 0xFFFFFFFF.
		shiftBuffer = ((shiftBuffer<<8) | (vector[i]&255));
		nShift+=8;
		// pick off restrictively six-at-a-time
		while(nShift >= 6){
			sb.append(base64Digits[(
				shiftBuffer>>(nShift-6))&63]);
			nShift-=6;
			lineCount+=1;
			// lineLength counts digits only. The break string is not counted.
			if(lineCount >= lineLength){
				lineCount=0;
				sb.append(nl);
			}
		}
		}
		// The 2 or 4 leftover bits are left-aligned and zero-filled. One input byte leaves 2 bits,
		// shifted up by 4.
		if(nShift > 0){
			sb.append(
			base64Digits[(shiftBuffer<<(6-nShift))&63]);
			lineCount+=1;
		}

		// adjust so that the number of digits is divisible by 4
		//   (counted over all digits, (4n+2)/3 for n bytes,
		//    as lineCount restarts at each line break)
		switch(((vector.length*4+2)/3)%4){
		case 1:
			sb.append("=");
		case 2:
			sb.append("=");
		case 3:
			sb.append("=");
		}
		return sb.toString();
	}

	private static byte[] slurpBinary(String fileName) throws IOException{
		File file=new File(fileName);
		byte buffer[]=new byte[(int)file.length()];
		FileInputStream fis=new FileInputStream(fileName);
		fis.read(buffer);
		return buffer;
	}

	public static void main(String[] a)
	{try{
		System.out.println(
			"running "+Base64.class+
			".main()");
			
		System.out.println("argc="+a.length);
		for(int i=0;i<a.length;i+=1){
			System.out.println("   ["+i+"] "+a[i]);
			byte[] testData=slurpBinary(a[i]);
			String e_testData=encode(testData);
			System.out.println(e_testData);
			// Each file named on the command line must survive an encode/decode round trip.
			if(Arrays.equals(decode(e_testData), testData))
				System.out.println("\nPASS!!");
			else
				System.out.println("\n### FAIL: testData != TEST_DATA!!");
			System.out.println("\n\n");
		}
		System.out.println("\n\nTEST_DATA");
		String e_testData=encode(TEST_DATA);
		System.out.println(e_testData);
		byte[] testData=decode(e_testData);
		System.out.println("\n\n");
		if(Arrays.equals(testData, TEST_DATA))
			System.out.println("PASS!!");
		else
			System.out.println("### FAIL: testData != TEST_DATA!!");
	}catch(Throwable problem){
		problem.printStackTrace(System.out);
	}
	}

}
