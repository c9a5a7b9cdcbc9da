/*
 * A comment node with a fixed node name, its text kept as the value; cloneNode copies only that
 * text.
 */
package com.prinenex.dom;

import org.w3c.dom.Comment;
import org.w3c.dom.Node;

public class CommentImpl extends CharacterDataImpl implements Comment {
	public static final String COMMENT_NAME = "CMTND";

	public CommentImpl(String v) {
		super(Node.COMMENT_NODE, COMMENT_NAME, v);
	}

	public Node cloneNode(boolean deep) {
		return new CommentImpl(value);
	}

	public BaseNode cloneNode(Node child, boolean deep) {
		throw new NotYetImplementedException();
	}
}
