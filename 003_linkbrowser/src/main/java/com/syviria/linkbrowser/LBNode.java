/*
 * Makes an argument-graph node and colours it by proposition type; thesis, objection, elaboration
 * and group each get a colour, and any other type, justification included, gets the last one.
 */
package com.syviria.linkbrowser;

import com.syviria.graphlayout.Node;

import java.awt.Color;

/**
 * A proposition of the argument graph, coloured by its type.
 */
public class LBNode extends Node {

	private static final long serialVersionUID = -8022154930616834711L;

	public LBNode(String id, String text, String type) {
		super(id, text);
		setBackColor(type.equals("thesis") ? new Color(160, 32, 32)
				: type.equals("objection") ? new Color(224, 128, 0)
				: type.equals("elaboration") ? new Color(48, 96, 176)
				: type.equals("group") ? Color.gray : new Color(32, 128, 64));
	}
}
