/*
 * Checks the wiki graph viewer and its applet form against local folders of snip files, driving
 * both with synthetic mouse clicks and reading what they print. A single click on a node adds
 * nodes to the panel, a double click asks for the node's page, and a missing first snip either
 * throws or leaves the panel empty. The printed helper captures standard output around a call, and
 * click hands a mouse event straight to a node's listeners. The two readers are run through their
 * main methods and through direct element callbacks.
 */
package tormenia;

import static org.junit.Assert.*;

import appletviewer.AppletViewer;

import com.syviria.graphlayout.Node;
import com.syviria.graphlayout.TGPanel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

import org.junit.Test;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * AttributeListImpl and the applet classes used here are deprecated.
 */
@SuppressWarnings("deprecation")
public class TormeNiaTest {

	static final String VANILLA = new File("stubs/wiki/vanilla").toURI().toString();

	static final String GRAPHXML = new File("stubs/wiki/graphxml").toURI().toString();

	/**
	 * The old stream is restored in finally, so a failing run cannot leave System.out redirected
	 * for later tests.
	 */
	public static String printed(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/**
	 * Listeners are called directly rather than through the event queue, so the click's effects
	 * are complete when this returns; count is the click count, 1 for a single click and 2 for a
	 * double.
	 */
	public static void click(Node node, int count) {
		for (MouseListener listener : node.getMouseListeners()) {
			listener.mouseClicked(new MouseEvent(node, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, count, false, MouseEvent.BUTTON1));
		}
	}

	@Test
	public void theViewerGrowsTheGraphByClicks() throws Exception {
		TormeNia vista = new TormeNia(VANILLA, "http://wiki.example/space/", "Home");
		try {
			TGPanel tgPanel = vista.getVVPanel().getTGPanel();
			assertEquals(3, tgPanel.getNodeCount());
			tgPanel.stopForGood();
			Thread.sleep(100);		// the layout's last step is done
			Node beta = tgPanel.findNode("Beta");
			// The new neighbour Delta is expected to take this x position, 123, from the clicked
			// node.
			beta.nodeX = 123;
			click(beta, 1);
			assertEquals(4, tgPanel.getNodeCount());
			assertEquals("Delta plan", tgPanel.findNode("Delta").getText());
			assertEquals(123, tgPanel.findNode("Delta").nodeX, 0);
			// Clicking Beta a second time must not add Delta again, so the count stays at 4.
			click(beta, 1);
			assertEquals(4, tgPanel.getNodeCount());
			String shown = printed(() -> click(tgPanel.findNode("Alpha"), 2));
			assertTrue(shown, shown.contains("showInBrowser: http://wiki.example/space/Alpha"));
		} finally {
			vista.dispose();
		}
	}

	@Test(expected = FileNotFoundException.class)
	public void aMissingFirstSnipEndsTheStart() throws Exception {
		new TormeNia(VANILLA, "http://wiki.example/space/", "Nowhere");
	}

	@Test
	public void theAppletAddsEachPairOnceAndShowsPagesInANewWindow() throws Exception {
		TormeNiaApplet applet = (TormeNiaApplet) new AppletViewer("tormenia.TormeNiaApplet", "fetchURLPrefix=" + GRAPHXML,
				"displayURLPrefix=http://wiki.example/space/", "snipname=Home").getApplet();
		applet.init();
		TGPanel tgPanel = applet.getVVPanel().getTGPanel();
		assertEquals(3, tgPanel.getNodeCount());
		click(tgPanel.findNode("Alpha"), 1);
		click(tgPanel.findNode("Beta"), 1);
		// Clicking Alpha and Beta takes the count from 3 to 5, and Orphan is never added.
		assertEquals(5, tgPanel.getNodeCount());
		assertNull(tgPanel.findNode("Orphan"));
		assertEquals(4, tgPanel.getEdgeCount());
		String shown = printed(() -> click(tgPanel.findNode("Delta"), 2));
		assertTrue(shown, shown.contains("showDocument: http://wiki.example/space/Delta _blank"));
	}

	@Test
	public void aFailedFetchLeavesTheAppletsPanelEmpty() throws Exception {
		TormeNiaApplet applet = (TormeNiaApplet) new AppletViewer("tormenia.TormeNiaApplet", "fetchURLPrefix=" + GRAPHXML,
				"displayURLPrefix=http://wiki.example/", "snipname=Nowhere").getApplet();
		applet.init();
		assertEquals(0, applet.getVVPanel().getTGPanel().getNodeCount());
	}

	@Test
	public void theReadersPrintEachEdgesLabels() {
		String graph = printed(() -> {
			try {
				GraphXMLReader.main(new String[] {GRAPHXML, "Alpha"});
				VanillaXMLReader.main(new String[] {VANILLA, "Beta"});
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertTrue(graph, graph.contains("Home page --> Alpha project\nAlpha project --> Gamma results\nGamma results --> null\n"));
		assertTrue(graph, graph.contains("Beta notes --> Delta plan\nBeta notes --> null\n"));
	}

	@Test
	public void aLabelReadInChunksIsWhole() {
		GraphXMLReader reader = new GraphXMLReader("", "");
		AttributeListImpl atts = new AttributeListImpl();
		atts.addAttribute("name", "CDATA", "d");
		reader.startElement("node", atts);
		reader.startElement("label", new AttributeListImpl());
		// The label arrives in two chunks, "Delta dr" and then "aft" (three chars from offset 1 of
		// "xaft"), which must join to "Delta draft".
		reader.characters("Delta dr".toCharArray(), 0, 8);
		reader.characters("xaft".toCharArray(), 1, 3);
		reader.endElement("label");
		assertEquals("Delta draft", reader.getNodes().get("d"));
	}
}
