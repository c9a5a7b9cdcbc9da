package com.prinenex.xgate.http;

import java.io.FilterInputStream;
import java.io.InputStream;

/** Hands its input to a parser that closes what it reads: the close
 * is ignored, so the socket under the input stays open.
 */
public class NoCloseInputStream extends FilterInputStream{
	public NoCloseInputStream( InputStream in){ super(in);}

	public void close(){ }
}
