/* STAND-IN for the note-taking host's SDK (see NTObject): what it throws when there is no host. */
package com.aquaminds.notetaker;

public class NoteTakerException extends Exception {

	public NoteTakerException(String message) {
		super(message);
	}
}
