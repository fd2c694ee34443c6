package com.syviria.graphlayout.interaction;

import com.syviria.graphlayout.Node;
import com.syviria.graphlayout.TGPanel;

import dummy.name.utils.ReducedMemVTM;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * While the edges are hidden, dragging on the background draws a path; on release the bird-view
 * community nodes inside it are selected and, once the user confirms, marked for expanding.
 */
public class MouseDraw extends MouseAdapter {

	/** The path being drawn or last drawn, null when there is none. */
	public static GeneralPath path;

	/** True while the mouse draws the path. */
	public static boolean drawing;

	/** True once a drawn selection waits to be expanded. */
	public boolean expanding;

	/** The user's answer to expanding the selection. */
	public boolean yesOption;

	/** The community ids of the selected bird-view nodes. */
	public int[] selectedCommIds;

	private final TGPanel tgPanel;

	private final ReducedMemVTM vtm;

	public MouseDraw(TGPanel tgp, ReducedMemVTM model) {
		tgPanel = tgp;
		vtm = model;
		tgPanel.addMouseListener(this);
		tgPanel.addMouseMotionListener(this);
	}

	public void mousePressed(MouseEvent e) {
		if (!drawing && path != null) {
			path = null;
			tgPanel.repaint();
		}
		if (!com.syviria.graphlayout.GLPanel.menuEdge && selectedCommIds == null
				&& SwingUtilities.isLeftMouseButton(e) && tgPanel.findNodeAt(e.getPoint()) == null) {
			path = new GeneralPath();
			path.moveTo(e.getX(), e.getY());
			drawing = true;
		}
	}

	public void mouseDragged(MouseEvent e) {
		if (drawing && path != null) {
			path.lineTo(e.getX(), e.getY());
			tgPanel.repaint();
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (!drawing || path == null) {
			return;
		}
		drawing = false;
		path.closePath();
		tgPanel.repaint();
		List<Integer> selected = new ArrayList<Integer>();
		for (Iterator<Node> it = tgPanel.getAllNodes(); it.hasNext();) {
			Node n = it.next();
			if (n.getType() == 1 && n.isVisible() && path.contains(n.getX() + n.getWidth() / 2, n.getY() + n.getHeight() / 2)) {
				selected.add(Integer.parseInt(n.getID()) - vtm.getTotalDocumentSize());
			}
		}
		expanding = !selected.isEmpty();
		if (expanding) {
			yesOption = JOptionPane.showConfirmDialog(tgPanel, "Expand the " + selected.size() + " selected communities?",
					"Expand", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			selectedCommIds = yesOption ? selected.stream().mapToInt(Integer::intValue).toArray() : null;
		}
	}
}
