/*
 * Computes PageRank scores by power iteration over an adjacency list, which is either given
 * directly or built from a flat nearest-neighbour index array. Each pass spreads every node's
 * previous rank evenly over its listed targets, scaled by 1 - teleport, then adds a uniform
 * teleport share. It stops once the summed squared change falls below 1e-5 or after 49 passes. It
 * returns the ranks plus one extra slot holding the last pass's minimum.
 */
package dummy.name.math;

import dummy.name.nlputils.Index;

import java.util.ArrayList;
import java.util.List;

public class PageRank {

    /**
     * Entries come in blocks of maxClosestNeighbors per node, so entry i belongs to node
     * i/maxClosestNeighbors and yields an edge from its chosen neighbour back to that node; e.g.
     * with 3 per node, entry 7 belongs to node 2. The node count is length/maxClosestNeighbors,
     * rounded down.
     */
    private static List<Integer>[] closestNodesToEdges(Index[] closestNodes, int maxClosestNeighbors) {
        List<Integer>[] edges = new ArrayList[closestNodes.length/maxClosestNeighbors];
        for (int i = 0; i < closestNodes.length; i++) {
            int favouredNodeIndex = closestNodes[i].getIndex();
            List<Integer> e = edges[favouredNodeIndex];
            e = (e == null)? new ArrayList<Integer>() : e;
            e.add(i/maxClosestNeighbors);
            edges[favouredNodeIndex] = e;
        }
        return edges;
    }
    
    public static double[] calculatePageRank(Index[] closestNodes, int maxClosestNeighbors, double teleport) {
        List<Integer>[] edges = closestNodesToEdges(closestNodes, maxClosestNeighbors);
        return calculatePageRank(edges, teleport);
    }

    public static double[] calculatePageRank(List<Integer>[] edges, double teleport) {
        int numOfNodes = edges.length;
        double[] ranks = new double[numOfNodes+1];

        double unitRank = 1.0 / numOfNodes;
        double teleportRank = teleport * unitRank;

        for (int i = 0; i < numOfNodes; i++) {
            ranks[i] = unitRank;
        }
        
        double minRank = Double.POSITIVE_INFINITY;
        int iterations = 0;
        // The pre-increment means at most 49 passes run.
        while (++iterations < 50) {
            minRank = Double.POSITIVE_INFINITY;
            double[] oldRanks = new double[numOfNodes];
            for (int i = 0; i < numOfNodes; i++) {
                oldRanks[i] = ranks[i];
                ranks[i] = 0;
            }
            for (int i = 0; i < numOfNodes; i++) {
                List<Integer> neighbors = edges[i];
                // A node with no list passes none of its rank on; it still receives its teleport
                // share.
                if (neighbors != null) {
                    int numOfNeighbors = neighbors.size();
                    double transitionProb = 1.0 / numOfNeighbors;
                    for (Integer neighborNode : neighbors) {
                        ranks[neighborNode] += (1-teleport) * transitionProb * oldRanks[i];
                    }
                }
            }
            double difference = 0;
            for (int i = 0; i < numOfNodes; i++) {
                ranks[i] += teleportRank;
                difference += Math.pow(ranks[i] - oldRanks[i], 2);
                if (ranks[i] < minRank)
                    minRank = ranks[i];
            }
            if (difference < 1e-5) {
                break;
            }
        }
                
        // the last slot holds the smallest rank
        ranks[numOfNodes] = minRank;
        System.err.println(iterations + " iterations performed");
        
        for (int i = 0; i < Math.min(20, ranks.length); i++) {
            System.err.print(ranks[i] + " ");
        }
        System.err.println();

        return ranks;
    }

}
