package com.syviria.graphlayout.interaction;

import javax.swing.JScrollBar;

/**
 * A scroll bar of the panel's offset.
 */
public class DScrollbar extends JScrollBar {

	private static final long serialVersionUID = -1387512937530474402L;

	public DScrollbar(int orientation) {
		super(orientation, 0, 10, -1000, 1010);
	}
}
