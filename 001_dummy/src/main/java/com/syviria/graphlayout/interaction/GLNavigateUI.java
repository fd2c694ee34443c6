package com.syviria.graphlayout.interaction;

import com.syviria.graphlayout.GLPanel;
import com.syviria.graphlayout.Node;
import com.syviria.graphlayout.TGPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Navigating the keyphrase map: as in editing a right-click opens the popup; besides, dragging the
 * background pans, and a left click on a bird-view community node asks whether to expand it.
 */
public class GLNavigateUI extends GLEditUI {

	/** The user's answer to the last "Expand this community?" question. */
	public static boolean okOption;

	private final TGPanel tgPanel;

	private final PanelMouseHandler panHandler;

	private final MouseAdapter expandHandler = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			Node clicked = tgPanel.mouseOverN;
			if (clicked != null && clicked.getType() == 1 && SwingUtilities.isLeftMouseButton(e)) {
				okOption = JOptionPane.showConfirmDialog(tgPanel, "Expand this community?", "Expand",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
				tgPanel.mouseOverN = clicked;	// the dialog took the mouse off the node
			}
		}
	};

	public GLNavigateUI(GLPanel glp) {
		super(glp);
		tgPanel = glp.getTGPanel();
		panHandler = new PanelMouseHandler(tgPanel, glp.getHVScroll(), null);
	}

	public void activate() {
		super.activate();
		tgPanel.addMouseListener(expandHandler);
		tgPanel.addMouseListener(panHandler);
		tgPanel.addMouseMotionListener(panHandler);
	}

	public void deactivate() {
		super.deactivate();
		tgPanel.removeMouseListener(expandHandler);
		tgPanel.removeMouseListener(panHandler);
		tgPanel.removeMouseMotionListener(panHandler);
	}
}
