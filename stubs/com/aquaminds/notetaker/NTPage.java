/* STAND-IN for the note-taking host's SDK (see NTObject): a page, whose children are its entries. */
package com.aquaminds.notetaker;

import java.awt.Color;

public class NTPage extends NTObject {

	Color background = Color.white;

	private boolean edited;

	public NTPage(String text) {
		super(text);
	}

	public NTNotebook getNotebook() {
		return notebook();
	}

	public NTObject getSection() {
		return parent;
	}

	public Color getBackground() {
		return background;
	}

	/** Marks the page edited, so the host would save it. */
	public void setEdited() {
		if (!edited) {
			System.out.println("page edited: " + getText());
		}
		edited = true;
	}

	/** Prints what the host would show. */
	public void show() {
		System.out.println("show page " + getWebNotebookId() + ": " + getText());
	}
}
