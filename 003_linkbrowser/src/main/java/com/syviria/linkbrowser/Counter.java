package com.syviria.linkbrowser;

import com.syviria.graphlayout.graphelements.GraphEltSet;

import java.util.HashMap;
import java.util.Vector;

/**
 * This class is mainly need for growing-up the graphs node always AFTER the first depth.
 * The first depth is the root-node and several children sons, and they take there coordinates
 * with predident manner. After that depth more nodes durray in and ends up in a rather confused
 * location of the drawpad. They method will do align them.
 *
 */
public class Counter  {
	
	private double plusCounter=0;
	private double minusCounter=0;
	private boolean plus=true;
	public double step = 0;
	private boolean first=true;
	private HashMap nodeBuffer = null;
	private HashMap levelBuffer = null;
	private HashMap parentBuffer = null;
	private double maxLevel =  0;
	private double floorSize = 0;

	
	public Counter(int xStep) {
		if (nodeBuffer==null)nodeBuffer = new HashMap();
		if (levelBuffer==null)levelBuffer = new HashMap();
		if (parentBuffer==null)parentBuffer = new HashMap();
		
		step = xStep;
		first = true;
	}
	
	public void storeNodeChild(String parent,String child,String level){
				
		if (maxLevel < new Double(level).doubleValue()){
			maxLevel = new Double(level).doubleValue();
			}
		
		// there many hashmaps
		
		if (nodeBuffer.get(parent) == null) nodeBuffer.put(parent,new Vector());
		Vector vChilds = (Vector)nodeBuffer.get(parent);
		if (!vChilds.contains(child))vChilds.add(child);
		
		if (levelBuffer.get(level) == null) levelBuffer.put(level,new Vector());
		Vector vLevelBrothers = (Vector)levelBuffer.get(level);
		if (!vLevelBrothers.contains(child))vLevelBrothers.add(child);
		
		if (floorSize < vLevelBrothers.size()*step)floorSize = vLevelBrothers.size()*step;
		
		parentBuffer.put(child,parent);

		}
	
	public void shortNodes(GraphEltSet ges){
		Vector floor = (Vector)levelBuffer.get(new StringBuffer().append(maxLevel).toString());
		double floorPos = -floorSize/2; // initial position
		while (floor.size()>0){
			String nodeId = (String)floor.get(0);
			String parentId = (String)parentBuffer.get(nodeId);
			Vector brothers = (Vector)(nodeBuffer.get(parentId));
			double lastPos = floorPos;
			for (int i=0;i<brothers.size();i++){
				nodeId = (String) brothers.get(i);
				LBNode node = (LBNode)ges.findNode(nodeId);
				node.nodeX = floorPos;
				floorPos +=step;
				floor.remove(nodeId);
				}
			LBNode pnode = (LBNode)ges.findNode(parentId);//parent-node
			pnode.nodeX = lastPos + (floorPos-step-lastPos)/2;		// centred over its first and last child
			}
		}

	public void destroy() { nodeBuffer.clear(); nodeBuffer=null;
							levelBuffer.clear(); levelBuffer=null;
							parentBuffer.clear(); parentBuffer=null;
							}

}
