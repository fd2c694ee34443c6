package com.syviria.graphlayout.interaction;

import com.syviria.graphlayout.GLPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Editing the keyphrase map: the map stays in place while nodes are dragged, and a right-click
 * opens the map's popup.
 */
public class GLEditUI extends TGUserInterface {

	protected final GLPanel glPanel;

	private final MouseAdapter popupHandler = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			if (SwingUtilities.isRightMouseButton(e) && glPanel.getGLPopup() != null) {
				glPanel.getGLPopup().show(glPanel.getTGPanel(), e.getX(), e.getY());
			}
		}
	};

	public GLEditUI(GLPanel glp) {
		glPanel = glp;
	}

	public void activate() {
		glPanel.getTGPanel().addMouseListener(popupHandler);
	}

	public void deactivate() {
		glPanel.getTGPanel().removeMouseListener(popupHandler);
	}
}
