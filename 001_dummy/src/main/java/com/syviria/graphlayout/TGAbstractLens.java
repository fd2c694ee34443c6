package com.syviria.graphlayout;

import java.awt.geom.Point2D;

/**
 * One step of the way from a node's model position to its draw position.
 */
public abstract class TGAbstractLens {

	/** Turns the point one step toward the draw position. */
	protected abstract void applyLens(Point2D.Double p);

	/** Turns the point one step back toward the model position. */
	protected abstract void undoLens(Point2D.Double p);
}
