package com.prinenex.dom;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;

public abstract class CharacterDataImpl extends BaseNode implements
		CharacterData {

	public static final String CHARACTER_DATA_NAME = "CHARDATA";

	public CharacterDataImpl(short t, String n) {
		super(t, n);
	}

	public CharacterDataImpl(short t, String n, String v) {
		super(t, n, v);
	}

	public String getData() throws DOMException {
		return value;
	}

	public void setData(String data) throws DOMException {
		value = data;
	}

	/**
	 * An offset equal to the length appends arg at the end.
	 */
	public void insertData(int offset, String arg) throws DOMException {
		if (offset > value.length())
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "");
		StringBuffer buf = new StringBuffer();
		buf.append(value.substring(0, offset));
		buf.append(arg);
		buf.append(value.substring(offset));
		value = buf.toString();
	}

	public int getLength() {
		return value.length();
	}

	public String substringData(int offset, int count) throws DOMException {
		// A count running past the end stops at the end: for "hello", offset 3 with count 5 gives
		// "lo".
		if (offset > value.length())
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "");
		if (count > value.length() - offset)
			count = value.length() - offset;

		return value.substring(offset, offset + count);
	}

	public void appendData(String arg) throws DOMException {
		StringBuffer buf = new StringBuffer();
		buf.append(value);
		buf.append(arg);
		value = buf.toString();
	}

	public void deleteData(int offset, int count) throws DOMException {
		// For "hello", deleteData(1, 3) leaves "ho"; a count past the end deletes through the end.
		if (offset > value.length())
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "");
		if (count > value.length() - offset)
			count = value.length() - offset;

		StringBuffer buf = new StringBuffer();
		buf.append(value.substring(0, offset));
		buf.append(value.substring(offset + count));
		value = buf.toString();
	}

	public void replaceData(int offset, int count, String arg)
			throws DOMException {
		// For "hello", replaceData(1, 3, "EY") gives "hEYo"; a count past the end replaces through
		// the end.
		if (offset > value.length())
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "");
		if (count > value.length() - offset)
			count = value.length() - offset;

		StringBuffer buf = new StringBuffer();
		buf.append(value.substring(0, offset));
		buf.append(arg);
		buf.append(value.substring(offset + count));
		value = buf.toString();
	}

}
