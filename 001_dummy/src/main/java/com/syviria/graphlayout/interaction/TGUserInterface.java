package com.syviria.graphlayout.interaction;

/**
 * A way of working with the map that TGUIManager switches on and off.
 */
public abstract class TGUserInterface {

	public abstract void activate();

	public abstract void deactivate();
}
