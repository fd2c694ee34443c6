package com.syviria.linkbrowser;

import com.syviria.graphlayout.Edge;

/**
 * The link from a proposition to one that it holds.
 */
public class LBEdge extends Edge {

	public LBEdge(LBNode from, LBNode to) {
		super(from, to, DEFAULT_LENGTH);
	}
}
