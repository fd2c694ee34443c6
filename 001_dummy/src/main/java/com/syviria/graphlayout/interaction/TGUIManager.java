package com.syviria.graphlayout.interaction;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the user interfaces by name; one of them is active at a time.
 */
public class TGUIManager {

	private final Map<String, TGUserInterface> uis = new HashMap<String, TGUserInterface>();

	private TGUserInterface active;

	public void addUI(TGUserInterface ui, String name) {
		uis.put(name, ui);
	}

	public void activate(String name) {
		if (active != null) {
			active.deactivate();
		}
		active = uis.get(name);
		if (active != null) {
			active.activate();
		}
	}
}
