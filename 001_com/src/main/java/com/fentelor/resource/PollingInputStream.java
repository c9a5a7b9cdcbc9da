/*
 * Buffers bytes in a growable circular array that a subclass fills through the DataOutput methods
 * and that callers drain through the InputStream methods. When a read finds too few bytes it calls
 * the abstract fetchData, which adds bytes by calling this object's own write methods; a negative
 * return marks the stream complete. nextbyte is the read position and lastbyte the write position,
 * and equal positions mean empty, so a write never fills the last free byte. The starting buffer
 * comes from a static ReusableBuffers pool and is handed back on close, and fetchData runs while
 * the stream's lock is held.
 */
package com.fentelor.resource;

import com.prinenex.performance.ReusableBuffers;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 * A PollingInputStream is a buffer for reading and writing data.  On the output side,
 * multiple bytes can be written to the buffer.  This buffer can then be used to read
 * the bytes that were written.  The read and write pointers are managed internally.
 * The buffer itself expands as data is written to it.  When a read needs more data
 * than is buffered, fetchData() is called to produce it.
 * INTERNAL SYNCHRONIZATION
 * ----------------------------------------------------------------------------------------------
 * This should be threadsafe in that I can read and write as long
 * as the the needed amount of data is ready.  WIth multiple read and multiple
 * write threads, I can not guarantee that any data will be valid unless
 * it is the data which a given read or write thread wanted.
 */


public abstract class PollingInputStream extends InputStream implements DataOutput {
    public static final int INITIAL_CAPACITY = 2048;
    /**
     * Static, so every instance takes its starting buffer from and returns it to this same pool.
     */
    private static ReusableBuffers rbufs = new ReusableBuffers(INITIAL_CAPACITY);

    /**
     * Unread bytes run from nextbyte up to lastbyte; when lastbyte is less than nextbyte they wrap
     * past the array end and continue from index 0.
     */
    byte[] buffer;
    int nextbyte=0;
    int lastbyte=0;

    /**
     * Set once fetchData returns a negative value; from then on reads only drain what is already
     * buffered.
     */
    boolean streamcomplete=false;
    public PollingInputStream() {
	buffer=rbufs.getBuffer();
    }

    private void trace(boolean rd, long num) {
    }

    /**
     * Returns -1 instead of 0 when nothing is buffered and the stream is complete, which the read
     * loops treat as end. Wrapped example: length 2048, nextbyte 2000, lastbyte 100 gives 48 + 100
     * = 148.
     */
    public synchronized int available() {
	if ((lastbyte==nextbyte)&&(streamcomplete)) return -1;
	if (lastbyte >= nextbyte) return lastbyte-nextbyte; else
		return (buffer.length-nextbyte)+lastbyte;    
    }    

    public void close() throws IOException {
	rbufs.releaseBuffer(buffer);
	super.close();
    }

    public synchronized long skip(long l_skip) throws IOException {
	long skip =l_skip;
     // Each pass discards everything buffered, counts it as skipped and fetches more; the loop
     // ends when enough is buffered or fetchData reports the end.
     while ((available() < l_skip) && (!streamcomplete)) {
	    l_skip-=available();
	    nextbyte=0;lastbyte=0;
           if (fetchData()<0) streamcomplete=true;
      }
	if ((l_skip < 0)||(streamcomplete)) {
	    trace(true,skip-l_skip);
	    if (streamcomplete) return skip-l_skip; else return -1;
	}
	// The remaining count fits in what is buffered, so moving nextbyte forward modulo the length
	// skips it even across the wrap.
	nextbyte=(int)((nextbyte+l_skip)%buffer.length);
	trace(true,l_skip);
	return skip;
    }

    public synchronized void mark(int readlimit) {
    }
    public synchronized void reset() throws IOException {
    }

    public boolean markSupported() {
	return false;
    }
    public synchronized int read() throws IOException {
      // Keeps calling fetchData until at least one byte is buffered, since one call may add
      // nothing.
      while (available() <=0) { 
	    if (streamcomplete) return -1;
	    if (fetchData()<0) streamcomplete=true;
	}
	int value = (int)(buffer[nextbyte++]&0xff);
	if (nextbyte==buffer.length) nextbyte=0;
	// Once the reader catches up, both positions go back to 0 so later writes start at the array
	// front and stay unwrapped.
	if (nextbyte==lastbyte) nextbyte=lastbyte=0;
	trace(true,1);
	return value;
    }

    public synchronized int read(byte b[]) throws IOException {
	return read(b,0,b.length);
    }

    public synchronized int read(byte b[], int offset, int numbytes)
	    throws IOException {
	// Read until numbytes are present or end of stream has reached.
       while ((available() < numbytes) && (!streamcomplete))
           if (fetchData()<0) streamcomplete=true;

	// Can be fewer than numbytes only after the stream completed; then the shorter count is
	// returned, and -1 when nothing is left.
	int avail=available();
	if (avail <= 0) return -1;

	int number=numbytes;
	if (avail<numbytes) number=avail;
	// This is the room to the array end, not the unread count; unwrapped data is always shorter
	// than it, so only wrapped data takes the two-copy path. Example: length 2048, nextbyte 2040,
	// number 16 copies 8 bytes from the end, 8 from the front, and leaves nextbyte at 8.
	int origbytes=buffer.length-nextbyte;
	if (origbytes > number) {
	    System.arraycopy(buffer,nextbyte,b,offset,number);
	    nextbyte+=number;
	} else {
	    int newbytes=number-origbytes;
	    System.arraycopy(buffer,nextbyte,b,offset,origbytes);
	    System.arraycopy(buffer,0,b,offset+origbytes,newbytes);
	    nextbyte=newbytes;
	}
	if (nextbyte==lastbyte) nextbyte=lastbyte=0;
	trace(true,number);
	return number;
    }
    
    abstract int fetchData() throws IOException;

    /**
     * Returns false when more than last bytes are free, so the write pointer never reaches the
     * read pointer. Otherwise grows: with length 2048, nextbyte 0, lastbyte 2040 and last 8,
     * neither test passes and the buffer becomes max(4096, 2057) = 4096 bytes.
     */
    private synchronized boolean ensureCapacity(int last) {
	    // sufficient length (once wrapped, the room ends at nextbyte, not at the buffer's end)
	    if ((lastbyte>=nextbyte)&&(buffer.length-lastbyte>last)) return false;
	    // makes roll-easier
	    if ((buffer.length-available() > last)) return false;
    	    // The larger array is allocated directly rather than taken from rbufs; close hands
    	    // whichever array is current to releaseBuffer.
    	    byte[] newbuf=new byte[Math.max(buffer.length*2,buffer.length+last+1)];
	    // Either way the unread bytes are copied to the front in order, leaving the data unwrapped
	    // with nextbyte at 0.
	    if (lastbyte>=nextbyte) {
		int len=lastbyte-nextbyte;
		System.arraycopy(buffer,nextbyte,newbuf,0,len);
		lastbyte=len;nextbyte=0;
		buffer=newbuf;
		trace(false,0);
		return true;
	    } else {
		int origbytes=buffer.length-nextbyte;
		System.arraycopy(buffer,nextbyte,newbuf,0,origbytes);
                System.arraycopy(buffer,0,newbuf,origbytes,lastbyte);
		lastbyte+=origbytes;
		nextbyte=0;
		buffer=newbuf;
		trace(false,0);
		return true;
	    }
    }

    private synchronized void addBytes(byte b[], int offset, int numbytes) {
	ensureCapacity(numbytes);
	if (lastbyte>=nextbyte) {
	    if (buffer.length-lastbyte>numbytes) {
		// just one loop will do
		System.arraycopy(b,offset,buffer,lastbyte,numbytes);
		lastbyte+=numbytes;
	    } else {
		// wrap around to the start of the buffer
		int origbytes=buffer.length-lastbyte;
		// The front part fits because ensureCapacity left more than numbytes free in total, which
		// puts nextbyte beyond newbytes.
		int newbytes=numbytes-origbytes;
		System.arraycopy(b,offset,buffer,lastbyte,origbytes);
		lastbyte=newbytes;
		System.arraycopy(b,offset+origbytes,buffer,0,newbytes);
	    }
	} else {
	    // just one loop will do
	    System.arraycopy(b,offset,buffer,lastbyte,numbytes);
	    lastbyte+=numbytes;
        }
	// A write that ends exactly at the array end wraps the write position to 0.
	if (lastbyte==buffer.length) lastbyte=0;
	trace(false,numbytes);
    }

    public synchronized void write(int b) throws IOException {
	ensureCapacity(1);
	buffer[lastbyte++]=(byte)(b&0xff);
	if (lastbyte==buffer.length) lastbyte=0;
	trace(false,1);
    }

    public synchronized void write(byte b[]) throws IOException {
	addBytes(b,0,b.length);
    }
    public synchronized void write(byte b[], int offset, int length) throws IOException {
	addBytes(b,offset,length);
    }
    public synchronized void writeBoolean(boolean b) throws IOException {
	write((b)?1:0);
    }
    public synchronized void writeByte(int v) throws IOException {
	write(v);
    }

    /**
     * Scratch array for writeInt and writeLong; the methods are synchronized, so it is never
     * shared between two calls at once.
     */
    private byte[] numbytes=new byte[8];
    public synchronized void writeShort(int v) throws IOException {
	write((v>>>8)&0xff);
	write((v>>>0)&0xff);
    }
    public synchronized void writeChar(int c) throws IOException {
	writeShort(c);
    }
    public synchronized void writeInt(int v) throws IOException {
	numbytes[0]=(byte)((v >>> 24) & 0xFF);
	numbytes[1]=(byte)((v >>> 16) & 0xFF);
	numbytes[2]=(byte)((v >>>  8) & 0xFF);
	numbytes[3]=(byte)((v >>>  0) & 0xFF);
	write(numbytes,0,4);
    }
    public synchronized void writeLong(long v) throws IOException {
        numbytes[0] = (byte)((v >>> 56) & 0xFF);
        numbytes[1] = (byte)((v >>> 48) & 0xFF);
        numbytes[2] = (byte)((v >>> 40) & 0xFF);
        numbytes[3] = (byte)((v >>> 32) & 0xFF);
        numbytes[4]= (byte)((v >>> 24) & 0xFF);
        numbytes[5]= (byte)((v >>> 16) & 0xFF);
        numbytes[6]= (byte)((v >>>  8) & 0xFF);
        numbytes[7]= (byte)((v >>>  0) & 0xFF);
	write(numbytes,0,8);
    }
    public synchronized void writeFloat(float v) throws IOException {
	writeInt(Float.floatToIntBits(v));
    }
    public synchronized void writeDouble(double v) throws IOException {
	writeLong(Double.doubleToLongBits(v));
    }
    /**
     * String.getBytes encodes with the platform default charset, so the byte count follows that
     * charset, not the character count.
     */
    public synchronized void writeBytes(String s) throws IOException {
	write(s.getBytes());	
    }
    public synchronized void writeChars(String s) throws IOException {
	int len=s.length();
	// Only a lower bound; each writeChar still checks capacity for its two bytes.
	ensureCapacity(2+len);
	int i;
	for (i=0; i < len; i++)
	    writeChar(s.charAt(i));
    }

    /**
     * Writes the DataOutput modified UTF-8 form: a two-byte big-endian length, then one to three
     * bytes per char. Example: "aé" is 3 bytes, length 00 03, then 61, C3 A9.
     */
    public synchronized void writeUTF(String str) throws IOException {
	// reserve room up front to avoid a capacity check per character
        int strlen = str.length();
        int utflen = 0;
	ensureCapacity(strlen+2);
        int c;

        for (int i = 0; i < strlen; i++) {
            c = str.charAt(i);
            // The NUL char falls outside this range and goes to the two-byte branch, so encoded
            // data contains no zero byte.
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }

        // The length prefix is two bytes, so longer encodings are refused before anything is
        // written.
        if (utflen > 65535)
            throw new UTFDataFormatException();

        writeShort(utflen);
        for (int i = 0; i < strlen; i++) {
            c = str.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                write(c);
            } else if (c > 0x07FF) {
                write((int) (0xE0 | ((c >> 12) & 0x0F)));
                write((int) (0x80 | ((c >>  6) & 0x3F)));
                write((int) (0x80 | ((c >>  0) & 0x3F)));
            } else {
                write((int) (0xC0 | ((c >>  6) & 0x1F)));
                write((int) (0x80 | ((c >>  0) & 0x3F)));
            }
        }
    }

    /**
     * Stress test: fetchData adds chunks of addsz bytes, or random sizes below 200 when addsz is
     * negative, while readsz-byte reads check the sequence.
     */
    public static void main(String args[]) {
	if (args.length < 2) {
	    System.out.println("Usage: com.prinenex.resource.PollingInputStream addsz readsz");
	    System.exit(1);
	}
	    
	int addsz=Integer.parseInt(args[0]);
	int readsz=Integer.parseInt(args[1]);
	boolean randomFlag=false;
	if (addsz<0) {
	    addsz=200;randomFlag=true;
	}
	final boolean randomFlag2=randomFlag;
	final int addSizeCopy=addsz;
	byte[] buf= new byte[readsz];
	PollingInputStream pis=new PollingInputStream() {
	    byte pos=0;
	    int addsz=addSizeCopy;
	    byte[] somedata=new byte[addSizeCopy];

        int fetchData() throws IOException {
		int i;
		if (randomFlag2) {
		    if (Math.random()>.75)
		       addsz=1;
		    else
		       addsz=(int)(Math.random()*200);
		}
		if (addsz==1) {
		    // pos is a byte, so after 127 it goes negative and is reset to 0; the expected
		    // sequence cycles through 0 to 127.
		    if (pos<0) pos=0;
		    try { write(pos++); }catch(IOException e) {};
		} else {
		    for (i=0; i <addsz; i++) {
		    	if (pos<0) pos=0;
		        somedata[i]=pos++;
		    }
		    try { write(somedata,0,addsz); } catch(IOException e) {}
		}
	    	// Never returns a negative value, so the stream never completes and every readFully is
	    	// filled.
	    	return 1;
	    }
	};

	DataInput dis=new DataInputStream(pis);
	byte pos=0;
	for (int i=0; i < 100000; i++) {
	    try {
		dis.readFully(buf);
	    } catch (IOException e) {
	    }
	    for (int j=0; j < buf.length; j++) {
		// Mirrors the writer's reset so both sides count 0 to 127 in step.
		if (pos<0) pos=0;
		if (buf[j]!=pos) {
		System.out.println("************ PROBLEM AT CYCLE "+i+" ON READLENGTH "+
				readsz+" "+buf[j]+"!="+pos);
		}
		pos++;
	    }
		
	}

    }

}
