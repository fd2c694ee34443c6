/*
 * Tests GLPanel end to end on the demo corpus resource and on generated corpora. It covers node
 * and edge counts, community colours and toggle buttons, filtering by search, date and community,
 * expanding bird-view nodes on big input, etalon colouring, the edge-colouring item and the key
 * listener. The panel built in setup is a shared static, so filter state set by one test stays in
 * place for the others. Tests that build their own panel call stopForGood when done.
 */
package com.syviria.graphlayout;

import static org.junit.Assert.*;

import com.syviria.graphlayout.interaction.GLNavigateUI;
import com.syviria.graphlayout.interaction.UsingKeyListener;

import dummy.name.nlputils.NLPUtils;
import dummy.name.utils.ReducedMemVTM.Calculation;
import dummy.name.utils.ReducedMemVTM.Metric;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.BeforeClass;
import org.junit.Test;

public class GLPanelTest {

	private static GLPanel glPanel;

	@BeforeClass
	public static void buildTheMapAsMainDoes() throws Exception {
		// This uses the same arguments as the panels the later tests build.
		glPanel = new GLPanel(NLPUtils.getInputStreamFromURLOrClasspathOrFileSystem("aac_keyphrases_extended_full.out"),
				"aac", false, 3, 10, Calculation.PRODUCT, Metric.PROBABILITY, 1200, 1000);
		// The map is built on another thread, so this polls at most 100 times, 100 ms apart (about
		// 10 s), until an edge appears. If none appears the setup still returns, and the tests
		// then fail on their counts.
		for (int wait = 0; wait < 100 && glPanel.getTGPanel().getEdgeCount() == 0; wait++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Walks the component tree depth first, in getComponents order, and recurses into every
	 * Container, matches included. It keeps only components whose class is exactly type, so
	 * subclasses are left out. Indexes such as field(0) therefore depend on the order of the
	 * layout.
	 */
	static <T extends Component> List<T> find(Container in, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : in.getComponents()) {
			if (c.getClass() == type) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/**
	 * Counts the nodes whose isVisible is true, whatever their type.
	 */
	static int shown(TGPanel tgPanel) {
		int shown = 0;
		for (Iterator<Node> it = tgPanel.getAllNodes(); it.hasNext();) {
			shown += it.next().isVisible() ? 1 : 0;
		}
		return shown;
	}

	JTextField field(int index) {
		return find(glPanel, JTextField.class).get(index);		// from date, to date, search
	}

	@Test
	public void drawsTheDocumentsColouredByCommunity() {
		TGPanel tgPanel = glPanel.getTGPanel();
		assertEquals(40, tgPanel.getNodeCount());
		assertTrue(tgPanel.getEdgeCount() >= 60);
		// In the demo corpus, documents five apart share a community and neighbouring documents do
		// not, so 0 and 5 must share a colour while 0 and 1 differ.
		assertEquals(tgPanel.findNode("0").getBackColor(), tgPanel.findNode("5").getBackColor());
		assertNotEquals(tgPanel.findNode("0").getBackColor(), tgPanel.findNode("1").getBackColor());
		List<JToggleButton> communities = find(glPanel, JToggleButton.class);
		assertEquals(5, communities.size());
		assertTrue(communities.get(0).getText().endsWith("(8 docs)"));
		// The search field starts with this placeholder text.
		assertEquals("search box", field(2).getText());
	}

	@Test
	public void searchesDatesAndCommunityButtonsNarrowTheMap() {
		TGPanel tgPanel = glPanel.getTGPanel();
		field(2).setText("word alignment");
		glPanel.searchFilter();
		assertEquals(7, shown(tgPanel));
		field(2).setText("word alignment or treebank");
		glPanel.searchFilter();
		assertEquals(15, shown(tgPanel));		// seven and eight documents
		field(2).setText("word alignment and bleu score");
		glPanel.searchFilter();
		// "and" gives an intersection, which must be non-empty and smaller than the seven
		// word-alignment documents.
		assertTrue(shown(tgPanel) > 0 && shown(tgPanel) < 7);
		// Setting the field back to the placeholder text removes the search filter, so all 40
		// nodes show again.
		field(2).setText("search box");
		glPanel.searchFilter();
		assertEquals(40, shown(tgPanel));
		field(0).setText("2005.02.05.");
		field(1).setText("2005.12.19.");
		glPanel.searchFilter();
		// This is the same five-document range that ReducedMemVTMTest checks through
		// filterForDates.
		assertEquals(5, shown(tgPanel));
		// The to-date is widened to the corpus's last date before the click, so only the community
		// filter narrows the map: 40 − 8 = 32 for the first button's eight documents.
		field(1).setText("2012.03.10.");
		JToggleButton first = find(glPanel, JToggleButton.class).get(0);
		first.doClick();
		assertEquals(32, shown(tgPanel));
		assertFalse(tgPanel.findNode("0").isVisible());
		first.doClick();
		assertEquals(40, shown(tgPanel));
	}

	/** A corpus of documents in three keyphrase topics, the document d with the id W(5 + d % years)-dddd. */
	static ByteArrayInputStream corpus(int documents, int years) {
		// The index d % 3 picks the topic, and each topic gives two keyphrase lines.
		String[][] topics = {{"align_word", "bleu_score"}, {"treebank", "constitu_tree"}, {"speech_synthesi", "adapt_speaker"}};
		StringBuilder corpus = new StringBuilder();
		for (int d = 0; d < documents; d++) {
			String id = String.format("W%02d-%04d", 5 + d % years, d);
			// For example, d = 10 with years = 8 gives id W07-0010, date 11 Mar 2007 and topic 1
			// (treebank, constitu_tree). The id's year uses d % years, while the date's year
			// always uses d % 8.
			corpus.append("aac/" + id + ".pdf_\t1000\tx\t" + (1 + d % 28) + " Mar " + (2005 + d % 8) + "\tTitle " + d + "\t" + id + "\n");
			for (String key : topics[d % 3]) {
				// Underscores in the key become spaces inside the braces, so align_word is written
				// as {align word=2}.
				corpus.append(key + "\t0.1\t0.2\t0.5\t0\t0\t{" + key.replace('_', ' ') + "=2}\n");
			}
		}
		return new ByteArrayInputStream(corpus.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Polls up to 300 times, 100 ms apart (about 30 s), for a mouse listener whose class is nested
	 * in GLPanel, meaning its name starts with "GLPanel$". If several match, the last one is kept.
	 * It returns null if the time runs out.
	 */
	static MouseListener expanderOnceBuilt(TGPanel tgPanel) throws InterruptedException {
		MouseListener expander = null;
		for (int wait = 0; wait < 300 && expander == null; wait++) {		// the listener comes last, once the map is built
			Thread.sleep(100);
			for (MouseListener listener : tgPanel.getMouseListeners()) {
				expander = listener.getClass().getName().startsWith(GLPanel.class.getName() + "$") ? listener : expander;
			}
		}
		return expander;
	}

	@Test
	public void aBigCorpusStartsWithOneBirdViewNodeACommunityAndExpandsOneOnAConfirmedClick() throws Exception {
		GLPanel big = new GLPanel(corpus(GLPanel.BIG_INPUT_SIZE + 10, 8),
				"aac", false, 3, 10, Calculation.PRODUCT, Metric.PROBABILITY, 1200, 1000);
		TGPanel tgPanel = big.getTGPanel();
		MouseListener expander = expanderOnceBuilt(tgPanel);
		List<JToggleButton> communities = find(big, JToggleButton.class);
		List<Node> birdViews = new ArrayList<Node>();
		for (Iterator<Node> it = tgPanel.getAllNodes(); it.hasNext();) {
			Node n = it.next();
			// Nodes of type 1 are the bird-view nodes. Each must be visible and coloured other
			// than white.
			if (n.getType() == 1) {
				birdViews.add(n);
				assertTrue(n.isVisible());
				assertNotEquals(Color.WHITE, n.getBackColor());
			}
		}
		assertEquals(communities.size(), birdViews.size());
		assertEquals(birdViews.size(), shown(tgPanel));		// no document shows

		// The test sets the hovered node and okOption by hand, then sends a single left click
		// straight to the listener, without real mouse input.
		tgPanel.mouseOverN = birdViews.get(0);
		GLNavigateUI.okOption = true;
		expander.mouseClicked(new MouseEvent(tgPanel, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK, 0, 0, 1, false, MouseEvent.BUTTON1));
		// This turns the bird-view node id into a button index by subtracting the document count.
		// For example, id BIG_INPUT_SIZE + 12 gives button 2.
		int community = Integer.parseInt(birdViews.get(0).getID()) - (GLPanel.BIG_INPUT_SIZE + 10);
		// Expansion finishes asynchronously, so this waits up to about 10 s for the button label
		// to change.
		for (int wait = 0; wait < 100 && !find(big, JToggleButton.class).get(community).getText().startsWith("EXPANDED: "); wait++) {
			Thread.sleep(100);
		}
		String expanded = find(big, JToggleButton.class).get(community).getText();
		assertTrue(expanded, expanded.startsWith("EXPANDED: "));
		// The regex takes N from a label ending in "(N docs)".
		String docs = expanded.replaceAll(".*\\((\\d+) docs\\)$", "$1");
		// After expansion the other bird views stay, the expanded one is hidden, and its N
		// documents show.
		assertEquals(birdViews.size() - 1 + Integer.parseInt(docs), shown(tgPanel));
		assertFalse(birdViews.get(0).isVisible());
		tgPanel.stopForGood();
	}

	@Test
	public void etalonColouringHasAButtonATopicWhetherTheTopicsAreFewerOrMoreThanTheDetectedCommunities() throws Exception {
		// With years = 1 every id starts with W05-, and this test expects exactly one button.
		GLPanel oneTopic = new GLPanel(corpus(30, 1), "aac", true, 3, 10, Calculation.PRODUCT, Metric.PROBABILITY, 1200, 1000);
		for (int wait = 0; wait < 100 && oneTopic.getTGPanel().getEdgeCount() == 0; wait++) {
			Thread.sleep(100);
		}
		assertEquals(1, find(oneTopic, JToggleButton.class).size());
		oneTopic.getTGPanel().stopForGood();

		GLPanel big = new GLPanel(corpus(GLPanel.BIG_INPUT_SIZE + 10, 8), "aac", true, 3, 10, Calculation.PRODUCT, Metric.PROBABILITY, 1200, 1000);
		TGPanel tgPanel = big.getTGPanel();
		expanderOnceBuilt(tgPanel);
		List<JToggleButton> topics = find(big, JToggleButton.class);
		// With eight id years, the eight-year corpus gives more buttons than three.
		assertTrue(topics.size() > 3);		// more topics than the three detected communities
		topics.get(topics.size() - 1).doClick();		// hides the last topic
		// The node of the last topic has the document count plus that button's index as its id.
		assertFalse(tgPanel.findNode(Integer.toString(GLPanel.BIG_INPUT_SIZE + 10 + topics.size() - 1)).isVisible());
		assertEquals(topics.size() - 1, shown(tgPanel));
		tgPanel.stopForGood();
	}

	@Test
	public void theEdgeColouringItemSetsTheColouring() {
		// The item and the flag are both static, so this test expects the flag to start false and
		// leaves it false after the second click.
		GLPanel.edgesColorItem.doClick();
		assertTrue(GLPanel.edgeColoring);
		GLPanel.edgesColorItem.doClick();
		assertFalse(GLPanel.edgeColoring);
	}

	@Test
	public void printsEachKeyTypedOnThePanel() {
		TGPanel tgPanel = new TGPanel();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The PrintStream flushes automatically, so the buffer holds the output as soon as the
		// listener prints it.
		System.setOut(new PrintStream(printed, true));
		try {
			new UsingKeyListener(tgPanel);
			for (KeyListener listener : tgPanel.getKeyListeners()) {
				// A KEY_TYPED event with the character 'q' is handed directly to every key
				// listener on the panel.
				listener.keyTyped(new KeyEvent(tgPanel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'q'));
			}
		} finally {
			// System.out is restored in finally, so a failure here still leaves the real console
			// in place for later tests.
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Key: q"));
	}
}
