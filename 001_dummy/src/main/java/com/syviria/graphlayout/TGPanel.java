package com.syviria.graphlayout;

import com.syviria.graphlayout.graphelements.GraphEltSet;
import com.syviria.graphlayout.interaction.MouseDraw;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The panel that holds, lays out and draws a graph. Nodes are its child components, placed at
 * their draw positions; the edges are painted beneath them. A background thread moves the nodes of
 * the locality until the damper brings them to rest.
 */
public class TGPanel extends JPanel {

	private static final long serialVersionUID = -6716426938187409155L;

	private final GraphEltSet completeEltSet = new GraphEltSet();

	/** The nodes the panel shows and moves. */
	private final Set<Node> locality = ConcurrentHashMap.newKeySet();

	private TGLensSet tgLensSet = new TGLensSet();

	private Node select;

	/** The node under the mouse, null when there is none. */
	public Node mouseOverN;

	/** A node that the mouse holds still while it drags it; the layout moves neither it nor mouseOverN. */
	public Node dragNode;

	private volatile double damper = 0;

	private volatile boolean alive = true;

	private Thread layoutThread;

	private final Random random = new Random(3);

	private final TGAbstractLens adjustOriginLens = new TGAbstractLens() {
		protected void applyLens(Point2D.Double p) {
			p.x += getWidth() / 2.0;
			p.y += getHeight() / 2.0;
		}

		protected void undoLens(Point2D.Double p) {
			p.x -= getWidth() / 2.0;
			p.y -= getHeight() / 2.0;
		}
	};

	public TGPanel() {
		setLayout(null);
		setBackground(Color.white);
		MouseAdapter overNode = new MouseAdapter() {
			public void mouseMoved(MouseEvent e) {
				Node over = findNodeAt(e.getPoint());
				if (over != mouseOverN) {
					mouseOverN = over;
					repaint();
				}
			}

			public void mouseExited(MouseEvent e) {
				mouseOverN = null;
				repaint();
			}
		};
		addMouseListener(overNode);
		addMouseMotionListener(overNode);
	}

	/** Returns the topmost shown node whose bounds hold the point, or null. */
	public Node findNodeAt(Point p) {
		Node found = null;
		for (Node n : completeEltSet.getNodes()) {
			if (n.isVisible() && locality.contains(n) && n.getBounds().contains(p)) {
				found = n;
			}
		}
		return found;
	}

	public void addNode(Node node) throws TGException {
		if (completeEltSet.findNode(node.getID()) != null) {
			throw new TGException("node ID '" + node.getID() + "' already exists.");
		}
		completeEltSet.addNode(node);
		add(node);
		locality.add(node);
		updateDrawPos(node);
		resetDamper();
	}

	/**
	 * Links the nodes; an end that is missing (null) leaves the graph as it is and returns null, and
	 * a from-to pair the graph already holds returns that edge, adding nothing.
	 */
	public Edge addEdge(Node from, Node to, int length) {
		if (from == null || to == null) {
			return null;
		}
		for (Edge e : completeEltSet.getEdges()) {
			if (e.getFrom() == from && e.getTo() == to) {
				return e;
			}
		}
		return addEdge(new Edge(from, to, length));
	}

	/** Adds an edge made elsewhere, such as one of a subclass of Edge. */
	public Edge addEdge(Edge edge) {
		completeEltSet.addEdge(edge);
		resetDamper();
		return edge;
	}

	/** The nodes and edges the panel holds. */
	public GraphEltSet getCompleteEltSet() {
		return completeEltSet;
	}

	public Node findNode(String id) {
		return completeEltSet.findNode(id);
	}

	public Iterator<Node> getAllNodes() {
		return completeEltSet.getNodes().iterator();
	}

	public Iterator<Edge> getAllEdges() {
		return completeEltSet.getEdges().iterator();
	}

	public int getNodeCount() {
		return completeEltSet.getNodes().size();
	}

	public int getEdgeCount() {
		return completeEltSet.getEdges().size();
	}

	public void clearAll() {
		completeEltSet.clearAll();
		locality.clear();
		select = mouseOverN = dragNode = null;
		removeAll();
		repaint();
	}

	public void setLensSet(TGLensSet lensSet) {
		tgLensSet = lensSet;
		updateDrawPositions();
	}

	/** The lens that puts the model's origin at the panel's centre. */
	public TGAbstractLens getAdjustOriginLens() {
		return adjustOriginLens;
	}

	/** Places the node at the draw position its model position has through the lenses. */
	public void updateDrawPos(Node node) {
		Point2D.Double p = tgLensSet.convRealToDraw(node.nodeX, node.nodeY);
		node.setLocation((int) p.x - node.getWidth() / 2, (int) p.y - node.getHeight() / 2);
	}

	/** Places every node anew, as after a change of a lens. */
	public void updateDrawPositions() {
		for (Node n : completeEltSet.getNodes()) {
			updateDrawPos(n);
		}
		repaint();
	}

	/** The model position of a draw position. */
	public Point2D.Double drawToModel(Point p) {
		return tgLensSet.convDrawToReal(p.x, p.y);
	}

	/** Moves the node so that its centre is drawn at the point. */
	public void moveNodeTo(Node node, Point p) {
		Point2D.Double model = drawToModel(p);
		node.nodeX = model.x;
		node.nodeY = model.y;
		updateDrawPos(node);
		repaint();
	}

	/** Keeps in the locality, and shows, the nodes within radius edges of the node. */
	public void setLocale(Node node, int radius) {
		Map<Node, Integer> distance = new HashMap<Node, Integer>();
		Deque<Node> queue = new ArrayDeque<Node>();
		if (node != null) {
			distance.put(node, 0);
			queue.add(node);
		}
		List<Edge> edges = completeEltSet.getEdges();
		while (!queue.isEmpty()) {
			Node n = queue.poll();
			if (distance.get(n) >= radius) {
				continue;
			}
			for (Edge e : edges) {
				Node other = e.getFrom() == n ? e.getTo() : e.getTo() == n ? e.getFrom() : null;
				if (other != null && !distance.containsKey(other)) {
					distance.put(other, distance.get(n) + 1);
					queue.add(other);
				}
			}
		}
		locality.clear();
		for (Node n : completeEltSet.getNodes()) {
			n.setVisible(distance.containsKey(n));
			if (distance.containsKey(n)) {
				locality.add(n);
			}
		}
		resetDamper();
		repaint();
	}

	/** Takes the visible nodes as the locality. */
	public void updateLocalityFromVisibility() throws TGException {
		locality.clear();
		for (Node n : completeEltSet.getNodes()) {
			if (n.isVisible()) {
				locality.add(n);
			}
		}
		repaint();
	}

	public void setSelect(Node node) {
		select = node;
		repaint();
	}

	public Node getSelect() {
		return select;
	}

	public void setBackColor(Color color) {
		setBackground(color);
	}

	/** Starts the layout moving again. */
	public synchronized void resetDamper() {
		damper = 1.0;
		if (layoutThread == null && alive) {
			layoutThread = new Thread(this::runLayout, "TGPanel layout");
			layoutThread.setDaemon(true);
			layoutThread.start();
		}
	}

	/** Brings the layout to rest. */
	public void stopDamper() {
		damper = 0;
	}

	/** Ends the layout thread. */
	public void stopForGood() {
		alive = false;
		damper = 0;
	}

	/** True while the layout moves the nodes. */
	public boolean isMoving() {
		return damper > 0;
	}

	private void runLayout() {
		while (alive) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			if (damper > 0) {
				relax();
				damper = damper < 0.05 ? 0 : damper * 0.97;
				SwingUtilities.invokeLater(this::updateDrawPositions);
			}
		}
	}

	/**
	 * One step of the layout: each edge pulls its ends toward its target distance, the nodes push
	 * each other apart, and the damper scales the motion.
	 */
	private void relax() {
		Map<Node, double[]> moves = new HashMap<Node, double[]>();
		Node[] nodes = locality.toArray(new Node[0]);
		for (Node n : nodes) {
			moves.put(n, new double[2]);
		}
		for (Edge e : completeEltSet.getEdges()) {
			double[] from = moves.get(e.getFrom()), to = moves.get(e.getTo());
			if (from != null && to != null && e.getFrom() != e.getTo()) {
				double dx = e.getTo().nodeX - e.getFrom().nodeX, dy = e.getTo().nodeY - e.getFrom().nodeY;
				double dist = Math.max(1, Math.hypot(dx, dy));
				double pull = (dist - e.getTargetDistance()) / dist * 0.05;
				from[0] += dx * pull;
				from[1] += dy * pull;
				to[0] -= dx * pull;
				to[1] -= dy * pull;
			}
		}
		for (int i = 0; i < nodes.length; i++) {
			for (int j = i + 1; j < nodes.length; j++) {
				double dx = nodes[j].nodeX - nodes[i].nodeX, dy = nodes[j].nodeY - nodes[i].nodeY;
				if (dx == 0 && dy == 0) {
					dx = random.nextDouble() - 0.5;
					dy = random.nextDouble() - 0.5;
				}
				double dist2 = dx * dx + dy * dy;
				if (dist2 < 250000) {
					double push = 400 / Math.max(dist2, 25);
					moves.get(nodes[i])[0] -= dx * push;
					moves.get(nodes[i])[1] -= dy * push;
					moves.get(nodes[j])[0] += dx * push;
					moves.get(nodes[j])[1] += dy * push;
				}
			}
		}
		for (Node n : nodes) {
			if (n != dragNode && n != mouseOverN) {
				double[] move = moves.get(n);
				double length = Math.hypot(move[0], move[1]);
				double scale = length > 30 ? 30 / length : 1;
				n.nodeX += move[0] * scale * damper;
				n.nodeY += move[1] * scale * damper;
			}
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (GLPanel.menuEdge) {
			for (Edge e : completeEltSet.getEdges()) {
				Node from = e.getFrom(), to = e.getTo();
				if (from.isVisible() && to.isVisible() && locality.contains(from) && locality.contains(to)) {
					g.setColor(GLPanel.edgeColoring ? from.getBackColor() : Edge.getDefaultForeground());
					g.drawLine(from.getX() + from.getWidth() / 2, from.getY() + from.getHeight() / 2,
							to.getX() + to.getWidth() / 2, to.getY() + to.getHeight() / 2);
				}
			}
		}
		if (MouseDraw.path != null) {
			g.setColor(Color.red);
			((Graphics2D) g).draw(MouseDraw.path);
		}
	}

	/** Paints the nodes over the edges, marks the selected node and shows the whole label of the node under the mouse. */
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (select != null && select.isVisible()) {
			g.setColor(Color.red);
			g.drawRect(select.getX() - 2, select.getY() - 2, select.getWidth() + 3, select.getHeight() + 3);
		}
		Node over = mouseOverN;
		if (over != null && over.isVisible() && over.getLabel() != null) {
			String[] lines = over.getLabel().split("\r?\n");
			g.setFont(Node.TEXT_FONT);
			int lineHeight = g.getFontMetrics().getHeight(), width = 0;
			for (String line : lines) {
				width = Math.max(width, g.getFontMetrics().stringWidth(line));
			}
			int x = Math.max(0, Math.min(over.getX(), getWidth() - width - 8));
			int y = Math.max(0, Math.min(over.getY() + over.getHeight() + 2, getHeight() - lines.length * lineHeight - 6));
			g.setColor(new Color(255, 255, 225));
			g.fillRect(x, y, width + 8, lines.length * lineHeight + 6);
			g.setColor(Color.black);
			g.drawRect(x, y, width + 8, lines.length * lineHeight + 6);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], x + 4, y + 3 + i * lineHeight + g.getFontMetrics().getAscent());
			}
		}
	}

	/** Puts the image of the map on the system clipboard. */
	public void copy() {
		final BufferedImage image = new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		paint(g);
		g.dispose();
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.imageFlavor};
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return image;
			}
		}, null);
	}
}
