package com.syviria.graphlayout;

/**
 * Thrown when the graph refuses a change, such as a second node with an id already taken.
 */
public class TGException extends Exception {

	private static final long serialVersionUID = 2203174419571244937L;

	public TGException(String message) {
		super(message);
	}
}
