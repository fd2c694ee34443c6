/*
 * Keeps the map's offset in model units and shifts every point by it through a lens. Each change
 * goes through setOffset, which stores the offset, mirrors it negated on the two scroll bars and
 * redraws all nodes. Moving a bar feeds back into setOffset through the shared listener. pan and
 * slowScrollToCenter both compute a new offset and pass it to setOffset.
 */
package com.syviria.graphlayout.interaction;

import com.syviria.graphlayout.Node;
import com.syviria.graphlayout.TGAbstractLens;
import com.syviria.graphlayout.TGLensSet;
import com.syviria.graphlayout.TGPanel;

import java.awt.Point;
import java.awt.event.AdjustmentListener;
import java.awt.geom.Point2D;

import javax.swing.JScrollBar;
import javax.swing.Timer;

/**
 * The offset of the map: a lens that shifts every node, and the horizontal and vertical scroll bars
 * that move it.
 */
public class HVScroll {

	private final TGPanel tgPanel;

	private final DScrollbar horizontalSB = new DScrollbar(JScrollBar.HORIZONTAL);

	private final DScrollbar verticalSB = new DScrollbar(JScrollBar.VERTICAL);

	private final Point2D.Double offset = new Point2D.Double();

	/**
	 * True only while setOffset writes the bars, so the listener ignores the change events those
	 * writes fire instead of re-entering setOffset with truncated whole numbers.
	 */
	private boolean adjusting;

	private Timer scrollTimer;

	private final TGAbstractLens lens = new TGAbstractLens() {
		protected void applyLens(Point2D.Double p) {
			p.x += offset.x;
			p.y += offset.y;
		}

		protected void undoLens(Point2D.Double p) {
			p.x -= offset.x;
			p.y -= offset.y;
		}
	};

	public HVScroll(TGPanel tgp, TGLensSet tgls) {
		tgPanel = tgp;
		// A bar value is the negated offset: a horizontal bar at 50 gives an x offset of -50.
		AdjustmentListener toOffset = e -> {
			if (!adjusting) {
				setOffset(new Point(-horizontalSB.getValue(), -verticalSB.getValue()));
			}
		};
		horizontalSB.addAdjustmentListener(toOffset);
		verticalSB.addAdjustmentListener(toOffset);
	}

	public TGAbstractLens getLens() {
		return lens;
	}

	public DScrollbar getHorizontalSB() {
		return horizontalSB;
	}

	public DScrollbar getVerticalSB() {
		return verticalSB;
	}

	public Point getOffset() {
		return new Point((int) Math.round(offset.x), (int) Math.round(offset.y));
	}

	public void setOffset(Point p) {
		setOffset(p.x, p.y);
	}

	private void setOffset(double x, double y) {
		offset.setLocation(x, y);
		adjusting = true;
		// The cast truncates toward zero, so an offset of 12.7 shows as -12 while the field keeps
		// the fraction.
		horizontalSB.setValue((int) -x);
		verticalSB.setValue((int) -y);
		adjusting = false;
		tgPanel.updateDrawPositions();
	}

	/** Moves the offset so that the map shifts by the mouse's move from one point to the other. */
	public void pan(Point from, Point to) {
		// Both points pass through the same lenses, so the offset cancels and b minus a is the
		// mouse move in model units.
		Point2D.Double a = tgPanel.drawToModel(from), b = tgPanel.drawToModel(to);
		setOffset(offset.x + b.x - a.x, offset.y + b.y - a.y);
	}

	/** Moves the offset in steps until the node is drawn at the panel's centre. */
	public void slowScrollToCenter(final Node node) {
		if (node == null) {
			return;
		}
		// Stops a scroll still running so that two timers do not move the offset at once.
		if (scrollTimer != null) {
			scrollTimer.stop();
		}
		final double startX = offset.x, startY = offset.y;
		final int steps = 10;
		scrollTimer = new Timer(30, null);
		scrollTimer.addActionListener(new java.awt.event.ActionListener() {
			int step = 0;

			public void actionPerformed(java.awt.event.ActionEvent e) {
				step++;
				double share = (double) step / steps;
				// Moves linearly toward the node's negated model position, read on every tick:
				// starting at 0 with the node at 100, tick 3 gives -30.
				setOffset(startX + (-node.nodeX - startX) * share, startY + (-node.nodeY - startY) * share);
				if (step == steps) {
					((Timer) e.getSource()).stop();
				}
			}
		});
		scrollTimer.start();
	}
}
