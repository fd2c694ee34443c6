package com.syviria.graphlayout.interaction;

import com.syviria.graphlayout.Node;
import com.syviria.graphlayout.TGPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Listens on the nodes themselves: a press selects the node, a drag moves it, a double-click calls
 * its doDoubleClick.
 */
public class NodeMouseHandler extends MouseAdapter {

	private final TGPanel tgPanel;

	public NodeMouseHandler(TGPanel tgp, HVScroll hvs) {
		tgPanel = tgp;
	}

	public void mousePressed(MouseEvent e) {
		tgPanel.setSelect((Node) e.getSource());
		tgPanel.dragNode = (Node) e.getSource();
	}

	public void mouseDragged(MouseEvent e) {
		Node node = (Node) e.getSource();
		tgPanel.moveNodeTo(node, SwingUtilities.convertPoint(node, e.getPoint(), tgPanel));
	}

	public void mouseReleased(MouseEvent e) {
		tgPanel.dragNode = null;
		tgPanel.resetDamper();
	}

	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
			((Node) e.getSource()).doDoubleClick();
		}
	}
}
