/* STAND-IN for the note-taking host's SDK (see NTObject): an entry of a page, with child entries. */
package com.aquaminds.notetaker;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@SuppressWarnings("deprecation")
public class NTEntry extends NTObject {

	private boolean selected;

	public NTEntry(String text, boolean selected) {
		super(text);
		this.selected = selected;
	}

	/**
	 * The entry that holds the applet: it reads the notebook outline that the applet's "notebook"
	 * parameter names (see NTNotebook.read) and sits on the page the "page" parameter names, or the
	 * first page. With the system property notetaker.console set, edits are read from the console.
	 * The host saves the applet (its save()) when the program ends, as it saves its page.
	 */
	public static NTEntry getHostEntry(Applet applet) throws NoteTakerException {
		String name = applet.getParameter("notebook");
		if (name == null) {
			throw new NoteTakerException("no host: the applet has no notebook parameter");
		}
		NTNotebook notebook;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(applet.getDocumentBase(), name).openStream(), StandardCharsets.UTF_8))) {
			notebook = NTNotebook.read(in);
		} catch (IOException e) {
			throw new NoteTakerException("no host: " + e);
		}
		NTPage page = notebook.findPage(applet.getParameter("page"));
		if (page == null) {
			throw new NoteTakerException("no host: the notebook has no such page");
		}
		NTEntry host = new NTEntry(applet.getClass().getSimpleName(), false);
		host.parent = page;
		if (Boolean.getBoolean("notetaker.console")) {
			notebook.readEdits(System.in);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				applet.getClass().getMethod("save").invoke(applet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		return host;
	}

	public NTPage getPage() {
		return parent instanceof NTPage ? (NTPage) parent : ((NTEntry) parent).getPage();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		boolean old = this.selected;
		this.selected = selected;
		firePropertyChange("selected", old, selected);
	}

	public NTEntry[] getChildEntries() {
		NTObject[] children = getChildren();
		return Arrays.copyOf(children, children.length, NTEntry[].class);
	}

	/** Prints what the host would show. */
	public void show() {
		System.out.println("show entry " + getWebNotebookId() + ": " + getText());
	}
}
