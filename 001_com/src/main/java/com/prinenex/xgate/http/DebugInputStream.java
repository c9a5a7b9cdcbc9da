package com.prinenex.xgate.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/** Passes the bytes of its input through and copies each one that
 * is read to a print stream, System.out unless another is given.
 */
public class DebugInputStream extends FilterInputStream{
	private PrintStream copy;

	public DebugInputStream( InputStream in){ this(in, System.out);}

	public DebugInputStream( InputStream in, PrintStream copy){
		super(in);
		this.copy = copy;
	}

	public int read() throws IOException{
		int c = in.read();
		if( c >= 0) copy.write(c);
		return c;
	}

	public int read( byte[] b, int off, int len) throws IOException{
		int n = in.read(b, off, len);
		if( n > 0){ copy.write(b, off, n); copy.flush();}
		return n;
	}
}
