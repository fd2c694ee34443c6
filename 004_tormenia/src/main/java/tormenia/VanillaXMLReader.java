/*
 * Parses a VanillaXML document fetched from a URL with the MinML SAX parser. Each node element's
 * id and label attributes go into a map, and each edge element's from and to attributes become a
 * two-item array in a list. All data is read from attributes in startElement, so element text is
 * ignored; fetchXML must run before the getters or dump return anything.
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
 * synerge VanillaXMLReader - Reads VanillaXML (node/edge elements); outputs HashMaps of Nodes and Edges.
 */

public class VanillaXMLReader extends MinML {
  private HashMap nodes = new HashMap();
  private Vector edges = new Vector();
  private String urlPrefix, snipName;

  public VanillaXMLReader(String u, String s) { urlPrefix = u; snipName = s; }
  public void startElement(String name, AttributeList atts) {
    // A repeated id overwrites the earlier label, and an absent attribute is stored as null, since
    // SAX AttributeList returns null for names it lacks.
    if(name.equals("node")) { nodes.put(atts.getValue("id"), atts.getValue("label")); }
    else if(name.equals("edge")) { String[] a = {atts.getValue("from"), atts.getValue("to")}; edges.addElement(a); }
  }

  public void fetchXML() throws Exception {
    try (InputStreamReader in = new InputStreamReader(new BufferedInputStream((new URL(urlPrefix+URLEncoder.encode(snipName))).openStream(),1024))) {
      parse(in);		// closing the reader closes the stream and its connection
    }
  }

  public HashMap getNodes() { return nodes; }
  public Vector getEdges() { return edges; }
  public void dump() {
    System.out.println("synerge VanillaXMLReader/TormeNia");
    // An edge id with no node entry prints as "null" through string concatenation.
    for(Enumeration e = edges.elements(); e.hasMoreElements();) { String[] a = (String[])e.nextElement(); System.out.println(nodes.get(a[0])+" --> "+nodes.get(a[1])); }
  }

  public static void main(String[] argv) throws Exception {
    /* argv[0]: fetchURLPrefix, argv[1]: snipName */
    VanillaXMLReader vxr = new VanillaXMLReader(argv[0], argv[1]);
    vxr.fetchXML();
    vxr.dump();
  }
}
