/*
 * Runs the VisualMap applet in an applet viewer against a small outline notebook that is written
 * to a temporary folder before each test. The helpers start the applet, wait out its delayed
 * redraw and read the graph panel's nodes by their text. The tests then click scope buttons, move
 * toolbar controls, change the host notebook, or save and reload, and assert on node texts,
 * counts, positions, colours and what a double click prints. The streams folder named by the
 * system property is what saveTheMap hands back, and a second viewer reads the saved map from it
 * through the appletData parameter.
 */
import static org.junit.Assert.*;
import static tormenia.TormeNiaTest.click;
import static tormenia.TormeNiaTest.printed;

import appletviewer.AppletViewer;

import com.aquaminds.notetaker.NTEntry;
import com.aquaminds.notetaker.NTObject;
import com.aquaminds.notetaker.NTPage;
import com.syviria.graphlayout.Edge;
import com.syviria.graphlayout.Node;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VisualMapTest {

	static final String OUTLINE = "notebook Trip\nsection Plans\npage Route\nbackground #406080\n"
			+ "- Day one\n  - Museum\n  * Harbour walk\n    - Fish market\n- Day two\n"
			+ "page Packing\n- Tent\nsection Notes\npage Budget\n- Fuel\n";

	/**
	 * A fresh folder for each test, so notebooks and saved streams never carry over from one test
	 * to the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The applet parameter "notebook=<path>" that each viewer in these tests receives.
	 */
	String notebook;

	@Before
	public void writeTheNotebook() throws Exception {
		File file = folder.newFile("trip.txt");
		Files.write(file.toPath(), OUTLINE.getBytes("UTF-8"));
		notebook = "notebook=" + file.getPath();
		// Points the viewer's streams at a new folder on every run, so a map saved by one test is
		// never read back by another.
		System.setProperty("appletviewer.streams", folder.newFolder("streams").getPath());
	}

	/**
	 * Calls init, then start, then waits, so the first redraw is finished before any node is
	 * looked up.
	 */
	static VisualMap start(AppletViewer viewer) throws Exception {
		VisualMap map = (VisualMap) viewer.getApplet();
		map.init();
		map.start();
		settle();
		return map;
	}

	/** Waits for the map's delayed redraw. */
	static void settle() throws Exception {
		// The sleep lets the delayed redraw come due; the empty invokeAndWait returns only after
		// the events queued ahead of it have run on the event thread.
		Thread.sleep(700);
		EventQueue.invokeAndWait(() -> {});
	}

	/**
	 * Copies the panel's one-shot iterator into a list so that callers can loop over it more than
	 * once.
	 */
	static List<Node> nodes(VisualMap map) {
		List<Node> nodes = new ArrayList<Node>();
		for (Iterator<Node> it = map.tgPanel.getAllNodes(); it.hasNext();) {
			nodes.add(it.next());
		}
		return nodes;
	}

	static String texts(VisualMap map) {
		// The TreeSet sorts the texts and drops duplicates, so the string does not depend on node
		// order; for example "[Budget, Fuel]".
		TreeSet<String> texts = new TreeSet<String>();
		for (Node node : nodes(map)) {
			texts.add(node.getText());
		}
		return texts.toString();
	}

	/**
	 * Returns the first node with exactly this text, or null if there is none.
	 */
	static Node node(VisualMap map, String text) {
		for (Node node : nodes(map)) {
			if (node.getText().equals(text)) {
				return node;
			}
		}
		return null;
	}

	/** How far the first node's centre is drawn from the second's. */
	static Point2D.Double apart(Node a, Node b) {
		return new Point2D.Double(a.getBounds().getCenterX() - b.getBounds().getCenterX(), a.getBounds().getCenterY() - b.getBounds().getCenterY());
	}

	/**
	 * Matches by action command ("page", "section", "selection", "notebook") and returns null for
	 * an unknown scope.
	 */
	static AbstractButton scope(VisualMap map, String scope) {
		for (Enumeration<AbstractButton> buttons = map.scopeButtonGroup.getElements(); buttons.hasMoreElements();) {
			AbstractButton button = buttons.nextElement();
			if (button.getActionCommand().equals(scope)) {
				return button;
			}
		}
		return null;
	}

	/**
	 * place counts from 0 among the parent's children.
	 */
	static NTEntry entry(NTObject parent, int place) {
		return (NTEntry) parent.getChildren()[place];
	}

	@Test
	public void theMapShowsThePageThenEachScope() throws Exception {
		VisualMap map = start(new AppletViewer("VisualMap", notebook));
		assertEquals("[Day one, Day two, Fish market, Harbour walk, Museum, Route]", texts(map));
		assertEquals(5, map.tgPanel.getEdgeCount());
		// The notebook scope shows every name: the notebook, both sections, all three pages and
		// their entries. The section scope shows Plans with its two pages.
		scope(map, "notebook").doClick();
		assertEquals("[Budget, Day one, Day two, Fish market, Fuel, Harbour walk, Museum, Notes, Packing, Plans, Route, Tent, Trip]", texts(map));
		scope(map, "section").doClick();
		assertEquals("[Day one, Day two, Fish market, Harbour walk, Museum, Packing, Plans, Route, Tent]", texts(map));
		scope(map, "selection").doClick();
		assertEquals("[Day one, Harbour walk, Route]", texts(map));
		scope(map, "page").doClick();
		// Going back to the page scope gives the six nodes of the first assertion again.
		assertEquals(6, map.tgPanel.getNodeCount());
	}

	@Test
	public void thePageParameterNamesTheHostPage() throws Exception {
		// page=Budget makes the second section's page the host, so only it and its one entry are
		// mapped.
		VisualMap map = start(new AppletViewer("VisualMap", notebook, "page=Budget"));
		assertEquals("[Budget, Fuel]", texts(map));
	}

	@Test
	public void theToolbarRefitsMovesAndCopiesTheMap() throws Exception {
		AppletViewer viewer = new AppletViewer("VisualMap", notebook);
		JFrame frame = viewer.show();
		try {
			VisualMap map = (VisualMap) viewer.getApplet();
			settle();
			// Stops the layout, so node sizes and positions change only through the toolbar; the
			// sleep gives it time to halt.
			map.tgPanel.stopForGood();
			Thread.sleep(100);
			Node walk = node(map, "Harbour walk");
			// Lines cap the wrapping and width sets the wrap width. Traced: one line at width 50
			// keeps Harbour walk on one line; width 500 keeps one line but widens it; width 50
			// with a cap of 3 wraps it onto two lines.
			map.numLinesSpinner.setValue(1);
			map.widthSpinner.setValue(50);
			assertEquals(1, walk.getNumLines());
			int narrow = walk.getWidth();
			map.numLinesSpinner.setValue(3);
			map.widthSpinner.setValue(500);
			assertEquals(1, walk.getNumLines());
			assertTrue(walk.getWidth() > narrow);
			map.widthSpinner.setValue(50);
			assertEquals(2, walk.getNumLines());

			Node route = node(map, "Route"), museum = node(map, "Museum");
			Point2D.Double before = apart(route, museum);
			// Zoom 10 with rotation 90 maps the offset (x, y) to (-2y, 2x) within 2 pixels; for
			// example, an offset of (30, 40) becomes (-80, 60).
			map.zoomScroll.getZoomSB().setValue(10);
			map.rotateScroll.getRotateSB().setValue(90);
			Point2D.Double after = apart(route, museum);
			assertEquals(-2 * before.y, after.x, 2);
			assertEquals(2 * before.x, after.y, 2);

			// With radius 1 around the page, Day one is one link from Route and stays visible,
			// while Museum is two links away and is hidden.
			map.localityScroll.getLocalitySB().setSelectedItem("1");
			assertTrue(node(map, "Day one").isVisible());
			assertFalse(museum.isVisible());

			map.copyButton.doClick();
			BufferedImage copied = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
			// The copied image has the panel's width.
			assertEquals(map.tgPanel.getWidth(), copied.getWidth());

			// The hide button is the first component of the toolbar's last component. Hiding swaps
			// the full toolbar for the minimized one in the content pane, and the minimized
			// toolbar's component at index 1 swaps them back.
			JPanel hidePanel = (JPanel) map.toolbar.getComponent(map.toolbar.getComponentCount() - 1);
			((JButton) hidePanel.getComponent(0)).doClick();
			assertNull(map.toolbar.getParent());
			assertSame(map.getContentPane(), map.minimizedToolbar.getParent());
			((JButton) map.minimizedToolbar.getComponent(1)).doClick();
			assertSame(map.getContentPane(), map.toolbar.getParent());
			assertNull(map.minimizedToolbar.getParent());
		} finally {
			// Disposing in finally closes the window even after a failed assertion.
			frame.dispose();
		}
	}

	@Test
	public void eachThemeColoursThePanelAndTheNodes() throws Exception {
		VisualMap map = start(new AppletViewer("VisualMap", notebook));
		Color page = new Color(0x406080);
		// Each row holds a theme name, the panel background, Route's node colour and its border
		// class. The Page themes take the page's 0x406080: Black/Page brightens the node and
		// White/Page darkens it, while the NB variants keep the page colour with an EmptyBorder.
		Object[][] themes = {
				{"White/Blue", new Color(1, 17, 68), new Color(64, 128, 160), CompoundBorder.class},
				{"Black/White", new Color(170, 170, 170), new Color(232, 232, 232), CompoundBorder.class},
				{"Black/Page", page, page.brighter(), CompoundBorder.class},
				{"White/Page", page, page.darker(), CompoundBorder.class},
				{"Black/Page/NB", page, page, EmptyBorder.class},
				{"White/Page/NB", page, page, EmptyBorder.class}};
		Node route = node(map, "Route");
		for (Object[] theme : themes) {
			map.themeComboBox.setSelectedItem(theme[0]);
			assertEquals(theme[0] + " panel", theme[1], map.tgPanel.getBackground());
			assertEquals(theme[0] + " node", theme[2], route.getBackColor());
			assertEquals(theme[0] + " border", theme[3], route.getBorder().getClass());
		}
	}

	/** Saves a map of the section with changed settings as the host does when the program ends. */
	File saveTheMap(List<Node> saved) throws Exception {
		VisualMap map = start(new AppletViewer("VisualMap", notebook));
		// Stopping the layout first makes the recorded node positions the same ones that save
		// writes.
		map.tgPanel.stopForGood();
		Thread.sleep(100);
		scope(map, "section").doClick();
		map.zoomScroll.getZoomSB().setValue(5);
		map.rotateScroll.getRotateSB().setValue(30);
		map.localityScroll.getLocalitySB().setSelectedItem("2");
		map.themeComboBox.setSelectedItem("Black/White");
		map.numLinesSpinner.setValue(3);
		map.widthSpinner.setValue(120);
		saved.addAll(nodes(map));
		map.save();
		return new File(System.getProperty("appletviewer.streams"));
	}

	@Test
	public void theSettingsAndTheMapComeBack() throws Exception {
		List<Node> saved = new ArrayList<Node>();
		File streams = saveTheMap(saved);
		VisualMap map = start(new AppletViewer("VisualMap", notebook));
		assertTrue(scope(map, "section").isSelected());
		assertEquals(5, map.zoomScroll.getZoomValue());
		assertEquals(30, map.rotateScroll.getRotationAngle());
		assertEquals(2, map.localityScroll.getLocalityRadius());
		assertEquals("Black/White", map.themeComboBox.getSelectedItem());
		assertEquals(3, map.numLinesSpinner.getValue());
		assertEquals(120, map.widthSpinner.getValue());
		assertEquals(9, map.tgPanel.getNodeCount());

		// Here the map is read from the saved streams with no notebook parameter. The layout is
		// stopped before start, so positions must match exactly (tolerance 0).
		map = (VisualMap) new AppletViewer("VisualMap", "appletData=" + streams.getPath()).getApplet();
		map.init();
		map.tgPanel.stopForGood();
		map.start();
		assertEquals(saved.size(), map.tgPanel.getNodeCount());
		for (Node node : saved) {
			Node restored = map.tgPanel.findNode(node.getID());
			assertEquals(node.getText(), restored.getText());
			assertEquals(node.nodeX, restored.nodeX, 0);
			assertEquals(node.nodeY, restored.nodeY, 0);
		}
		// One edge fewer than nodes: the saved map is a tree. An edge's length is DEFAULT_LENGTH
		// times the line counts of both ends, so with three lines at each end it is nine times the
		// default.
		assertEquals(saved.size() - 1, map.tgPanel.getEdgeCount());
		Edge edge = map.tgPanel.getAllEdges().next();
		assertEquals(Edge.DEFAULT_LENGTH * edge.getFrom().getNumLines() * edge.getTo().getNumLines(), edge.getLength());
		assertEquals(new Color(0x406080), map.backgroundColor);
		// A restored map has its page scope and copy button turned off.
		assertFalse(scope(map, "page").isEnabled());
		assertFalse(map.copyButton.isEnabled());
	}

	@Test
	public void aDoubleClickShowsTheEntryThePageOrTheSavedNodesDocument() throws Exception {
		VisualMap map = start(new AppletViewer("VisualMap", notebook));
		assertEquals("show entry 1.1.1.2: Harbour walk\n", printed(() -> click(node(map, "Harbour walk"), 2)));
		assertEquals("show page 1.1: Route\n", printed(() -> click(node(map, "Route"), 2)));

		File streams = saveTheMap(new ArrayList<Node>());
		VisualMap restored = start(new AppletViewer("VisualMap", "appletData=" + streams.getPath()));
		String shown = printed(() -> click(node(restored, "Museum"), 2));
		// Without a host, a double click opens index.html with the entry number as the query, in
		// the visualMapTargetWindow target.
		assertEquals("showDocument: " + new File("index.html").getAbsoluteFile().toURI() + "?1.1.1.1 visualMapTargetWindow\n", shown);
	}

	@Test
	public void hostChangesRelabelOrRedrawTheMap() throws Exception {
		VisualMap map = start(new AppletViewer("VisualMap", notebook));
		NTPage page = map.hostPage;
		Node dayOne = node(map, "Day one");
		// Changing an entry's text relabels the existing node: it is the same object, with no
		// redraw.
		entry(page, 0).setText("First day");
		assertSame(dayOne, node(map, "First day"));

		// Adding an entry redraws the map, giving seven nodes, all of them new objects.
		page.add(new NTEntry("Day three", false));
		settle();
		assertEquals(7, map.tgPanel.getNodeCount());
		assertNotSame(dayOne, node(map, "First day"));

		scope(map, "selection").doClick();
		// In the selection scope, selecting a second entry redraws the map so that Day two joins
		// it.
		entry(page, 1).setSelected(true);
		settle();
		assertEquals("[Day two, First day, Harbour walk, Route]", texts(map));
		scope(map, "page").doClick();
		Node route = node(map, "Route");
		// In the page scope a selection change does not rebuild the map, so Route stays the same
		// object.
		entry(page, 1).setSelected(false);
		settle();
		assertSame(route, node(map, "Route"));

		scope(map, "notebook").doClick();
		// In the notebook scope, a page added to the section shows up after the redraw.
		page.getSection().add(new NTPage("Later"));
		settle();
		assertNotNull(node(map, "Later"));
	}
}
