/*
 * Rotates the map as a lens. The slider holds an angle in whole degrees, starting at 0. applyLens
 * turns a point about the origin by that angle and undoLens turns it by the negated angle, so the
 * two undo each other. Every slider change asks the panel to recompute its draw positions.
 */
package com.syviria.graphlayout.interaction;

import com.syviria.graphlayout.TGAbstractLens;
import com.syviria.graphlayout.TGPanel;

import java.awt.geom.Point2D;

import javax.swing.JSlider;

/**
 * The rotation of the map: a lens that turns it around the origin by the slider's angle in degrees.
 */
public class RotateScroll {

	/**
	 * The range from -179 to 180 holds each whole degree of a full turn exactly once.
	 */
	private final JSlider rotateSB = new JSlider(JSlider.HORIZONTAL, -179, 180, 0);

	private final TGAbstractLens lens = new TGAbstractLens() {
		protected void applyLens(Point2D.Double p) {
			turn(p, Math.toRadians(getRotationAngle()));
		}

		protected void undoLens(Point2D.Double p) {
			turn(p, -Math.toRadians(getRotationAngle()));
		}
	};

	public RotateScroll(final TGPanel tgPanel) {
		rotateSB.addChangeListener(e -> tgPanel.updateDrawPositions());
	}

	/**
	 * This applies the 2D rotation matrix. The new x goes into a local first because p.y still
	 * needs the old p.x. For example, (1, 0) turned by π/2 becomes (0, 1), up to rounding.
	 */
	private static void turn(Point2D.Double p, double angle) {
		double x = p.x * Math.cos(angle) - p.y * Math.sin(angle);
		p.y = p.x * Math.sin(angle) + p.y * Math.cos(angle);
		p.x = x;
	}

	public TGAbstractLens getLens() {
		return lens;
	}

	public JSlider getRotateSB() {
		return rotateSB;
	}

	public int getRotationAngle() {
		return rotateSB.getValue();
	}

	public void initRotationAngle(int angle) {
		rotateSB.setValue(angle);
	}
}
