/* STAND-IN for the note-taking host's SDK (see NTObject): a notebook, read from an outline file. */
package com.aquaminds.notetaker;

import java.awt.EventQueue;
import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NTNotebook extends NTObject {

	private final List<NotebookEventListener> listeners = new CopyOnWriteArrayList<NotebookEventListener>();

	NTNotebook(String text) {
		super(text);
	}

	public void addNotebookEventListener(NotebookEventListener listener) {
		listeners.add(listener);
	}

	void fireNotebookChanged() {
		for (NotebookEventListener listener : listeners) {
			listener.notebookChanged(new EventObject(this));
		}
	}

	public Font getEntryFont() {
		return new Font("SansSerif", Font.PLAIN, 12);
	}

	/**
	 * Reads an outline: lines "notebook <title>", "section <title>", "page <title>", "background
	 * #rrggbb" (the page's), and entries "- <text>", or "* <text>" for a selected one, indented by
	 * two spaces for each level below the page. Empty lines and lines starting with # are skipped.
	 */
	static NTNotebook read(BufferedReader in) throws IOException {
		NTNotebook notebook = new NTNotebook("Notebook");
		NTObject section = null;
		NTPage page = null;
		List<NTObject> levels = new ArrayList<NTObject>();
		for (String line; (line = in.readLine()) != null;) {
			String trimmed = line.trim();
			String text = trimmed.substring(trimmed.indexOf(' ') + 1).trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#")) {
				continue;
			} else if (trimmed.startsWith("notebook ")) {
				notebook.setText(text);
			} else if (trimmed.startsWith("section ")) {
				notebook.add(section = new NTObject(text));
			} else if (trimmed.startsWith("page ")) {
				section.add(page = new NTPage(text));
				levels.clear();
				levels.add(page);
			} else if (trimmed.startsWith("background ")) {
				page.background = Color.decode(text);
			} else {
				int level = Math.min(line.indexOf(trimmed) / 2 + 1, levels.size());
				NTEntry entry = new NTEntry(text, trimmed.startsWith("*"));
				levels.get(level - 1).add(entry);
				levels.subList(level, levels.size()).clear();
				levels.add(entry);
			}
		}
		return notebook;
	}

	/** The page of that title, or the first page when the title is null. */
	NTPage findPage(String title) {
		for (NTObject section : getChildren()) {
			for (NTObject page : section.getChildren()) {
				if (title == null || title.equals(page.getText())) {
					return (NTPage) page;
				}
			}
		}
		return null;
	}

	/**
	 * Applies the edits the host's user types, one a line: "<web id> text <new text>", "<web id>
	 * add <text>" (a section, page or entry below it), "<web id> select", "<web id> unselect".
	 */
	void readEdits(final InputStream input) {
		Thread reading = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(input))) {
				for (String line; (line = in.readLine()) != null;) {
					final String[] words = line.trim().split(" ", 3);
					EventQueue.invokeLater(() -> {
						try {
							NTObject object = find(words[0]);
							if (words[1].equals("text")) {
								object.setText(words[2]);
							} else if (words[1].equals("add")) {
								object.add(object == this ? new NTObject(words[2]) : object.parent == this ? new NTPage(words[2]) : new NTEntry(words[2], false));
							} else {
								((NTEntry) object).setSelected(words[1].equals("select"));
							}
						} catch (RuntimeException e) {
							System.out.println("edit not understood: " + e);
						}
					});
				}
			} catch (IOException e) {
				System.out.println(e);
			}
		});
		reading.setDaemon(true);
		reading.start();
	}
}
