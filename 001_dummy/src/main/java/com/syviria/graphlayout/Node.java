package com.syviria.graphlayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.border.Border;

import tormenia.TormeNia;
import tormenia.TormeNiaApplet;

/**
 * A node of the graph: a component of its TGPanel, placed at its draw position, showing its text
 * wrapped to the maximum width and cut to the maximum number of lines.
 */
public class Node extends JComponent {

	private static final long serialVersionUID = 5913574180396573624L;

	/** The font the nodes of the keyphrase map are measured and written in. */
	public static Font TEXT_FONT = new Font("SansSerif", Font.PLAIN, 10);

	private static int maxNodeLines = 2;

	private static int maxNodeWidth = 180;

	private static Color defaultBackground = new Color(64, 128, 160);

	private static Color defaultForeground = null;

	private static Border defaultBorder = null;

	private static Font defaultFont = TEXT_FONT;

	/** The model position, which the layout moves and the lenses turn into the draw position. */
	public double nodeX, nodeY;

	private String id;

	private int type;

	private Color backColor;

	private String label;

	private double weight = 1;

	private String[] ids;

	private List<String> lines = new ArrayList<String>();

	public Node(String id, String text) {
		this.id = id;
		this.label = text;
		setOpaque(true);
		sizeToFit();
	}

	/**
	 * A node of the keyphrase map: type 1 is a community's bird-view node, 3 a document; a weight
	 * of 1 or more makes the node larger.
	 */
	public Node(String id, int type, Color backColor, String label, double weight) {
		this(id, label);
		this.type = type;
		this.backColor = backColor;
		this.weight = weight;
		sizeToFit();
	}

	/**
	 * A node of the TormeNia viewer: a click merges in the graph of the node's name, the new nodes
	 * starting at this node's position; a double-click shows the name's page.
	 */
	public Node(String label, TormeNia owner) {
		this(null, label);
		growOnClick(owner::fetchAndMerge, owner::showInBrowser, owner.getNodePointers(), owner.getVVPanel());
	}

	/** A node of the TormeNia applet, doing the same as one of the viewer. */
	public Node(String label, TormeNiaApplet owner) {
		this(null, label);
		growOnClick(owner::fetchAndMerge, owner::showInBrowser, owner.getNodePointers(), owner.getVVPanel());
	}

	private interface Fetcher {
		Vector<?> fetchAndMerge(String name) throws Exception;
	}

	private void growOnClick(final Fetcher fetcher, final Consumer<String> browser, final Map<?, ?> nodePointers, final GLPanel panel) {
		addMouseListener(new MouseAdapter() {
			// the panel does not see the mouse on a node with listeners of its own; it is told
			public void mouseEntered(MouseEvent e) {
				panel.getTGPanel().mouseOverN = Node.this;
			}

			public void mouseExited(MouseEvent e) {
				panel.getTGPanel().mouseOverN = null;
			}

			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					browser.accept(getName());
					return;
				}
				try {
					for (Object added : fetcher.fetchAndMerge(getName())) {
						Node n = (Node) nodePointers.get(added);
						n.nodeX = nodeX;
						n.nodeY = nodeY;
						panel.getTGPanel().updateDrawPos(n);
					}
				} catch (Exception fetchError) {
					fetchError.printStackTrace();
				}
			}
		});
	}

	public static void setMaxNodeLines(int lines) {
		maxNodeLines = lines;
	}

	public static void setMaxNodeWidth(int width) {
		maxNodeWidth = width;
	}

	public static void setDefaultBackground(Color color) {
		defaultBackground = color;
	}

	public static void setDefaultForeground(Color color) {
		defaultForeground = color;
	}

	public static void setDefaultBorder(Border border) {
		defaultBorder = border;
	}

	public static void setDefaultFont(Font font) {
		defaultFont = font;
	}

	public static Font getDefaultFont() {
		return defaultFont;
	}

	public String getID() {
		return id != null ? id : getName();
	}

	public void setID(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setIDs(String[] ids) {
		this.ids = ids;
	}

	public void setBackColor(Color color) {
		backColor = color;
		repaint();
	}

	public Color getBackColor() {
		return backColor != null ? backColor : defaultBackground;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		setText(label);
	}

	public String getText() {
		return label;
	}

	public void setText(String text) {
		label = text;
		sizeToFit();
		repaint();
	}

	public int getNumLines() {
		return Math.max(1, lines.size());
	}

	/** Called on a double-click on the node. */
	public void doDoubleClick() {
	}

	@Override
	public Font getFont() {
		return weight > 1 ? defaultFont.deriveFont((float) (defaultFont.getSize2D() * weight)) : defaultFont;
	}

	@Override
	public Border getBorder() {
		return super.getBorder() != null ? super.getBorder() : defaultBorder;
	}

	/** Wraps the text to the maximum width, cuts it to the maximum lines and sizes the node to it. */
	public void sizeToFit() {
		FontMetrics fm = getFontMetrics(getFont());
		lines = new ArrayList<String>();
		for (String paragraph : (label == null ? "" : label).split("\r?\n")) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" +")) {
				if (line.length() > 0 && fm.stringWidth(line + " " + word) > maxNodeWidth) {
					lines.add(line.toString());
					line = new StringBuilder();
				}
				line.append(line.length() > 0 ? " " : "").append(word);
			}
			lines.add(line.toString());
		}
		lines = new ArrayList<String>(lines.subList(0, Math.min(lines.size(), maxNodeLines)));
		int width = 0;
		for (String line : lines) {
			width = Math.max(width, Math.min(maxNodeWidth, fm.stringWidth(line)));
		}
		Insets insets = getBorder() != null ? getBorder().getBorderInsets(this) : new Insets(0, 0, 0, 0);
		setSize(new Dimension(width + insets.left + insets.right + 6, getNumLines() * fm.getHeight() + insets.top + insets.bottom + 2));
		setPreferredSize(getSize());
	}

	@Override
	protected void paintComponent(Graphics g) {
		Color back = getBackColor();
		g.setColor(back);
		g.fillRect(0, 0, getWidth(), getHeight());
		Color fore = defaultForeground;
		if (fore == null || backColor != null) {
			fore = back.getRed() * 3 + back.getGreen() * 6 + back.getBlue() < 1280 ? Color.white : Color.black;
		}
		g.setColor(fore);
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		Insets insets = getBorder() != null ? getBorder().getBorderInsets(this) : new Insets(0, 0, 0, 0);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString(lines.get(i), insets.left + 3, insets.top + 1 + i * fm.getHeight() + fm.getAscent());
		}
	}
}
