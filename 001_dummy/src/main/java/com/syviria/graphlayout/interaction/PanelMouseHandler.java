/*
 * Pans the map when the background is dragged with the left button. A press records its point only
 * when no node lies under it, each drag passes the step from the last point to HVScroll.pan and
 * moves the last point on, and a release clears it. A null last point means no pan is under way,
 * and any drag made while MouseDraw.drawing is set is ignored.
 */
package com.syviria.graphlayout.interaction;

import com.syviria.graphlayout.TGPanel;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Dragging the background pans the map (not while a path is being drawn).
 */
public class PanelMouseHandler extends MouseAdapter {

	private final TGPanel tgPanel;

	private final HVScroll hvScroll;

	private Point last;

	public PanelMouseHandler(TGPanel tgp, HVScroll hvs, JToolBar toolbar) {
		tgPanel = tgp;
		hvScroll = hvs;
	}

	public void mousePressed(MouseEvent e) {
		// Any other press, such as a right press or one on a node, leaves last null, so the drags
		// that follow it pan nothing.
		last = SwingUtilities.isLeftMouseButton(e) && tgPanel.findNodeAt(e.getPoint()) == null ? e.getPoint() : null;
	}

	public void mouseDragged(MouseEvent e) {
		if (last != null && !MouseDraw.drawing) {
			hvScroll.pan(last, e.getPoint());
			// Moving last forward means each pan call gets only the movement since the previous
			// drag event, not the movement since the press.
			last = e.getPoint();
		}
	}

	public void mouseReleased(MouseEvent e) {
		last = null;
	}
}
