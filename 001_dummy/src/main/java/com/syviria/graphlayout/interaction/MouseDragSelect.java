package com.syviria.graphlayout.interaction;

import com.syviria.graphlayout.TGPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Dragging the node held by a press moves it with the mouse.
 */
public class MouseDragSelect extends MouseAdapter {

	private final TGPanel tgPanel;

	public MouseDragSelect(TGPanel tgp) {
		tgPanel = tgp;
		tgPanel.addMouseMotionListener(this);
	}

	public void mouseDragged(MouseEvent e) {
		if (tgPanel.dragNode != null) {
			tgPanel.moveNodeTo(tgPanel.dragNode, e.getPoint());
		}
	}
}
