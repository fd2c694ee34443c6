/*
 * Tests TGPanel on small hand-built chains of nodes: the layout settling, the locality limit,
 * drawing through lenses, duplicate edges and ids, and the node under the mouse staying still.
 * Most tests call stopForGood so that the layout thread can no longer move nodes while they assert
 * positions.
 */
package com.syviria.graphlayout;

import static org.junit.Assert.*;

import com.syviria.graphlayout.interaction.HVScroll;
import com.syviria.graphlayout.interaction.ZoomScroll;

import java.awt.Point;
import java.awt.event.MouseEvent;

import org.junit.Test;

public class TGPanelTest {

	/**
	 * Places nodes n0 to n(length−1) 60 apart on x and joins each to the one before it with a
	 * directed edge of default length.
	 */
	static Node[] chain(TGPanel tgPanel, int length) throws TGException {
		Node[] nodes = new Node[length];
		for (int i = 0; i < length; i++) {
			nodes[i] = new Node("n" + i, "node " + i);
			nodes[i].nodeX = 60 * i;
			tgPanel.addNode(nodes[i]);
			if (i > 0) {
				tgPanel.addEdge(nodes[i - 1], nodes[i], Edge.DEFAULT_LENGTH);
			}
		}
		return nodes;
	}

	@Test
	public void theLayoutSpreadsTheNodesAndComesToRest() throws Exception {
		TGPanel tgPanel = new TGPanel();
		Node[] nodes = chain(tgPanel, 4);
		// Waits at most 300 × 20 ms = 6 s for the layout to stop moving. It then checks that 100
		// ms more leaves node 3 exactly in place.
		for (int wait = 0; wait < 300 && tgPanel.isMoving(); wait++) {
			Thread.sleep(20);
		}
		assertFalse(tgPanel.isMoving());
		double x = nodes[3].nodeX;
		Thread.sleep(100);
		assertEquals(x, nodes[3].nodeX, 0);
		for (int i = 1; i < 4; i++) {
			double d = Math.hypot(nodes[i].nodeX - nodes[i - 1].nodeX, nodes[i].nodeY - nodes[i - 1].nodeY);
			assertTrue("distance " + d, d > 40 && d < 200);
		}
		tgPanel.stopForGood();
	}

	@Test
	public void theLocalityKeepsTheNodesWithinTheRadius() throws Exception {
		TGPanel tgPanel = new TGPanel();
		tgPanel.setSize(400, 100);
		// The layout is stopped before the nodes are added, so visibility changes alone decide the
		// checks below.
		tgPanel.stopForGood();
		Node[] nodes = chain(tgPanel, 4);
		// Locality radius 1 around n1 keeps n0, n1 and n2 and hides n3, which is two edges away.
		tgPanel.setLocale(nodes[1], 1);
		assertTrue(nodes[0].isVisible() && nodes[1].isVisible() && nodes[2].isVisible());
		assertFalse(nodes[3].isVisible());
		nodes[3].setVisible(true);
		nodes[0].setVisible(false);
		// After visibility is flipped by hand, this syncs the locality with it, so hit-testing
		// finds n3 and no longer finds n0.
		tgPanel.updateLocalityFromVisibility();
		assertEquals(nodes[3], tgPanel.findNodeAt(new Point(nodes[3].getX() + 1, nodes[3].getY() + 1)));
		assertNull(tgPanel.findNodeAt(new Point(nodes[0].getX() + 1, nodes[0].getY() + 1)));
	}

	@Test
	public void drawsThroughTheLensesInTheirOrder() throws Exception {
		TGPanel tgPanel = new TGPanel();
		tgPanel.setSize(400, 200);
		TGLensSet lenses = new TGLensSet();
		HVScroll hvScroll = new HVScroll(tgPanel, lenses);
		ZoomScroll zoomScroll = new ZoomScroll(tgPanel);
		lenses.addLens(hvScroll.getLens());
		lenses.addLens(zoomScroll.getLens());
		lenses.addLens(tgPanel.getAdjustOriginLens());
		tgPanel.setLensSet(lenses);
		Node node = new Node("a", "a");
		node.nodeX = 10;
		tgPanel.addNode(node);
		tgPanel.stopForGood();
		hvScroll.setOffset(new Point(5, 0));
		zoomScroll.setZoomValue(10);
		// The lenses apply in the order they were added. The x of 10 shifted by the offset of 5 is
		// 15, then zoom 10 gives factor 2^(10/10) = 2, so 30, then the origin lens adds the panel
		// centre 200: 230.
		assertEquals(200 + 30, node.getX() + node.getWidth() / 2);
		assertEquals(100, node.getY() + node.getHeight() / 2);
		// The reverse runs the lenses backwards: (200, 120) minus the centre is (0, 20), halved is
		// (0, 10), then minus the offset 5 gives (−5, 10).
		tgPanel.moveNodeTo(node, new Point(200, 120));
		assertEquals(-5, node.nodeX, 1e-9);
		assertEquals(10, node.nodeY, 1e-9);
	}

	@Test
	public void aRepeatedEdgeIsTheOneAlreadyThere() throws Exception {
		TGPanel tgPanel = new TGPanel();
		tgPanel.stopForGood();
		Node[] nodes = chain(tgPanel, 2);
		Edge edge = tgPanel.getAllEdges().next();
		tgPanel.stopDamper();
		// Adding the same ordered pair again returns the existing edge, and after stopDamper it
		// does not set the layout moving.
		assertSame(edge, tgPanel.addEdge(nodes[0], nodes[1], Edge.DEFAULT_LENGTH));
		assertEquals(1, tgPanel.getEdgeCount());
		assertFalse(tgPanel.isMoving());
		tgPanel.addEdge(nodes[1], nodes[0], Edge.DEFAULT_LENGTH);		// the pair is directed
		assertEquals(2, tgPanel.getEdgeCount());
	}

	@Test
	public void theLayoutKeepsTheNodeUnderTheMouseStill() throws Exception {
		TGPanel tgPanel = new TGPanel();
		tgPanel.setSize(400, 200);
		Node[] nodes = chain(tgPanel, 2);
		Point over = new Point(nodes[0].getX() + 2, nodes[0].getY() + 2);
		// The move event over n0 makes it the node under the mouse. During the next 200 ms the
		// layout must leave it exactly in place while n1 shifts by more than 1.
		tgPanel.dispatchEvent(new MouseEvent(tgPanel, MouseEvent.MOUSE_MOVED, 0, 0, over.x, over.y, 0, false));
		double x = nodes[0].nodeX, y = nodes[0].nodeY, other = nodes[1].nodeX;
		Thread.sleep(200);
		tgPanel.stopForGood();
		assertEquals(x, nodes[0].nodeX, 0);
		assertEquals(y, nodes[0].nodeY, 0);
		assertNotEquals(other, nodes[1].nodeX, 1);
	}

	@Test(expected = TGException.class)
	public void refusesASecondNodeWithTheSameId() throws Exception {
		TGPanel tgPanel = new TGPanel();
		tgPanel.addNode(new Node("same", "one"));
		// The layout is stopped before the duplicate is added, so the expected TGException comes
		// from the id check alone.
		tgPanel.stopForGood();
		tgPanel.addNode(new Node("same", "two"));
	}
}
