package com.prinenex.performance;

import java.util.Stack;

/**
 * A pool of byte buffers of one size. getBuffer() hands out a pooled buffer, or a new one when
 * the pool is empty; releaseBuffer() takes it back for the next caller. Buffers of another size
 * (such as one a stream has grown) are not pooled.
 */
public class ReusableBuffers {
	private int size;
	private Stack pool = new Stack();

	public ReusableBuffers(int size) {
		this.size = size;
	}

	public synchronized byte[] getBuffer() {
		if (pool.isEmpty())
			return new byte[size];
		return (byte[]) pool.pop();
	}

	public synchronized void releaseBuffer(byte[] buf) {
		if (buf != null && buf.length == size)
			pool.push(buf);
	}
}
