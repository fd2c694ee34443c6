/*
 * Finds communities in a weighted Graph by greedy modularity optimisation over successively
 * coarser graphs. Every node starts in its own community; n2c, in and tot hold the current
 * partition and are updated together as oneLevel moves nodes. partition2graphBinary collapses each
 * community into one node of a new Graph and records the node-to-community array in
 * communityIndices, which findBestApproximation shares across levels. getCommunity2NodeMapping
 * composes those arrays back to the original nodes.
 */
package dummy.name.modularity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Community {

    private boolean debug = false;
    private Graph g;
    private int size;
    /**
     * Community of each node; each entry starts as the node itself and is -1 only while oneLevel
     * is re-placing that node.
     */
    private int[] n2c;
    /**
     * Per community, in sums the link weight inside it, with each internal link counted from both
     * ends plus self-loops; tot sums its members' weighted degrees.
     */
    private double[] in, tot;
    /**
     * Pass limit for oneLevel; since passes starts at 1, -1 means no limit.
     */
    private int maxPasses;
    private double minModularity;
    /**
     * Shared with the coarser Community objects that findBestApproximation builds; each
     * partition2graphBinary call appends one array.
     */
    private List<int[]> communityIndices;

    public Community(Graph gc, int nbp, double minm, List<int[]> ci) {
        g = gc;
        communityIndices = ci;
        size = g.getNumNodes();
        n2c = new int[size];
        in = new double[size];
        tot = new double[size];

        for (int i = 0; i < size; i++) {
            n2c[i] = i;
            double[] selfLoopsAndWeightedDegree = g.getSelfLoopsAndWeightedDegree(i);
            in[i] = selfLoopsAndWeightedDegree[0];
            tot[i] = selfLoopsAndWeightedDegree[1];
        }

        maxPasses = nbp;
        minModularity = minm;
    }
    
    public Community(Graph gc, int nbp, List<int[]> ci) {
        // Double.MIN_VALUE is the smallest positive double, so any strictly positive modularity
        // gain counts as progress.
        this(gc, nbp, Double.MIN_VALUE, ci);
    }

    public Community(Graph gc, List<int[]> ci) {
        this(gc, -1, Double.MIN_VALUE, ci);
    }
    
    public void setDebugging(boolean debugging) {
        this.debug = debugging;
    }
    

    public void display() {
        System.err.print("\n<");
        for (int i = 0; i < size; i++) {
            System.err.print(" " + i + "/" + n2c[i] + "/" + in[i] + "/" + tot[i] + " ");
        }
        System.err.println(">");
    }
    
    /**
     * Sums in/m - (tot/m)^2 over communities, with m the graph's total weight; emptied communities
     * have tot 0 and are skipped. E.g. in 4, tot 6, m 10 gives 0.4 - 0.36 = 0.04.
     */
    public double modularity() {
        double q  = 0.0;
        for (int i=0 ; i<size ; i++) {
            if (tot[i]>0) {
                q += in[i]/g.getTotalWeight() - (tot[i]/g.getTotalWeight())*(tot[i]/g.getTotalWeight());
            }
        }
        return q;
    }

    public Map<Integer,Double> neighboringCommunities(int node) {
        // The node's own community goes in first with weight 0, so it is present even when the
        // node has no links; oneLevel's get relies on that, and insertion order decides which
        // community wins a tie.
        Map<Integer,Double> res = new LinkedHashMap<Integer,Double>();
        res.put(n2c[node], 0.0);
            
        for (Map.Entry<Integer,Double> nodeNeigh : g.getLinkStructure().get(node)) {
            int neigh = nodeNeigh.getKey();
            int neighborComm = n2c[neigh];

            // Self-loops are left out here; oneLevel accounts for them through the self-loop
            // weight.
            if (neigh != node) {
                Double previousValue = res.get(neighborComm);
                res.put(neighborComm,
                        ((previousValue != null) ? previousValue : 0.0)
                        + nodeNeigh.getValue());
            }
        }
        return res;
    }

    public void partition2graph() {
        int[] renumber = new int[size];
        for (int i = 0; i<renumber.length; i++)
            renumber[i] = -1;
        for (int node = 0; node < size; node++) {
            // Starting each slot at -1 and counting members leaves occupied slots at 0 or more, so
            // only empty communities stay -1.
            renumber[n2c[node]]++;
        }

        int finalNum = 0;
        // Occupied ids are packed in ascending order: n2c {2,2,0} maps 0 to 0 and 2 to 1, with 1
        // left at -1.
        for (int i = 0; i < size; i++)
            if (renumber[i]!=-1)
                renumber[i] = finalNum++;

        for (int i = 0; i < size; i++) {
            for (Map.Entry<Integer,Double> key : g.getLinkStructure().get(i)) {
                // Prints one line per link as the packed communities of its two ends, so links
                // inside a community print the same id twice.
                System.err.println(renumber[n2c[i]] + " " + renumber[n2c[key.getKey()]]);
            }
        }
    }

    public void displayPartition() {
        int[] renumber = new int[size];
        for (int i = 0; i<renumber.length; i++)
            renumber[i] = -1;
        for (int node = 0; node < size; node++)
            renumber[n2c[node]]++;
        

        int finalNum = 0;
        for (int i = 0; i < size; i++)
            if (renumber[i]!=-1)
                renumber[i]=finalNum++;

        for (int i = 0; i < size; i++)
            System.err.println(renumber[n2c[i]]);     
    }

    public Graph partition2graphBinary() {
        // Renumber communities
        int[] renumber = new int[size];
        for (int i = 0; i<renumber.length; i++)
            renumber[i] = -1;
        for (int node = 0; node < size; node++) {
            renumber[n2c[node]]++;
        }

        int finalNum = 0;
        for (int i = 0; i < size; i++)
            if (renumber[i]!=-1)
                renumber[i] = finalNum++;

        // The array is appended before it is filled, so the entry read back at size()-1 is this
        // level's.
        communityIndices.add(new int[n2c.length]);
        
        // Compute communities
        Map<Integer, Set<Integer>> comm_nodes = new HashMap<Integer, Set<Integer>>();
        for (int node = 0; node < size; node++) {
            if (!comm_nodes.containsKey(renumber[n2c[node]])) {
                comm_nodes.put(renumber[n2c[node]], new HashSet<Integer>());
            }
            communityIndices.get(communityIndices.size()-1)[node] = renumber[n2c[node]];
            comm_nodes.get(renumber[n2c[node]]).add(node);
        }

        // Compute weighted graph
        Graph g2 = new Graph(comm_nodes.size());
        for (Map.Entry<Integer, Set<Integer>> comm : comm_nodes.entrySet()) {
            Map<Integer, Double> m = new HashMap<Integer,Double>();
            for (Integer node : comm.getValue()) {
                for (Map.Entry<Integer,Double> neighbor : g.getLinkStructure().get(node)) {
                    int neigh = neighbor.getKey();
                    int neighboringCommunity = renumber[n2c[neigh]];
                    double weightToNeighboringCommunity = neighbor.getValue();
                    Double previousVal = m.get(neighboringCommunity);
                    m.put(neighboringCommunity, 
                            ((previousVal != null)? previousVal : 0.0) + weightToNeighboringCommunity);
                }
            }

            for (Map.Entry<Integer, Double> mEntry : m.entrySet()) {
                g2.addOneWayEdge(comm.getKey(), mEntry);
            }
        }
        return g2;
    }

    /**
     * Repeatedly visits every node in index order, removes it from its community and reinserts it
     * where the gain is largest; returns the modularity after the last pass.
     */
    public double oneLevel() {
        boolean improvement = false;
        int passes = 0;
        double newMod = modularity();
        double currentMod = newMod;

        do {
            currentMod = newMod;
            improvement = false;
            passes++;
            for (int node = 0; node < size; node++) {
                double[] selfLoopsAndWeightedDegree = g.getSelfLoopsAndWeightedDegree(node);
                int nodeComm = n2c[node];
                Map<Integer, Double> neighborCommunities = neighboringCommunities(node);

                // take the node out of its current community
                tot[nodeComm] -= selfLoopsAndWeightedDegree[1];
                // Removing the node drops twice its links into its own community plus its
                // self-loops, matching how in counts them.
                in[nodeComm] -= (2 * neighborCommunities.get(nodeComm) + selfLoopsAndWeightedDegree[0]);
                n2c[node] = -1;

                int bestCommunityToInsertNode = nodeComm;
                double best_nblinks = 0.0;
                double bestIncrease = 0.0;

                for (Map.Entry<Integer, Double> it : neighborCommunities.entrySet()) {
                    // The gain is the link weight into the community minus tot times the node's
                    // degree over m; e.g. links 3, tot 5, degree 2, m 10 gives 3 - 1 = 2. Only a
                    // strictly positive gain beats the starting choice of the old community.
                    double increase = it.getValue() - (tot[it.getKey()] * selfLoopsAndWeightedDegree[1]) / g.getTotalWeight();
                    if (increase > bestIncrease) {
                        bestCommunityToInsertNode = it.getKey();
                        best_nblinks = it.getValue();
                        bestIncrease = increase;
                    }
                }

                tot[bestCommunityToInsertNode] += selfLoopsAndWeightedDegree[1];
                in[bestCommunityToInsertNode] += (2 * best_nblinks + selfLoopsAndWeightedDegree[0]);
                n2c[node] = bestCommunityToInsertNode;

                if (bestCommunityToInsertNode != nodeComm)
                    improvement = true;
            }
            newMod = modularity();
            if (debug)
                System.err.println("pass number "+passes+" / "+maxPasses+" : "+currentMod+ " "+newMod);
        } while (improvement && newMod - currentMod > minModularity && passes != maxPasses);
        return newMod;
    }

    /**
     * Runs one level here, then runs oneLevel on each collapsed graph with a fresh Community
     * sharing communityIndices, until a level gains no more than minModularity; the collapse after
     * that last level still appends an array.
     */
    public double findBestApproximation() {

        double mod = modularity();
        double newMod = oneLevel();
        Graph graph = partition2graphBinary();

        while (newMod - mod > minModularity) { 
            if (debug)
                System.err.println(mod + " to " + newMod);
            mod = newMod;

            Community c = new Community(graph, maxPasses, minModularity, communityIndices);
            newMod = c.oneLevel();
            if (debug) {
                System.err.println("Network : " + c.g.getNumNodes() + " nodes, " + c.g.getNumLinks() + " links, " + c.g.getTotalWeight() + " weight and modularity increased from " + mod + " to " + newMod);
            }
            graph = c.partition2graphBinary();
        }
        
        return newMod;
    }
    
    public int[] getCommunity2NodeMapping() {
        return getCommunity2NodeMapping(Integer.MAX_VALUE);
    }
    
    public int[] getCommunity2NodeMapping(int targetLevel) {
        // Cloned so that composing levels does not alter the stored first level.
        int[] node2comm = communityIndices.get(0).clone();
        // Each later level maps the previous level's community ids to coarser ones; the loop stops
        // before index size()-1, so with three stored levels and no target only levels 0 and 1 are
        // applied.
        for (int level=1; level < Math.min(targetLevel, communityIndices.size()-1); level++) {
            int[] node2commRewriting = communityIndices.get(level);
            for (int node=0; node < node2comm.length; node++) {
                node2comm[node] = node2commRewriting[node2comm[node]];
            }
        }
        return node2comm;
    }
    
    public Graph getGraph() {
        return g;
    }
}
