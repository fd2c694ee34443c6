/*
 * STAND-IN for the note-taking host's SDK, which cannot be had here. A notebook holds sections,
 * a section pages, a page entries and an entry child entries. Each object's web id is the path of
 * its 1-based places ("" for the notebook, "1.2" for a section's second page). Setters fire the
 * property changes the host fires: "text", a page's "entries", an entry's "selected".
 */
package com.aquaminds.notetaker;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

public class NTObject {

	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

	private final List<NTObject> children = new ArrayList<NTObject>();

	NTObject parent;

	private String text;

	NTObject(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		String old = this.text;
		this.text = text;
		changes.firePropertyChange("text", old, text);
	}

	public NTObject[] getChildren() {
		return children.toArray(new NTObject[0]);
	}

	/** Adds a child: an entry changes its page's "entries", a section or page fires a notebook event. */
	public void add(NTObject child) {
		child.parent = this;
		children.add(child);
		if (child instanceof NTEntry) {
			NTPage page = ((NTEntry) child).getPage();
			page.firePropertyChange("entries", null, page.getChildren());
		} else {
			notebook().fireNotebookChanged();
		}
	}

	NTNotebook notebook() {
		return parent == null ? (NTNotebook) this : parent.notebook();
	}

	public String getWebNotebookId() {
		if (parent == null) {
			return "";
		}
		String place = "" + (parent.children.indexOf(this) + 1);
		return parent.parent == null ? place : parent.getWebNotebookId() + "." + place;
	}

	/** The child at a web id below this object. */
	NTObject find(String webId) {
		NTObject object = this;
		for (String place : webId.split("\\.")) {
			object = object.children.get(Integer.parseInt(place) - 1);
		}
		return object;
	}

	void firePropertyChange(String name, Object oldValue, Object newValue) {
		changes.firePropertyChange(name, oldValue, newValue);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		changes.addPropertyChangeListener(name, listener);
	}

	public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
		changes.removePropertyChangeListener(name, listener);
	}
}
