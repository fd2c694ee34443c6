/*
 * Parses a graph document fetched from a URL with the MinML SAX parser, collecting node labels
 * into a map keyed by node name and edges into a list of source/target pairs. The parser calls
 * startElement, characters and endElement in document order, and the latest-node fields carry a
 * node's name and label text between those callbacks. fetchXML must run before getNodes, getEdges
 * or dump, since the collections stay empty until parsing.
 */
package tormenia;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.AttributeList;

import uk.co.wilson.xml.MinML;

/** 
 * synerge GraphXMLReader - Reads graph XML (node/label/edge elements); outputs HashMaps of Nodes and Edges.
 */

public class GraphXMLReader extends MinML {
  /**
   * Node name to label text; an entry is made only when a label element closes.
   */
  private HashMap nodes;
  /**
   * Each element is a two-item String array holding the source name, then the target name.
   */
  private Vector edges;
  private String urlPrefix;
  private String snipName;

  private String latestNodeName = "";
  private String latestNodeLabel = "";

  public GraphXMLReader(String u, String s) { nodes = new HashMap(); edges = new Vector(); urlPrefix = u; snipName = s; }
  public void startElement(String name, AttributeList atts) {
    // Only the name is kept here; the node reaches the map later, when its label closes.
    if(name.equals("node")) { latestNodeName = atts.getValue("name"); }
    else if(name.equals("label")) { latestNodeLabel = ""; }
    else if(name.equals("edge")) { String[] a = {atts.getValue("source"), atts.getValue("target")}; edges.addElement(a); }
  }
  public void endElement(String name) {
    // Both fields are cleared so the next node starts fresh; text between elements still collects
    // here but is dropped by the next label start.
    if(name.equals("label")) { nodes.put(latestNodeName, latestNodeLabel); latestNodeName = ""; latestNodeLabel = ""; }
  }
  public void characters(char[] ch, int start, int length) {
    // label text may arrive in several chunks
    latestNodeLabel += new String(ch, start, length);
  }

  public void fetchXML() throws Exception {
    // The one-argument URLEncoder.encode turns a snip name such as "Start Page" into "Start+Page"
    // before it is appended to the prefix.
    try (InputStreamReader in = new InputStreamReader(new BufferedInputStream((new URL(urlPrefix+URLEncoder.encode(snipName))).openStream(),1024))) {
      parse(in);		// closing the reader closes the stream and its connection
    }
  }

  public HashMap getNodes() { return nodes; }
  public Vector getEdges() { return edges; }
  public void dump() {
    System.out.println("synerge GraphXMLReader/TormeNia");
    for(Enumeration e = edges.elements(); e.hasMoreElements();) { String[] a = (String[])e.nextElement(); System.out.println(nodes.get(a[0])+" --> "+nodes.get(a[1])); }
  }

  public static void main(String[] argv) throws Exception {
    /* argv[0]: fetchURLPrefix, argv[1]: snipName */
    GraphXMLReader gxr = new GraphXMLReader(argv[0], argv[1]);
    // Parsing fills the collections, so it has to come before dump.
    gxr.fetchXML();
    gxr.dump();
  }
}
