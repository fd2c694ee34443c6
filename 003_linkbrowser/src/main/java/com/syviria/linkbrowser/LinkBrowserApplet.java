/*
 * Applet that hosts the link browser component in the centre of its content pane. init logs the
 * page parameters, builds the browser and moves it to node "id:00". destroy stops the panel,
 * clears the complete element set and closes the shared server socket. getMessage and setLocale
 * let the page steer the browser to a node.
 */
package com.syviria.linkbrowser;

import java.awt.BorderLayout;

import javax.swing.JApplet;

/**
 * LinkBrowser Applet.
 * 
 */
public class LinkBrowserApplet extends JApplet
{

	private TGLinkBrowser tgLinkBrowser;

	public String getAppletInfo() {
		String s = "";
		s += "*******************************************************************\n";
		s += "*   Argument Graph Browser 0.42  based on TGLinkBrowser            *\n";
		s += "*   (c) 2004                                                      *\n";
		s += "*   Author: Sam Placeholder              Email: sam@mail.example  *\n";
		s += "*******************************************************************\n";
		return s;
	}

	public void init() {
		
		System.runFinalization();
		System.out.println(getAppletInfo());
		// Parameters that are absent print as "null".
		Rem.out("The Session:"+getParameter("session")+" host:"+getParameter("remotehost")+" loading:"+getParameter("initialXmlFile"));
		
		getContentPane().setLayout(new BorderLayout());
		setSize(500,500);
		tgLinkBrowser = new TGLinkBrowser(this);

		
		getContentPane().add(tgLinkBrowser, BorderLayout.CENTER);
		// setLocale delegates to tgLinkBrowser, so it can only run after the browser is built.
		setLocale("id:00");
		
	}
	
	public void destroy(){
		System.out.println("buybuy");
		tgLinkBrowser.tgPanel.stopForGood(); 
		tgLinkBrowser.completeEltSet.clearAll();
		ClientCom.terminate();		// the host ends the program; the applet releases its session
		}
		
		
	/**
	 * Moves the browser to the given node.
	 * @param nodeName node id, e.g. "id:45"
	 */
	 public void setLocale(String nodeName) {
	 	tgLinkBrowser.setLocale(nodeName,1);
		}
		
	public void getMessage(String nodeName)  {
			Rem.out("I HAVE MESSAGE:"+nodeName);
			// The page passes a bare number, so "45" becomes "id:45".
			tgLinkBrowser.goToNode("id:"+nodeName);
	} 

}
