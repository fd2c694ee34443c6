package com.syviria.graphlayout;

import static org.junit.Assert.*;

import com.syviria.graphlayout.interaction.UsingKeyListener;

import dummy.name.nlputils.NLPUtils;
import dummy.name.utils.ReducedMemVTM.Calculation;
import dummy.name.utils.ReducedMemVTM.Metric;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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
		glPanel = new GLPanel(NLPUtils.getInputStreamFromURLOrClasspathOrFileSystem("aac_keyphrases_extended_full.out"),
				"aac", false, 3, 10, Calculation.PRODUCT, Metric.PROBABILITY, 1200, 1000);
		for (int wait = 0; wait < 100 && glPanel.getTGPanel().getEdgeCount() == 0; wait++) {
			Thread.sleep(100);
		}
	}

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
		assertEquals(tgPanel.findNode("0").getBackColor(), tgPanel.findNode("5").getBackColor());
		assertNotEquals(tgPanel.findNode("0").getBackColor(), tgPanel.findNode("1").getBackColor());
		List<JToggleButton> communities = find(glPanel, JToggleButton.class);
		assertEquals(5, communities.size());
		assertTrue(communities.get(0).getText().endsWith("(8 docs)"));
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
		assertTrue(shown(tgPanel) > 0 && shown(tgPanel) < 7);
		field(2).setText("search box");
		glPanel.searchFilter();
		assertEquals(40, shown(tgPanel));
		field(0).setText("2005.02.05.");
		field(1).setText("2005.12.19.");
		glPanel.searchFilter();
		assertEquals(5, shown(tgPanel));
		field(1).setText("2012.03.10.");
		JToggleButton first = find(glPanel, JToggleButton.class).get(0);
		first.doClick();
		assertEquals(32, shown(tgPanel));
		assertFalse(tgPanel.findNode("0").isVisible());
		first.doClick();
		assertEquals(40, shown(tgPanel));
	}

	@Test
	public void theEdgeColouringItemSetsTheColouring() {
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
		System.setOut(new PrintStream(printed, true));
		try {
			new UsingKeyListener(tgPanel);
			for (KeyListener listener : tgPanel.getKeyListeners()) {
				listener.keyTyped(new KeyEvent(tgPanel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'q'));
			}
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Key: q"));
	}
}
