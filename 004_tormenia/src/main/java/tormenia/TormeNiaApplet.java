/*
 * Applet form of the frame viewer: init builds the panel and maps and merges the first snip's
 * GraphXML through fetchAndMerge. Unlike the frame, it tracks edgesSeen so a given source and
 * target pair is added once across all merges. showInBrowser asks the browser to open the page in
 * a new window.
 */
package tormenia;

import com.syviria.graphlayout.GLPanel;
import com.syviria.graphlayout.Node;

import java.awt.BorderLayout;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JApplet;

/** 
 * synerge TormeNiaApplet - Applet that shows the graph read by GraphXMLReader.
 * Applet parameters: fetchURLPrefix, displayURLPrefix, snipname.
 */

public class TormeNiaApplet extends JApplet {
  /**
   * edgesSeen is created with the object, while the other two maps wait for init; its keys join
   * source and target with a colon, such as "a:b", so "b:a" counts as a separate edge.
   */
  HashMap nodePointers, nodeLabels, edgesSeen = new HashMap();
  String fetchURLPrefix, displayURLPrefix;
  GLPanel vvPanel;
  
  public HashMap getNodePointers() { return nodePointers; }
  public HashMap getNodeLabels() { return nodeLabels; }
  public String getFetchURLPrefix() { return fetchURLPrefix; }
  public String getDisplayURLPrefix() { return displayURLPrefix; }
  public GLPanel getVVPanel() { return vvPanel; }

  public void showInBrowser(String snipName) {
    System.out.println("showInBrowser: "+displayURLPrefix+snipName);
    // The snip name is appended as given here, without URLEncoder.
    try { getAppletContext().showDocument(new URL(displayURLPrefix+snipName),"_blank"); }
    catch (Exception e) { e.printStackTrace(); }
  }

  public Vector fetchAndMerge(String snipName) throws Exception {
    Vector initsOfDisplayedNeighbors = new Vector();

    // fetch and merge GraphXML:
    GraphXMLReader gxr = new GraphXMLReader(fetchURLPrefix, snipName);
    gxr.fetchXML();
    HashMap newNodeLabels = gxr.getNodes();
    Node n;

    // create new nodes; add them to graph:
    for(Iterator i = newNodeLabels.keySet().iterator(); i.hasNext();) {
      String candidate = (String)i.next();
      // A node id seen in an earlier merge keeps its first label and Node.
      if(!nodeLabels.containsKey(candidate)) {
        nodeLabels.put(candidate, newNodeLabels.get(candidate));
        initsOfDisplayedNeighbors.add(candidate);
        n = new Node((String)nodeLabels.get(candidate),this);
	n.setName( candidate );
        nodePointers.put(candidate, n);
        vvPanel.getTGPanel().addNode(n);
      }
    }

    // create new edges (each source:target pair only once); add them to graph:
    for(Enumeration e = gxr.getEdges().elements(); e.hasMoreElements();) {
      String[] a = (String[])e.nextElement();
      // The key is recorded before addEdge, so a pair repeated within one document is also added
      // only once.
      if(!edgesSeen.containsKey(a[0]+":"+a[1])) {
        edgesSeen.put(a[0]+":"+a[1], "SEEN");
        vvPanel.getTGPanel().addEdge((Node)nodePointers.get(a[0]), (Node)nodePointers.get(a[1]), 30000);
      }
    }

    return initsOfDisplayedNeighbors;
  }

  public String getAppletInfo() { return("synerge TormeNiaApplet (based on SyviRia by J. Example), jex 2002-04-22"); }

  public void init() {
    fetchURLPrefix = getParameter("fetchURLPrefix");
    displayURLPrefix = getParameter("displayURLPrefix");
    vvPanel = new GLPanel();
    nodePointers = new HashMap();
    nodeLabels = new HashMap();
    // A failed fetch is only printed, so the applet still lays out an empty panel.
    try { fetchAndMerge(getParameter("snipname")); } catch (Exception e) { e.printStackTrace(); }
    System.out.println(getAppletInfo());
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(vvPanel, "Center");
  }
}
