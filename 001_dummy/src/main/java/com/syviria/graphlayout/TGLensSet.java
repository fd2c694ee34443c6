package com.syviria.graphlayout;

import java.awt.geom.Point2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The lenses a panel draws through, applied in the order they were added.
 */
public class TGLensSet {

	private final List<TGAbstractLens> lenses = new CopyOnWriteArrayList<TGAbstractLens>();

	public void addLens(TGAbstractLens lens) {
		lenses.add(lens);
	}

	/** Model position to draw position. */
	public Point2D.Double convRealToDraw(double x, double y) {
		Point2D.Double p = new Point2D.Double(x, y);
		for (TGAbstractLens lens : lenses) {
			lens.applyLens(p);
		}
		return p;
	}

	/** Draw position to model position. */
	public Point2D.Double convDrawToReal(double x, double y) {
		Point2D.Double p = new Point2D.Double(x, y);
		for (int i = lenses.size() - 1; i >= 0; i--) {
			lenses.get(i).undoLens(p);
		}
		return p;
	}
}
