/*
 * Sets up a graph panel with scroll, zoom and origin lenses and mouse panning, then loads the
 * propositions of the initialXmlFile parameter, first compiling a .txt outline into the .xml file
 * beside it. Each prop element becomes a node, placed in a grid by depth, with an edge from its
 * nearest enclosing prop. Node clicks and session-server commands both go through goToNode and
 * setLocale, which share currentId and radius, so switching between overview and detail keeps the
 * current node. Server commands come in through the observer and are handed to the event thread
 * before they touch the panel.
 */
package com.syviria.linkbrowser;

import com.syviria.graphlayout.Node;
import com.syviria.graphlayout.TGException;
import com.syviria.graphlayout.TGLensSet;
import com.syviria.graphlayout.TGPanel;
import com.syviria.graphlayout.graphelements.GraphEltSet;
import com.syviria.graphlayout.interaction.HVScroll;
import com.syviria.graphlayout.interaction.PanelMouseHandler;
import com.syviria.graphlayout.interaction.ZoomScroll;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The panel of the argument browser: the propositions of the applet's initialXmlFile as a graph,
 * following the session server's commands when the applet has a session.
 */
public class TGLinkBrowser extends JPanel {

	private static final long serialVersionUID = 4283180390458862214L;

	public TGPanel tgPanel;

	public GraphEltSet completeEltSet;

	private final HVScroll hvScroll;

	private final ErrorReport errorReport;

	/**
	 * The first proposition in document order, so an overview or detail command that comes before
	 * any move centres on it.
	 */
	private String currentId = "id:00";

	/**
	 * 1 means detail, showing only neighbours; Integer.MAX_VALUE means overview, showing every
	 * node reachable from the current one.
	 */
	private int radius = 1;

	public TGLinkBrowser(LinkBrowserApplet applet) {
		setLayout(new BorderLayout());
		tgPanel = new TGPanel();
		completeEltSet = tgPanel.getCompleteEltSet();
		TGLensSet tgLensSet = new TGLensSet();
		hvScroll = new HVScroll(tgPanel, tgLensSet);
		tgLensSet.addLens(hvScroll.getLens());
		tgLensSet.addLens(new ZoomScroll(tgPanel).getLens());
		tgLensSet.addLens(tgPanel.getAdjustOriginLens());
		tgPanel.setLensSet(tgLensSet);
		PanelMouseHandler panHandler = new PanelMouseHandler(tgPanel, hvScroll, null);
		tgPanel.addMouseListener(panHandler);
		tgPanel.addMouseMotionListener(panHandler);
		add(tgPanel, BorderLayout.CENTER);
		errorReport = new ErrorReport(tgPanel);
		errorReport.setVisible(false);
		tgPanel.add(errorReport);

		File file = null;
		try {
			// The name is resolved against the document base, so relative names work. A URL that
			// is not a file URL makes the File(URI) constructor throw, and control goes to the
			// catch.
			file = new File(new URL(applet.getDocumentBase(), applet.getParameter("initialXmlFile")).toURI());
			if (file.getName().endsWith(".txt") && file.canRead()) {
				// The $ anchor replaces only the final extension, so a dotted folder such as
				// arxe.v2 keeps its name.
				File xmlFile = new File(file.getPath().replaceAll("\\.txt$", ".xml"));
				String report = new XMLCompiler().compileFile(file.getPath(), xmlFile.getPath());
				// The compiler's report is shown even when it is the OK message; the graph is then
				// read from the compiled XML.
				showWhenSized(() -> errorReport.showDialog(report));
				file = xmlFile;
			}
			load(file);
		} catch (Exception readError) {
			Rem.out("Cannot read " + file + ": " + readError);
			FileDialog fileDialog = new FileDialog(tgPanel, "No file");
			tgPanel.add(fileDialog);
			showWhenSized(fileDialog::showDialog);
		}

		String session = applet.getParameter("session");
		ComListener comListener;
		// A session parameter makes the listener talk to remotehost as that session; without one,
		// the listener is created with false.
		if (session != null) {
			ClientCom.configure(applet.getParameter("remotehost"), session);
			comListener = new ComListener(true);
		} else {
			comListener = new ComListener(false);
		}
		// The observer may be called off the event thread, so each command is queued with
		// invokeLater.
		comListener.addObserver((source, command) -> SwingUtilities.invokeLater(() -> command((String) command)));
	}

	/** Shows a dialog once the panel has its size, so that the dialog centres itself on the panel. */
	private void showWhenSized(Runnable showDialog) {
		tgPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// Removing the listener first means the dialog opens only on the first resize.
				tgPanel.removeComponentListener(this);
				showDialog.run();
			}
		});
	}

	/** One node a proposition, numbered in document order, and an edge to each proposition it holds. */
	private void load(File xmlFile) throws Exception {
		NodeList props = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile).getElementsByTagName("prop");
		Counter counter = new Counter(120);
		int[] perLevel = new int[props.getLength() + 1];
		boolean nested = false;
		for (int i = 0; i < props.getLength(); i++) {
			Element prop = (Element) props.item(i);
			int level = 0;
			Element parent = null;
			// Counts the prop ancestors to get the depth (0 at the top) and keeps the first one
			// met as the nearest parent.
			for (org.w3c.dom.Node up = prop.getParentNode(); up instanceof Element; up = up.getParentNode()) {
				if (up.getNodeName().equals("prop")) {
					parent = parent == null ? (Element) up : parent;
					level++;
				}
			}
			String title = "";
			for (org.w3c.dom.Node child = prop.getFirstChild(); child != null; child = child.getNextSibling()) {
				// The last title child wins; a prop with no title gets the empty string.
				title = child.getNodeName().equals("title") ? child.getTextContent().trim() : title;
			}
			// group="arguments" wins over everything, then an explicit type attribute; otherwise a
			// top-level prop is a thesis and a nested one a justification.
			String type = prop.getAttribute("group").equals("arguments") ? "group"
					: prop.getAttribute("type").length() > 0 ? prop.getAttribute("type") : level == 0 ? "thesis" : "justification";
			String id = String.format("id:%02d", i);
			prop.setAttribute("lbid", id);
			LBNode node = new LBNode(id, type.equals("group") ? "arguments" : title, type);
			// Column index times 120 across, depth times 90 down. For example, the third prop at
			// depth 2 sits at (240, 180).
			node.nodeX = perLevel[level]++ * 120;
			node.nodeY = level * 90;
			node.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					goToNode(id);
				}
			});
			tgPanel.addNode(node);
			if (parent != null) {
				tgPanel.addEdge(new LBEdge((LBNode) tgPanel.findNode(parent.getAttribute("lbid")), node));
				// The depth is stored as a decimal string such as "1.0" for the later re-spacing.
				counter.storeNodeChild(parent.getAttribute("lbid"), id, Double.toString(level));
				nested = true;
			}
		}
		// Re-spacing runs only when something is nested; destroy runs in either case.
		if (nested) {
			counter.shortNodes(completeEltSet);
		}
		counter.destroy();
	}

	/** Follows a command of the session server. */
	void command(String command) {
		// Each branch acts only when the radius actually changes, so a repeated command does not
		// re-scroll.
		if (command.equals("c:overview") && radius != Integer.MAX_VALUE) {
			radius = Integer.MAX_VALUE;
			setLocale(currentId, radius);
		} else if (command.equals("c:detail") && radius != 1) {
			radius = 1;
			setLocale(currentId, radius);
		} else if (command.startsWith("id:")) {
			// trim drops any trailing whitespace that came with the server's line before the
			// lookup.
			goToNode(command.trim());
		}
	}

	/** Shows the propositions within radius links of the node and moves it to the centre. */
	public void setLocale(String id, int radius) {
		// An unknown id does nothing and leaves currentId as it was.
		Node node = tgPanel.findNode(id);
		if (node != null) {
			currentId = id;
			tgPanel.setSelect(node);
			tgPanel.setLocale(node, radius);
			hvScroll.slowScrollToCenter(node);
		}
	}

	/** Moves the browser to the node, keeping the overview or detail that it shows. */
	public void goToNode(String id) {
		Rem.out("going to " + id);
		setLocale(id, radius);
	}
}
