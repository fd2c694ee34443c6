package dummy.name.modularity;

import dummy.name.nlputils.Index;
import dummy.name.nlputils.NLPUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/*
 * Represents a graph in edge list format 
 */
public class Graph {

	/**
	 * Count of nodes; after renumber it equals the size of links, since nodes without edges are
	 * dropped.
	 */
	private int nodesNumber;
	/**
	 * Number of undirected links; renumber halves the entry count because each link is stored once
	 * at each end.
	 */
	private int linksNumber;
	/**
	 * Sum of every adjacency entry's weight, so each undirected link adds twice its weight.
	 */
	private double totalWeight;
	/**
	 * Adjacency lists indexed by node id; each entry maps a neighbour id to the edge weight.
	 */
	private List<List<Map.Entry<Integer, Double>>> links;
	
	public int getNumNodes() {
		return nodesNumber;
	}
	
	public int getNumLinks() {
		return linksNumber;
	}

	public double getTotalWeight() {
		return totalWeight;
	}

	public List<List<Map.Entry<Integer, Double>>> getLinkStructure() {
		return links;
	}
	
	@Override
	public Graph clone(){
		Graph g = new Graph();
		g.linksNumber = linksNumber;
		g.nodesNumber = nodesNumber;
		g.totalWeight = totalWeight;
		
		// Copies every entry into a new SimpleEntry so that changes to the clone's lists or
		// entries do not reach this graph.
		g.links = new ArrayList<>(nodesNumber);
		for(List<Entry<Integer, Double>> oldEdgeList : links){
			
			List<Entry<Integer, Double>> edgeList = new ArrayList<>(oldEdgeList.size());
			for(Entry<Integer, Double> edge : oldEdgeList){
				edgeList.add(new AbstractMap.SimpleEntry<Integer, Double>(edge.getKey(), edge.getValue()));
			}
			g.links.add(edgeList);
		}
		
		return g;
	}
	
	public Graph() {
		nodesNumber = 0;
		linksNumber = 0;
		totalWeight = 0.0;
	}

	public Graph(int nodeNumber) {
		linksNumber = 0;
		totalWeight = 0.0;
		this.nodesNumber = nodeNumber;
		// Makes one empty adjacency list per node and leaves the counters at zero; getKNearest
		// fills such a graph through addEdge.
		links = new ArrayList<List<Map.Entry<Integer, Double>>>(nodesNumber);
		
		for(int i = 0; i < nodeNumber; i++){
			links.add(new ArrayList<Map.Entry<Integer, Double>>(nodesNumber));
		}
	}

	public Graph(double[][] similarityMatrix, boolean weighted) {
		this(similarityMatrix, weighted, false, null);
	}

	public Graph(Index[] closestNodes, int maxNeighbors, boolean weighted, boolean addExtraEdges, Set<Integer> outliers){
		
		// The array holds maxNeighbors slots per node, so slot i belongs to node i / maxNeighbors;
		// with maxNeighbors 3, slot 7 belongs to node 2.
		this.nodesNumber = closestNodes.length / maxNeighbors;
		this.links = new ArrayList<List<Map.Entry<Integer, Double>>>(nodesNumber);
		
		for(int i = 0; i < nodesNumber; i++){
			links.add(new ArrayList<Map.Entry<Integer, Double>>(nodesNumber));
		}
		
		for(int i = 0; i < closestNodes.length; i++){
			
			if(closestNodes[i] != null){
				
				int from = i / maxNeighbors;
				int to = closestNodes[i].getIndex();
				double weight = closestNodes[i].getDistance();
				
				// Only positive weights become edges, and each is stored at both ends. If two
				// nodes list each other, the link is stored twice.
				if(weight > 0.0){
					links.get(from).add(new AbstractMap.SimpleEntry<Integer, Double>(to, (weighted ? weight : 1.0)));
					links.get(to).add(new AbstractMap.SimpleEntry<Integer, Double>(from, (weighted ? weight : 1.0)));
				}
			}
		}
		
		for(int i = 0; i < nodesNumber; i++){
			
			boolean noEdges = links.get(i).size() == 0;
			
			// A node left without edges is joined to every higher-numbered node. When weighted,
			// these links get Double.MIN_VALUE so they barely change the weights.
			if(noEdges && addExtraEdges){
				
				for(int randomNodeId = i + 1; randomNodeId < nodesNumber; randomNodeId++){
					links.get(randomNodeId).add(new AbstractMap.SimpleEntry<Integer, Double>(i, (weighted ? Double.MIN_VALUE : 1.0)));
					links.get(i).add(new AbstractMap.SimpleEntry<Integer, Double>(randomNodeId, (weighted ? Double.MIN_VALUE : 1.0)));
				}
			}
			// Outlier ids are recorded before renumber runs, so they use the input numbering, not
			// the compacted one.
			if(links.get(i).isEmpty() && outliers != null){
				outliers.add(i);
			}
		}
		
		// Compacts ids and recomputes linksNumber and totalWeight from the lists built above.
		renumber();
	}
	
	public Graph(int[] neighbors, double[] similarities, int maxNeighbors, boolean weighted, boolean addExtraEdges, Set<Integer> outliers) {
		// Same layout as the Index constructor: neighbors and similarities are parallel arrays
		// with maxNeighbors slots per node.
		nodesNumber = neighbors.length / maxNeighbors;
		links = new ArrayList<List<Map.Entry<Integer, Double>>>(nodesNumber);
		
		for(int i = 0; i < nodesNumber; i++){
			links.add(new ArrayList<Map.Entry<Integer, Double>>(nodesNumber));
		}
		
		for(int i = 0; i < neighbors.length; i++){
			
			int from = i / maxNeighbors;
			int to = neighbors[i];
			double weight = similarities[i];
			
			if(weight > 0.0){
				links.get(from).add(new AbstractMap.SimpleEntry<Integer, Double>(to, (weighted ? weight : 1.0)));
				links.get(to).add(new AbstractMap.SimpleEntry<Integer, Double>(from, (weighted ? weight : 1.0)));
			}
		}
		
		for(int i = 0; i < nodesNumber; i++){
			
			boolean noEdges = links.get(i).size() == 0;
			
			if(noEdges && addExtraEdges){
				
				for(int randomNodeId = i + 1; randomNodeId < nodesNumber; randomNodeId++){
					links.get(randomNodeId).add(new AbstractMap.SimpleEntry<Integer, Double>(i, (weighted ? Double.MIN_VALUE : 1.0)));
					links.get(i).add(new AbstractMap.SimpleEntry<Integer, Double>(randomNodeId, (weighted ? Double.MIN_VALUE : 1.0)));
				}
			}
			if(links.get(i).isEmpty() && outliers != null){
				outliers.add(i);
			}
		}
		
		renumber();
	}

	/**
	 * Makes the graph an edge list from a similarity matrix. If weighted is false,
	 * every positive similarity becomes an edge of weight 1.
	 */
	public Graph(double[][] similarityMatrix, boolean weighted, boolean addExtraEdges, Set<Integer> outliers) {
		nodesNumber = similarityMatrix.length;
		
		links = new ArrayList<List<Entry<Integer, Double>>>(nodesNumber);
		
		for(int i = 0; i < nodesNumber; i++){
			links.add(new ArrayList<Map.Entry<Integer, Double>>(nodesNumber));
		}

		for (int i = 0; i < nodesNumber; i++) {
			// Reads only the upper triangle (j > i) and mirrors each positive cell into both
			// lists, so the lower triangle and the diagonal are never used.
			for (int j = i + 1; j < nodesNumber; j++) {
				if (similarityMatrix[i][j] > 0) {

					links.get(j).add(new AbstractMap.SimpleEntry<Integer, Double>(i, (weighted ? similarityMatrix[i][j] : 1.0)));
					links.get(i).add(new AbstractMap.SimpleEntry<Integer, Double>(j, (weighted ? similarityMatrix[i][j] : 1.0)));
				}
			}
		}
		
		
		for(int i = 0; i < nodesNumber; i++){
			
			boolean noEdges = links.get(i).size() == 0;
			
			if(noEdges && addExtraEdges){
				
				for(int randomNodeId = i + 1; randomNodeId < nodesNumber; randomNodeId++){
					links.get(randomNodeId).add(new AbstractMap.SimpleEntry<Integer, Double>(i, (weighted ? Double.MIN_VALUE : 1.0)));
					links.get(i).add(new AbstractMap.SimpleEntry<Integer, Double>(randomNodeId, (weighted ? Double.MIN_VALUE : 1.0)));
				}
			}
			if(links.get(i).isEmpty() && outliers != null){
				outliers.add(i);
			}
		}
		
		
		renumber();
	}

	public Graph(ArrayList<List<Map.Entry<Integer, Double>>> l) {
		// The given list is used directly, not copied. Every count comes from renumber, which also
		// drops nodes that have no edges.
		links = l;
		renumber();
	}
	
	public void display() {
		System.out.println("Graph: ");
		for (int i = 0; i < links.size(); i++) {

			for(Map.Entry<Integer, Double> node : links.get(i)){
				System.out.println(i + " " + node.getKey() + " " + node.getValue());
			}
		}
	}


	/**
	 * Returns the self loops weight and the sum of the weights of the links of
	 * a node.
	 */
	public double[] getSelfLoopsAndWeightedDegree(int node) {
		// This is checked only when assertions are enabled; otherwise an out-of-range node fails
		// in links.get.
		assert (node >= 0 && node < nodesNumber);
		double selfLoopWeight = 0;
		double weightedDegree = 0;

		for (Map.Entry<Integer, Double> neighbor : links.get(node)) {
			weightedDegree += neighbor.getValue();
			if (neighbor.getKey() == node) {
				// Assigns rather than adds, so if several self-loop entries exist, only the last
				// one's weight is returned.
				selfLoopWeight = neighbor.getValue();
			}
		}

		return new double[]{selfLoopWeight, weightedDegree}; 
	}

	/**
	 * Renumber the nodes which are connected by links, such that they go from
	 * 0,1,2,...
	 */
	public void renumber() {
		// A node is marked as linked if it has any entry of its own or appears as a neighbour in
		// another list.
		int[] linked = new int[links.size()];
		int[] renum = new int[links.size()];
		for (int i = 0; i < renum.length; i++) {
			renum[i] = -1;
		}

		int nb = 0;
		for (int i = 0; i < links.size(); i++) {
			for (int j = 0; j < links.get(i).size(); j++) {
				linked[i] = 1;
				linked[links.get(i).get(j).getKey()] = 1;
			}
		}

		for (int i = 0; i < links.size(); i++) {
			if (linked[i] == 1) {
				// New ids follow the old order; for example, if linked nodes are 0, 2 and 5, they
				// become 0, 1 and 2.
				renum[i] = nb++;
			}
		}

		totalWeight = 0;
		linksNumber = 0;
		for (int i = 0; i < links.size(); i++) {
			if (linked[i] == 1) {
				linksNumber += links.get(i).size();
				for (int j = 0; j < links.get(i).size(); j++) {
					Map.Entry<Integer, Double> entry = links.get(i).get(j);
					totalWeight += entry.getValue();
					// Rewrites each neighbour id to its new number while the original list is
					// still in place.
					links.get(i).set(j, new AbstractMap.SimpleEntry<Integer, Double>(renum[entry.getKey()], entry.getValue()));
				}
				
				// Moving the list to renum[i] is safe in this ascending pass because renum[i] ≤ i,
				// so no unprocessed list is overwritten.
				links.set(renum[i], links.get(i));
			}
		}
		
		linksNumber /= 2;

		// subList returns a view over the first nb slots of the old list; the stale lists beyond
		// it stay unreachable.
		links = links.subList(0, nb);

		nodesNumber = links.size();
	}

	/**
	 * Orders the edges by similarity score
	 */
	public void orderEdges(boolean descending){
		
		for(int node = 0; node < links.size(); node++){
			List<Map.Entry<Integer, Double>> edges = links.get(node);
			List<Map.Entry<Integer, Double>> rankedEdges = new ArrayList<Map.Entry<Integer, Double>>(edges.size());
			double[] similarities = new double[edges.size()];
			
			for(int i = 0; i < edges.size(); i++){
				similarities[i] = edges.get(i).getValue();
			}
			
			// The code treats ranking as entry indices ordered from lowest to highest similarity.
			// The descending branch reads it backwards, and the ascending branch reads it
			// forwards.
			int[] ranking = NLPUtils.stableSort(similarities);
			
			if(descending){
				
				for(int i = ranking.length - 1; i >= 0; i--){
					rankedEdges.add(edges.get(ranking[i]));
				}
			}
			else{
				for(int i = 0; i < ranking.length; i++){
					rankedEdges.add(edges.get(ranking[i]));
				}
			}
			
			// Only the order within each node's list changes; weights, counts and ids stay the
			// same.
			links.set(node, rankedEdges);
		}
	}
	
	/**
	 * Orders the edges by similarity score
	 */
	public void orderEdges(){
		orderEdges(true);
	}
	
	
	public Graph getKNearest(int k, boolean orderEdges){
		
		if(orderEdges){
			// Sorting first puts each node's strongest edges at the front, so the loop below keeps
			// the top k.
			orderEdges();
		}
		
		Graph g = new Graph(getNumNodes());
		
		for(int node = 0; node < getNumNodes(); node++){
			
			List<Map.Entry<Integer, Double>> edges = links.get(node);
			double prevEdgeVal = 0;
			
			for(int i = 0; i < edges.size(); i++){   
				Map.Entry<Integer, Double> edge = edges.get(i);
				
				// Keeps the first k entries plus any later entries tied with the last kept value.
				// With k = 2 and weights 0.9, 0.8, 0.8, 0.5, it keeps 0.9, 0.8 and 0.8.
				if(i >= k && prevEdgeVal != edge.getValue()){
					break;
				}
				
				// Goes through addEdge, so the edge is mirrored in g. For a reverse pair, the
				// later copy is skipped only when the reverse entry is already present with the
				// same weight.
				g.addEdge(node, edge);
				
				prevEdgeVal = edge.getValue();
			}
		}
		
		
		return g;
	}
	
	
	public Graph getKNearest(int k){
		return getKNearest(k, true);
	}
	

	public void addEdge(int fromNode, int toNode, double weight){
		// Zero weights are ignored, which keeps them out of linksNumber and totalWeight.
		if(weight != 0.0){
			addEdge(fromNode, new AbstractMap.SimpleEntry<Integer, Double>(toNode, weight));
		}
	}
	
	/**
	 * Adds an edge without updating it's reversed edge.
	 */
	public void addOneWayEdge(int fromNode, Entry<Integer, Double> neighbor){
		// Adds the weight only once. Calling this for both directions counts one link, because
		// only the call with fromNode < neighbour id increments linksNumber, and adds twice the
		// weight, matching renumber's totals.
		totalWeight += neighbor.getValue();
		if(fromNode < neighbor.getKey()){
			this.linksNumber++;		
		}
		links.get(fromNode).add(new AbstractMap.SimpleEntry<Integer, Double>(neighbor.getKey(), neighbor.getValue()));
	}
	
	/*
	 * Adds an edge
	 */
	public void addEdge(int fromNode, Entry<Integer, Double> neighbor){
		
		// A zero weight never becomes an edge, matching the zero check in the three-argument
		// addEdge.
		if(neighbor.getValue() == 0.0){
			return;
		}
		
		if(fromNode < neighbor.getKey()){
			
			this.linksNumber++;
			this.totalWeight += 2 * neighbor.getValue();
			
			links.get(fromNode).add(new AbstractMap.SimpleEntry<Integer, Double>(neighbor.getKey(), neighbor.getValue()));
			links.get(neighbor.getKey()).add(new AbstractMap.SimpleEntry<Integer, Double>(fromNode, neighbor.getValue()));
		}
		else{
			List<Entry<Integer, Double>> fromNeighbors = links.get(fromNode);
			
			// SimpleEntry equality compares both key and value, so an identical entry already in
			// fromNode's list is skipped. The same neighbour with a different weight is still
			// added.
			if(fromNeighbors.contains(neighbor)){
				return;
			}
			
			this.linksNumber++;
			this.totalWeight += 2 * neighbor.getValue();
			links.get(fromNode).add(new AbstractMap.SimpleEntry<Integer, Double>(neighbor.getKey(), neighbor.getValue()));
			links.get(neighbor.getKey()).add(new AbstractMap.SimpleEntry<Integer, Double>(fromNode, neighbor.getValue()));
		}	
	}
	
	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer("Nodes: " + nodesNumber + "\tlinks: "
				+ linksNumber + "\tweight: " + totalWeight + "\nFirst 10 nodes\n");

		// Prints at most the first 10 adjacency lists to keep the text short for large graphs.
		for (int i = 0; i < Math.min(links.size(), 10); i++) {
			sb.append(i + "\t" + links.get(i) + "\n");
		}

		return sb.toString();
	}
}
