package com.syviria.graphlayout;

import java.awt.Color;

/**
 * A link between two nodes; its length is the distance the layout pulls its ends toward.
 */
public class Edge {

	public static int DEFAULT_LENGTH = 40;

	private static Color defaultForeground = new Color(0, 96, 144);

	private final Node from, to;

	private final int length;

	public Edge(Node from, Node to, int length) {
		this.from = from;
		this.to = to;
		this.length = length;
	}

	public static void setDefaultForeground(Color color) {
		defaultForeground = color;
	}

	public static Color getDefaultForeground() {
		return defaultForeground;
	}

	public Node getFrom() {
		return from;
	}

	public Node getTo() {
		return to;
	}

	public int getLength() {
		return length;
	}

	/** The distance in model units the layout pulls the ends toward: it grows with the length. */
	double getTargetDistance() {
		return 30 + 15 * Math.log1p(Math.max(0, length));
	}
}
