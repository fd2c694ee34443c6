/*
 * Opens a window that shows a graph built from documents fetched by VanillaXMLReader. The
 * constructor creates the layout panel and empty maps, merges the first snip through
 * fetchAndMerge, then shows the frame. Later fetchAndMerge calls add further snips to the same
 * graph, skipping node ids already present. showInBrowser opens a snip's page through the Windows
 * rundll32 URL handler.
 */
package tormenia;

import com.syviria.graphlayout.GLPanel;
import com.syviria.graphlayout.Node;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;

/** 
 * synerge TormeNia - Frame that shows the graph read by VanillaXMLReader.
 */

public class TormeNia extends JFrame {
  /**
   * nodePointers maps a node id to its Node in the panel; nodeLabels maps the id to its label and
   * also records which ids are already in the graph.
   */
  HashMap nodePointers, nodeLabels;
  String fetchURLPrefix, displayURLPrefix;
  GLPanel vvPanel;
  
  public HashMap getNodePointers() { return nodePointers; }
  public HashMap getNodeLabels() { return nodeLabels; }
  public String getFetchURLPrefix() { return fetchURLPrefix; }
  public String getDisplayURLPrefix() { return displayURLPrefix; }
  public GLPanel getVVPanel() { return vvPanel; }

  public void showInBrowser(String snipName) {
    System.out.println("showInBrowser: "+displayURLPrefix+snipName);
    // The printed URL shows the raw snip name, while the launched one uses the encoded name; a
    // launch failure is printed and not thrown.
    try { Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", displayURLPrefix+URLEncoder.encode(snipName)}); }
    catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Returns only the ids added by this call: if the graph holds a and the fetched document lists a
   * and b, the result is [b].
   */
  public Vector fetchAndMerge(String snipName) throws Exception {
    Vector initsOfDisplayedNeighbors = new Vector();

    // fetch and merge VanillaXML:
    VanillaXMLReader vxr = new VanillaXMLReader(fetchURLPrefix, snipName);
    vxr.fetchXML();
    HashMap newNodeLabels = vxr.getNodes();
    Node n;

    // create new nodes; add them to graph:
    for(Iterator i = newNodeLabels.keySet().iterator(); i.hasNext();) {
      String candidate = (String)i.next();
      if(!nodeLabels.containsKey(candidate)) {
        nodeLabels.put(candidate, newNodeLabels.get(candidate));
        initsOfDisplayedNeighbors.add(candidate);
        n = new Node((String)nodeLabels.get(candidate),this);
        n.setName( candidate );
        nodePointers.put(candidate, n);
        vvPanel.getTGPanel().addNode(n);
      }
    }

    // create new edges; add them to graph:
    for(Enumeration e = vxr.getEdges().elements(); e.hasMoreElements();) {
      String[] a = (String[])e.nextElement();
      // Endpoints come from nodePointers, so an edge may join a new node to one from an earlier
      // fetch; every edge in the document is passed to addEdge, with no check against earlier
      // calls.
      vvPanel.getTGPanel().addEdge((Node)nodePointers.get(a[0]), (Node)nodePointers.get(a[1]), 30000);
    }

    return initsOfDisplayedNeighbors;
  }

  private static class AppCloser extends java.awt.event.WindowAdapter {
    private final TormeNia vista;
    private AppCloser(TormeNia v) { this.vista = v; }
    /**
     * Closing the window ends the whole JVM.
     */
    public void windowClosing(WindowEvent e) { System.exit(0); }
  }

  public TormeNia(String fetchURLPrefix, String displayURLPrefix, String snipName) throws Exception {
    super("TormeNia");
    this.fetchURLPrefix = fetchURLPrefix;
    this.displayURLPrefix = displayURLPrefix;

    vvPanel = new GLPanel();
    nodePointers = new HashMap();
    nodeLabels = new HashMap();
    // The panel and both maps must exist before this call, which writes to all three; an exception
    // here leaves the frame unbuilt and unshown.
    fetchAndMerge(snipName);
    
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(vvPanel, "Center");
    addWindowListener(new TormeNia.AppCloser(this));
    setSize(600, 400);
    setVisible(true);
  }

  public static void main(String[] argv) throws Exception {
    /* argv[0]: fetchURLPrefix, argv[1]: displayURLPrefix, argv[2]: snipName */
    TormeNia vista = new TormeNia(argv[0], argv[1], argv[2]);
  }
}
