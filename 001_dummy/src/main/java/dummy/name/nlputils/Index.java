package dummy.name.nlputils;

public class Index implements Comparable<Index> {
	
	private Integer index;
	private Double score;

	public Index(int index, double score) {
		this.index = index;
		this.score = score;
	}
	public int getIndex() {
		return index;
	}

	public double getDistance() {
		return score;
	}

	/**
	 * compare two items according to their score then according to their index
	 */
	public int compareTo(Index b) {
		int d = score.compareTo(b.score);
		return d!=0?d:index.compareTo(b.index);
	}
	
	public String toString(){
		return index+"\t"+score;
	}
	public int hashCode(){
		return index.hashCode();
	}
	/**
	 * two items are equal if their indices are equal
	 */
	public boolean equals(Object o){
		if(o instanceof Index)
			return ((Index)o).index.equals(index);
		return false;
	}
	
}
