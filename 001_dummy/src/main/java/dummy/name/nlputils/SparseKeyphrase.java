package dummy.name.nlputils;

import java.util.Arrays;

/**
 * A keyphrase mapping document ids to rankings using linear arrays, thus avoiding overhead of using Collection Frameworks
 */
public class SparseKeyphrase {
	// the name of the keyphrase
	private String name;
	// number of nonzero elements
	private int nonzeroElements;
	// document ids and the corresponding rankings
	private int[] docIds;
	private int[] rankings;
	// the array position of the lastly added document id
	private int lastInsertIndex;

	/**
	 * Initializes the arrays with a default size of 10
	 */
	public SparseKeyphrase(){
		this(10);
	}
	/**
	 * Initializes the arrays
	 * @param initialSize
	 * the initial size giving the number of pre-allocated elements in the arrays
	 */
	public SparseKeyphrase(int initialSize){	
		rankings=new int[initialSize];
		docIds=new int[initialSize];
	}
	
	/**
	 * Initializes with a title associated with this keyphrase
	 * @param title
	 * name of the keyphrase
	 */
	public SparseKeyphrase(String title){
		this(title,10);
	}
	/**
	 * Initializes with a title associated with this keyphrase
	 * @param title
	 * name of the keyphrase
	 * @param initialSize
	 * the initial size giving the number of pre-allocated elements in the arrays
	 */
	public SparseKeyphrase(String title, int initialSize){
		this(initialSize);
		this.name=title;
	}
	public String getName(){
		return name;
	}
	
	public double getRankingAt(int docId){
		int search=Arrays.binarySearch(docIds,0,nonzeroElements,docId);
		return search<0?0:rankings[search];
	}
	public void setFeatureValAt(int index,int ranking){
		int search=Arrays.binarySearch(docIds,0,nonzeroElements,index);
		if(search<0){
			int insertIndex=Math.abs(search)-1;
			nonzeroElements++;
			if(nonzeroElements==docIds.length){
				// create new arrays by doubling the current sizes of the arrays to avoid creating arrays at each insertion
				docIds=Arrays.copyOf(docIds,2*nonzeroElements);
				rankings=Arrays.copyOf(rankings,2*nonzeroElements);
			}
			if(docIds[insertIndex]!=0){
				// the index is at the middle of already used indices, so make sure that
				// insertion does not delete a previous one but instead slides it up...
				System.arraycopy(docIds,insertIndex,docIds,insertIndex+1,docIds.length-insertIndex-1);
				System.arraycopy(rankings,insertIndex,rankings,insertIndex+1,rankings.length-insertIndex-1);
			}
			docIds[insertIndex]=index;
			rankings[insertIndex]=ranking;
			lastInsertIndex=insertIndex;
		} else {
			rankings[search]=ranking;
		}
	}	
	
	public int[] getDocIndices(){
		return docIds;
	}
	public int[] getRankings(){
		return rankings;
	}
	public int getNonzeroElements(){
		return nonzeroElements;
	}
	public void removeLastlyAdded(){
		nonzeroElements--;
		System.arraycopy(docIds,lastInsertIndex+1,docIds,lastInsertIndex,nonzeroElements-lastInsertIndex);
		System.arraycopy(rankings,lastInsertIndex+1,rankings,lastInsertIndex,nonzeroElements-lastInsertIndex);
		docIds[nonzeroElements]=0;
	}
	
	public String toString(){
		StringBuffer sb=new StringBuffer("indices:");
		for(int i=0;i<nonzeroElements;i++){
			sb.append(docIds[i]+",");
		}
		sb.append("\nvalues:");
		for(int i=0;i<nonzeroElements;i++){
			sb.append(rankings[i]+",");
		}
		return name+"\n"+sb.toString()+"\n";
	}
	public void reset() {
		this.rankings = new int[10];
		this.docIds = new int[10];
		this.nonzeroElements = 0;
	}
	public Object clone(){
		return new SparseKeyphrase(this.name);
	}
}
