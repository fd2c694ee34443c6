package com.syviria.graphlayout.interaction;

import com.syviria.graphlayout.TGAbstractLens;
import com.syviria.graphlayout.TGPanel;

import java.awt.geom.Point2D;

import javax.swing.JScrollBar;

/**
 * The zoom of the map: a lens that scales it around the origin by 2 to the power of a tenth of the
 * scroll bar's value.
 */
public class ZoomScroll {

	private final JScrollBar zoomSB = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, -31, 20);

	private final TGAbstractLens lens = new TGAbstractLens() {
		protected void applyLens(Point2D.Double p) {
			p.x *= factor();
			p.y *= factor();
		}

		protected void undoLens(Point2D.Double p) {
			p.x /= factor();
			p.y /= factor();
		}
	};

	public ZoomScroll(final TGPanel tgPanel) {
		zoomSB.addAdjustmentListener(e -> tgPanel.updateDrawPositions());
	}

	private double factor() {
		return Math.pow(2, zoomSB.getValue() / 10.0);
	}

	public TGAbstractLens getLens() {
		return lens;
	}

	public JScrollBar getZoomSB() {
		return zoomSB;
	}

	public int getZoomValue() {
		return zoomSB.getValue();
	}

	public void setZoomValue(int value) {
		zoomSB.setValue(value);
	}

	public void initZoomValue(int value) {
		setZoomValue(value);
	}
}
