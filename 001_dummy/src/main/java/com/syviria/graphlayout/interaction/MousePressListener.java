package com.syviria.graphlayout.interaction;

import com.syviria.graphlayout.TGPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * A left press on a node selects it and holds it for dragging until the release.
 */
public class MousePressListener extends MouseAdapter {

	private final TGPanel tgPanel;

	public MousePressListener(TGPanel tgp) {
		tgPanel = tgp;
		tgPanel.addMouseListener(this);
	}

	public void mousePressed(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e) && tgPanel.mouseOverN != null) {
			tgPanel.setSelect(tgPanel.mouseOverN);
			tgPanel.dragNode = tgPanel.mouseOverN;
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (tgPanel.dragNode != null) {
			tgPanel.dragNode = null;
			tgPanel.resetDamper();
		}
	}
}
