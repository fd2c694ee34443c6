package dummy.name.nlputils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A document class of the vector space model using linear arrays, thus avoiding overhead of using Collection Frameworks
 */
public class SparseDocument implements Serializable,Cloneable {

	private static final long serialVersionUID = 4726825935896926164L;
	// the name and the id if there is a one
	private String title,wid;
	private int documentLength;
	// words index
	private int[] indices;
	// corresponding frequencies
	private int[] frequencies;
	// number of nonzero elements
	private int nonzeroElements;
	// kind-of-features for the current instance
	private int[] ranking;
	private double[] tfIdfValues;
	private double[] firstPositions;
	private double[] probabilities;
	/** whether the corresponding feature corresponds to a named entity instance or not */
	private boolean[] isNE;

	/**
	 * Initializes the feature arrays with a default size of 10
	 */
	public SparseDocument(){
		this(10);
	}
	/**
	 * Initializes the feature arrays with a default size of 10
	 * @param title
	 * the title of the document
	 */
	public SparseDocument(String title){
		this(title,10);
	}
	/**
	 * Initializes the feature arrays with a default size of 10
	 * @param title
	 * the title of the document
	 * @param wid
	 * the id of the document
	 */
	public SparseDocument(String title, String wid){
		this(title,10);
		this.wid=wid;
	}
	/**
	 * Initializes the feature arrays
	 * @param title
	 * the title of the document
	 * @param initialSize
	 * the initial size giving the number of pre-allocated elements in the arrays
	 */
	public SparseDocument(String title, int initialSize){
		this(initialSize);
		this.title=title;
	}
	/**
	 * Initializes the feature arrays
	 * @param initialSize
	 * the initial size giving the number of pre-allocated elements in the arrays
	 */
	public SparseDocument(int initialSize){	
		ranking=new int[initialSize];
		tfIdfValues=new double[initialSize];
		firstPositions=new double[initialSize];
		probabilities=new double[initialSize];
		indices=new int[initialSize];
		frequencies=new int[initialSize];
		isNE=new boolean[initialSize];
	}
	
	/**
	 * Initializes the document using the given Map.
	 * @param typesToFeatures
	 * a map from term ids into their feature values
	 */
	public SparseDocument(Map<Integer,double[]> typesToFeatures){
		this();
		for(Map.Entry<Integer, double[]> me:typesToFeatures.entrySet()){
			double[] featureVals=me.getValue();
			setFeatureValAt(me.getKey(),1,featureVals[1],featureVals[2],featureVals[3],(int)featureVals[5],featureVals[4]>0.5);
		}
	}
		
	public String getTitle(){
		return title;
	}
	
	public String getId(){
		return wid;
	}

	public void setId(String newId){
		wid=newId;
	}

	/**
	 * Puts the new value into the data
	 * @param index
	 * the position in the arrays
	 * @param newRanking
	 * the value to put
	 */
	public void setRankingAt(int index,int newRanking){
		ranking[index]=newRanking;
	}
	public void setTfIdfAt(int index,double newTfIdf){
		tfIdfValues[index]=newTfIdf;
	}	
	/**
	 * gets the top indices, i.e. keyphrases
	 * @param topIndex
	 * the size of the top list
	 * @return the ids of the top keyphrases ordered by their ranking
	 */
	public int[] getTopKeyphraseIds(int topIndex){
		int[] retVal=new int[topIndex];
		for(int i=0;i<nonzeroElements;i++){
			if(ranking[i]<=topIndex&&ranking[i]>0){
				retVal[ranking[i]-1]=indices[i];
			}
		}
		return retVal;
	}
	/**
	 * Gets the feature values at a specified index
	 * @param index
	 * index of the feature
	 * @return an array containing { ranking, tf idf, first position, probability, isNE, freq} of the feature
	 */
	public double[] getFeaturesAt(int index){
		int search=Arrays.binarySearch(indices,0,nonzeroElements,index);
		double[] featVals=new double[6];
		if(search>=0){
			featVals[0]=ranking[search];
			featVals[1]=tfIdfValues[search];
			featVals[2]=firstPositions[search];
			featVals[3]=probabilities[search];
			featVals[4]=isNE[search]?1:0;
			featVals[5]=frequencies[search];			
		}
		return featVals;
	}
	public int searchRankingFor(int index){
		int search=Arrays.binarySearch(indices,0,nonzeroElements,index);
		return getValueAt(search,ranking);
	}
	public double searchTfIdfFor(int index){
		int search=Arrays.binarySearch(indices,0,nonzeroElements,index);
		return getValueAt(search,tfIdfValues);
	}
	public double searchFirstPositionFor(int index){
		int search=Arrays.binarySearch(indices,0,nonzeroElements,index);
		return search<0?-1:firstPositions[search];
	}
	public double searchProbabilityFor(int index){
		int search=Arrays.binarySearch(indices,0,nonzeroElements,index);
		return getValueAt(search,probabilities);
	}
	public boolean searchNEnessFor(int index){
		int search=Arrays.binarySearch(indices,0,nonzeroElements,index);
		return getValueAt(search,isNE);
	}
	public double searchRelativeFrequencyFor(int index){
		int search=Arrays.binarySearch(indices,0,nonzeroElements,index);
		return (double)getValueAt(search,frequencies)/documentLength;
	}
	public int searchFrequencyFor(int index){
		int search=Arrays.binarySearch(indices,0,nonzeroElements,index);
		return getValueAt(search,frequencies);
	}
	public int getValueAt(int index,int[] array){
		return index<0?0:array[index];
	}
	private double getValueAt(int index,double[] array){
		return index<0?0:array[index];
	}
	private boolean getValueAt(int index,boolean[] array){
		return index<0?false:array[index];
	}
	public int getDocumentLength(){
		return documentLength;
	}
	/**
	 * Sets the feature values of the given feature id
	 * @param index
	 * the id of the feature
	 * the remaining parameters are the feature values
	 * ("ranking", "tf-idf", "first position", "probability" and "frequency")
	 * @return the location of the element in the array
	 */
	public int setFeatureValAt(int index,int newRanking,double newTfIdf,double newFirstPosition,double newProb,int freq){
		return setFeatureValAt(index, newRanking, newTfIdf, newFirstPosition, newProb, freq,false);
	}	
	/**
	 * Sets the feature values of the given feature id
	 * @param index
	 * the id of the feature
	 * the remaining parameters are the feature values
	 * ("ranking", "tf-idf", "first position", "probability", "frequency" and "isNE")
	 * @return the location of the element in the array
	 */
	public int setFeatureValAt(int index,int newRanking,double newTfIdf,double newFirstPosition,double newProb,int freq,boolean newIsNE){
		int search=Arrays.binarySearch(indices,0,nonzeroElements,index);
		if(search<0){
			// the element is non-existent -> create a new one with the given value
			// the "actual" list index in which the new element should be inserted
			int insertIndex=Math.abs(search)-1;
			nonzeroElements++;
			if(nonzeroElements>=indices.length){
				// create new arrays by doubling the current sizes of the arrays to avoid creating arrays at each insertion
				indices=Arrays.copyOf(indices,2*nonzeroElements);
				ranking=Arrays.copyOf(ranking,2*nonzeroElements);
				tfIdfValues=Arrays.copyOf(tfIdfValues,2*nonzeroElements);
				firstPositions=Arrays.copyOf(firstPositions,2*nonzeroElements);
				probabilities=Arrays.copyOf(probabilities,2*nonzeroElements);
				isNE=Arrays.copyOf(isNE,2*nonzeroElements);
				frequencies=Arrays.copyOf(frequencies,2*nonzeroElements);
			}
			if(indices[insertIndex]!=0){
				// the index is at the middle of already used indices, so make sure that
				// insertion does not delete a previous one but instead slides it up...
				System.arraycopy(indices,insertIndex,indices,insertIndex+1,indices.length-insertIndex-1);
				System.arraycopy(ranking,insertIndex,ranking,insertIndex+1,ranking.length-insertIndex-1);
				System.arraycopy(tfIdfValues,insertIndex,tfIdfValues,insertIndex+1,tfIdfValues.length-insertIndex-1);
				System.arraycopy(firstPositions,insertIndex,firstPositions,insertIndex+1,firstPositions.length-insertIndex-1);
				System.arraycopy(probabilities,insertIndex,probabilities,insertIndex+1,probabilities.length-insertIndex-1);
				System.arraycopy(isNE,insertIndex,isNE,insertIndex+1,isNE.length-insertIndex-1);
				System.arraycopy(frequencies,insertIndex,frequencies,insertIndex+1,frequencies.length-insertIndex-1);
			}
			indices[insertIndex]=index;
			search=insertIndex;
		}
		ranking[search]=newRanking;
		tfIdfValues[search]=newTfIdf;
		firstPositions[search]=newFirstPosition;
		probabilities[search]=newProb;
		isNE[search]=isNE[search]||newIsNE;
		frequencies[search]=freq;
		return search;
	}
	
	public int[] getIndices(){
		return indices;
	}
	public int[] getRanking(){
		return ranking;
	}
	public double[] getTfIdfs(){
		return tfIdfValues;
	}
	public double[] getFirstPositions(){
		return firstPositions;
	}
	public double[] getProbabilities(){
		return probabilities;
	}
	public boolean[] getNEs(){
		return isNE;
	}
	public int[] getFrequencies(){
		return frequencies;
	}
	
	/**
	 * Finalize the data by trimming the arrays to the non-zero elements
	 */
	public void finalizeData(){
		finalizeData(new ArrayList<Integer>());
	}
	private void finalizeData(List<Integer> indicesToRemove){
		nonzeroElements-=indicesToRemove.size();
		int[] newIndices=new int[nonzeroElements];
		int[] newRanking=new int[nonzeroElements];
		double[] newTfIdfValues=new double[nonzeroElements];
		double[] newFirtsPositions=new double[nonzeroElements];
		double[] newProbabilities=new double[nonzeroElements];
		boolean[] newIsNE=new boolean[nonzeroElements];
		int[] newFrequencies=new int[nonzeroElements];
		for(int i=0,removals=0;i<nonzeroElements+indicesToRemove.size();i++){
			if(removals<indicesToRemove.size()&&indicesToRemove.get(removals)==indices[i]){
				removals++;
				continue;
			}
			newIndices[i-removals]=indices[i];
			newRanking[i-removals]=ranking[i];
			newTfIdfValues[i-removals]=tfIdfValues[i];
			newFirtsPositions[i-removals]=firstPositions[i];
			newProbabilities[i-removals]=probabilities[i];
			newIsNE[i-removals]=isNE[i];
			newFrequencies[i-removals]=frequencies[i];
		}
		this.indices=newIndices;
		this.ranking=newRanking;
		this.tfIdfValues=newTfIdfValues;
		this.firstPositions=newFirtsPositions;
		this.probabilities = newProbabilities;
		this.isNE = newIsNE;
		this.frequencies = newFrequencies;
	}
	/**
	 * finalize the data by discarding non-requested elements, normalizing the probabilities
	 * @param tokensProcessed
	 * number of tokens processed
	 * @param lastTabooPos
	 * the exclusive limit for the first occurrence of keyphrase candidates.
	 * All keyphrase candidates appearing after will be not taken into account
	 * @return the list of indices that were removed
	 */
	public List<Integer> finalizeData(int tokensProcessed,int lastTabooPos){
		List<Integer> indicesToRemove=new ArrayList<Integer>();
		// remove those elements which appear after the given taboo position 
		if(lastTabooPos<Integer.MAX_VALUE){
			for(int f=0;f<nonzeroElements;f++){
				if(firstPositions[f]>=lastTabooPos){
					indicesToRemove.add(indices[f]);
				}
			}
		}
		finalizeData(indicesToRemove);
		documentLength=tokensProcessed;
		// normalize first positions and probabilities
		for(int i=0;i<nonzeroElements;i++){
			if(firstPositions[i]>1||probabilities[i]>1){
				firstPositions[i]=1-firstPositions[i]/tokensProcessed;
				probabilities[i]=probabilities[i]/tokensProcessed;
			}
		}
		return indicesToRemove;
	}
	
	/**
	 * gets the number of non-zero elements in the vector
	 * @return
	 * number of non-zero elements
	 */
	public int getNonzeroElements(){
		return nonzeroElements;
	}
	public void setDocumentLength(int dl){
		this.documentLength=dl;
	}
	public String toString(){
		StringBuffer sb=new StringBuffer("indices:");
		for(int i=0;i<nonzeroElements;i++){
			sb.append(indices[i]+",");
		}
		sb.append("\nvalues:");
		for(int i=0;i<nonzeroElements;i++){
			sb.append(ranking[i]+",");
		}
		return title+"\n"+sb.toString()+"\n";
	}
	/**
	 * calculates the cosine similarity between two sparse vectors
	 * @param secondVector
	 * second vector
	 * @param weightingType
	 * the weighting type. 
	 * "0" for using the probabilities as weights
	 * "1" for a simple vector space model (VSM)
	 * "2" for using VSM and  tf idf values.
	 * otherwise (i.e. 3 or greater) tf idf values are divided by the probability, i.e. giving lower cosine for more probable words
	 * @return
	 * cosine similarity between both vectors
	 */
	public double getCosineSimilarity(SparseDocument secondVector,int weightingType) {
		double lengthA=0,lengthB=0,overlap=0;
		int ii=0,oi=0;
		// first calculate the dot product of the two vectors
		for(;ii<nonzeroElements&&oi<secondVector.nonzeroElements;ii++,oi++){
			double scoreI,scoreO;
			if(weightingType>2){
				// compensate Zipf's law by multiplying tf idf values with inverse probabilities
				// it is expected to get low values for too-many words and high values for more themed/clustered words
				scoreI=tfIdfValues[ii]/probabilities[ii];
				scoreO=secondVector.tfIdfValues[oi]/secondVector.probabilities[oi];
			}
			else{
				scoreI=weightingType==0?probabilities[ii]:(weightingType==1?1:tfIdfValues[ii]);
				scoreO=weightingType==0?secondVector.probabilities[oi]:(weightingType==1?1:secondVector.tfIdfValues[oi]);
			}
			if(indices[ii]==secondVector.indices[oi]){
				overlap+=scoreI*scoreO;
				lengthA+=scoreI*scoreI;
				lengthB+=scoreO*scoreO;
			}
			else if(indices[ii]>secondVector.indices[oi]){
				ii--;
				lengthB+=scoreO*scoreO;
			}
			else{
				oi--;
				lengthA+=scoreI*scoreI;
			}
		}
		// not even one overlap relevant feature exists
		if(overlap==0){
			return overlap;
		}
		// no overlap exists for the last indices -> however still useful to calculate the vector length
		for(;ii<nonzeroElements;ii++){
			double score;
			if(weightingType>2){
				score=tfIdfValues[ii]/probabilities[ii];
			}
			else{
				score=weightingType==0?probabilities[ii]:(weightingType==1?1:tfIdfValues[ii]);
			}
			lengthA+=score*score;
		}
		for(;oi<secondVector.nonzeroElements;oi++){
			double score;
			if(weightingType>2){
				score=secondVector.tfIdfValues[oi]/secondVector.probabilities[oi];
			}
			else{
				score=weightingType==0?secondVector.probabilities[oi]:(weightingType==1?1:secondVector.tfIdfValues[oi]);
			}
			lengthB+=score*score;
		}
		return overlap/(Math.sqrt(lengthA)*Math.sqrt(lengthB));		
	}
}
