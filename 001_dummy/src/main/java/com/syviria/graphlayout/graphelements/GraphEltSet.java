package com.syviria.graphlayout.graphelements;

import com.syviria.graphlayout.Edge;
import com.syviria.graphlayout.Node;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The nodes and edges a panel holds; safe to read while another thread adds to it.
 */
public class GraphEltSet {

	private final List<Node> nodes = new CopyOnWriteArrayList<Node>();

	private final Map<String, Node> nodesById = new ConcurrentHashMap<String, Node>();

	private final List<Edge> edges = new CopyOnWriteArrayList<Edge>();

	public void addNode(Node node) {
		nodes.add(node);
		nodesById.put(node.getID(), node);
	}

	public void addEdge(Edge edge) {
		edges.add(edge);
	}

	/** Returns the node with the id, or null when there is none. */
	public Node findNode(String id) {
		return id == null ? null : nodesById.get(id);
	}

	public List<Node> getNodes() {
		return nodes;
	}

	public List<Edge> getEdges() {
		return edges;
	}

	public void clearAll() {
		nodes.clear();
		nodesById.clear();
		edges.clear();
	}
}
