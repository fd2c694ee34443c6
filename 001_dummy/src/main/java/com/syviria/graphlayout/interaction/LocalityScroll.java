package com.syviria.graphlayout.interaction;

import com.syviria.graphlayout.TGPanel;

import javax.swing.JComboBox;

/**
 * The locality radius: how many edges away from the selected node the map shows; "All" shows every
 * connected node.
 */
public class LocalityScroll {

	private static final String[] RADII = {"1", "2", "3", "4", "5", "All"};

	private final JComboBox<String> localitySB = new JComboBox<String>(RADII);

	public LocalityScroll(final TGPanel tgPanel) {
		localitySB.setSelectedItem("All");
		localitySB.addActionListener(e -> {
			if (tgPanel.getSelect() != null) {
				tgPanel.setLocale(tgPanel.getSelect(), getLocalityRadius());
			}
		});
	}

	public JComboBox<String> getLocalitySB() {
		return localitySB;
	}

	public int getLocalityRadius() {
		String radius = (String) localitySB.getSelectedItem();
		return radius.equals("All") ? Integer.MAX_VALUE : Integer.parseInt(radius);
	}

	public void setLocalityRadius(int radius) {
		localitySB.setSelectedItem(radius < RADII.length ? RADII[Math.max(radius, 1) - 1] : "All");
	}
}
