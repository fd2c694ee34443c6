/* STAND-IN for the note-taking host's SDK (see NTObject): told when a notebook gains a section or a page. */
package com.aquaminds.notetaker;

import java.util.EventListener;
import java.util.EventObject;

public interface NotebookEventListener extends EventListener {

	void notebookChanged(EventObject event);
}
