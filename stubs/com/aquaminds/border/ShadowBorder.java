/* STAND-IN for the note-taking host's border library: a thin outline with a shadow at the right and bottom. */
package com.aquaminds.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public class ShadowBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	public Insets getBorderInsets(Component c) {
		return new Insets(1, 1, 3, 3);
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		g.setColor(Color.gray);
		g.drawRect(x, y, width - 3, height - 3);
		g.setColor(new Color(0, 0, 0, 64));
		g.fillRect(x + 3, y + height - 2, width - 3, 2);
		g.fillRect(x + width - 2, y + 3, 2, height - 3);
	}
}
