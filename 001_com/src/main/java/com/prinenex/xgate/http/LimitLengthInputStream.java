package com.prinenex.xgate.http;

import java.io.IOException;
import java.io.InputStream;

/** InputStream subclass that filters the entity body after
 * the headers have been read and the Content-Length is known.
 * Used to say:
 * <pre><code> LimitLengthInputStream is = new LimitLengthInputStream( 
 *                                raw_is, content_length);
 *       
 *    // now that the request is in, read it in.
 *    // full reading of content is required 
 *    // here to allow pending socket data to be read.
 *    dataIn = new UtfDataInputStream( is );
 *   </code></pre>
 *  
 */
  public class LimitLengthInputStream extends InputStream{

    	public LimitLengthInputStream( InputStream is, long contentLength){
        	this.is = is;
        	remainingLength = contentLength;
    	}
    	
    	InputStream is;
    	long remainingLength = Long.MAX_VALUE;
    	
    	public int available() throws IOException{
        	// The cast is safe because it happens only when remainingLength is below j, which is
        	// an int.
        	int j = is.available();
        	return  ( j <= remainingLength )
            	       	? j : (int)remainingLength;   
    	}
    	
    	public void close() throws IOException{
        	is.close();
    	}
    	
    	/**
    	 * Mark is ignored and reset always throws, matching markSupported returning false.
    	 */
    	public void mark( int readLimit){ ;}
    	
    	public boolean markSupported(){ return false;}
    	/** Read a byte from the limited length.
    	 * The number of bytes remaining is read in only if they
    	 * have not all been read.
    	 */
    	public int read() throws IOException{
        	// Once the limit is used up, EOF is reported without touching the underlying stream,
        	// so any following bytes stay unread there.
        	if( remainingLength <= 0 ) return -1;
        	remainingLength--;
        	return is.read();
    	}
    	private long min( long a, long b){ return (a <= b) ? a : b;}
    	/** Read an array of bytes from the limited length.
    	 * At most the number of bytes remaining in the entity body are read in.
    	 */
    	public int read( byte[] buffer) throws IOException{
        	return read( buffer, 0, buffer.length);      	
    	}
    	
    	public int read( byte[] buffer, int offset, int length) throws IOException{
        	if( remainingLength <= 0 ) return -1;
        	// Never asks for more than remains; with 10 bytes left and a 4096-byte buffer it
        	// requests 10. The cast fits because the result is at most length.
        	int j = is.read( buffer, offset, (int)min(length, remainingLength));
        	remainingLength -= j;
        	return j;
    	}
    	
    	public void reset() throws IOException{ throw new IOException("mark/reset not supported!");}
    	
    	public long skip(long howMany) throws IOException{
        	if( remainingLength <= 0 ) return 0L;
        	// Skips at most what remains and subtracts the count actually skipped.
        	long k = min( remainingLength, howMany);
        	long j = is.skip( k);
        	remainingLength -= j;
        	return j;
    	}
    }
