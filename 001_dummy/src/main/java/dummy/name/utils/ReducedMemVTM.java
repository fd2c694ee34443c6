package dummy.name.utils;

import dummy.name.math.PageRank;
import dummy.name.modularity.Community;
import dummy.name.modularity.Graph;
import dummy.name.nlputils.Index;
import dummy.name.nlputils.NLPUtils;
import dummy.name.nlputils.SparseDocument;
import dummy.name.nlputils.SparseKeyphrase;
import dummy.name.stemmer.PorterStemmer;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/*
 * A class implementing a VTM model with reduced memory needs. 
 */
@SuppressWarnings("deprecation")
public class ReducedMemVTM {
// Option enums
	/**
	 * Enum which enumerates possible coloring functions for graphical representation.
	 */
	public static enum Coloring {COSINE, MINMAX};
	/**
	 * Enum which enumerates possible dimensionality reduction functions.
	 */
	public static enum PCAColoring {CHI_SQUARE, INFO_GAIN, MUTUAL_INFO};
	@SuppressWarnings("javadoc")
	public static enum Calculation {COSINE, MAX, MIN, MEAN, PRODUCT, HARMONIC_MEAN, DICE, JACCARD};
	public static enum Metric {PROBABILITY, FIRST_OCCURRENCE, TFIDF, OCCURRENCES};
	public static enum KeyphraseStrategy {INFO_GAIN, CHI_SQUARE, WF_IWF, FREQ_BASED, MODEL_BASED};
// Community data structures
	private int[] communities;											// community id of each document
	private int[] communitySizes;
	private double[][] chiSquare;
	private double[] pageRankVals;											// PageRank values of the documents
	private Map<Integer, List<Integer>> docsToCommunities;	
// Date-oriented data structures
	private int[] dateBasedOrdering;									// document ids ordered by their dates
	private Long[] documentDates;											// List of ascending dates
	private List<SparseDocument> keyphrasesToDocs;				// one sparse keyphrase vector per document
	private List<SparseKeyphrase> docsToKeyphrases;				// one sparse document vector per keyphrase
	private Map<String, Integer> vocabularyToIds;			// map of the keyphrases to ids (normalized keyword: idKW)
	private Map<Integer, String> idsToOriginalForm;		// map of the Ids to the original form
	private Map<String, String> titlesToFiles;
// Calculation
	private PorterStemmer ps = new PorterStemmer();												// stemmer 
	public String[] docKeyPhrases;															// keyphrases of the last queried docs
	public Set<String> distinctDates = new HashSet<String>();
	public List<String> sortedDate = new ArrayList<String>();		
// options
	private boolean stopVocabGrowth;										// when true, no new keyphrases are added
	private static final int DEFAULT_THRESHOLD = Integer.MAX_VALUE;
	private int totalDocumentsSize;										// number of articles
	private int threshold;														// max keyphrase rank taken into account
	private static final int MAX_THRESHOLD = 10;
	private Calculation calc;
	private Metric metric;
	private KeyphraseStrategy keyPhraseStrat;


	/* 
	 * Returns the date of the first doc
	 */
	public long getFirstDate() {
		return documentDates[0];
	}
	
	/* 
	 * Returns the date of the last doc
	 */	
	public long getLastDate() {
		return documentDates[documentDates.length - 1];
	}

	/* 
	 * Returns the set of id for the communities (which community an article is belonging to)
	 */	
	public int[] getCommunities() {
		return communities;
	}
	
	/* 
	 * Returns the number of docs
	 */	
	public int getTotalDocumentSize() {
		return totalDocumentsSize;
	}
	
	/* 
	 * True if new keyword haven't to be added
	 */	
	public void setStopGrowth(boolean sg) {
		stopVocabGrowth = sg;
	}	
	
	/* 
	 * Returns the maximal keyphrase rank taken into account
	 */
	public int getThreshold() {
		return threshold;
	}
	
	/* 
	 * Returns the operation chosen to calculate similarity
	 */
	public Calculation getCalculation() {
		return calc;
	}
	
	/* 
	 * Returns the metric to use for the calculation
	 */
	public Metric getMetric() {
		return metric;
	}
	
	/* 
	 * Returns the metric to use for keyword extraction
	 */
	public KeyphraseStrategy getKeyphraseStrat() {
		return keyPhraseStrat;
	}
	
	/* 
	 * Returns the PageRank values
	 */	
	public double[] getPageRanks() {
		return pageRankVals;
	}
	
	/* 
	 * Returns the set of the keyword related to their id
	 */	
	public Map<Integer, String> getIdsToVocab() {
		return idsToOriginalForm;
	}
	
	/* 
	 * Returns the list of docs by community
	 */	
	public Map<Integer, List<Integer>> getDocsToCommunities() {
		return docsToCommunities;
	}
	
// Constructors
	/**
	 * A constuctor which clones the input VTM.
	 * @param v the VTM to clone
	 */
	public ReducedMemVTM(ReducedMemVTM v) {
		vocabularyToIds = v.vocabularyToIds;
		idsToOriginalForm = v.idsToOriginalForm;
		keyphrasesToDocs = new ArrayList<SparseDocument>(v.getTotalDocumentSize());			//instanciation
		docsToKeyphrases = new ArrayList<SparseKeyphrase>(v.docsToKeyphrases.size());
		for (SparseKeyphrase sk : v.docsToKeyphrases) {
			docsToKeyphrases.add((SparseKeyphrase) sk.clone());
		}
		titlesToFiles = new HashMap<>();
		calc = v.getCalculation();
		metric = v.getMetric();
		keyPhraseStrat = v.getKeyphraseStrat();
		threshold = v.getThreshold();
	}
	
	/* 
	 * Constructor with less parameters
	 */
	public ReducedMemVTM(InputStream... inputLoc) {
		this(DEFAULT_THRESHOLD, new HashMap<String, String>(), inputLoc);
	}

	/* 
	 * Function that return the date of a given article and null if it is not found
	 * @param docId
	 * @return date
	 */
	public Date getDocDate(int docId) {
		for (int i = 0; i < totalDocumentsSize; i++) {					//checks each article
			if (dateBasedOrdering[i] == docId) {
				return new Date(documentDates[i]);
			}
		}
		return null;
	}
	
	/* 
	 * Adds a document and registers it at its keyphrases
	 * @param doc
	 */
	public void addDoc(SparseDocument doc) {
		int[] indices = doc.getIndices();
		int[] rankings = doc.getRanking();
		for (int i = 0; i < doc.getNonzeroElements(); i++) {
			docsToKeyphrases.get(indices[i]).setFeatureValAt(keyphrasesToDocs.size(), rankings[i]);
		}
		totalDocumentsSize++;	
		keyphrasesToDocs.add(doc);
	}
	
	/* 
	 * Function that processes the keyphrase input:
	 *	> Extract an article, its information and the following keyword
	 *	> Ranking the keywords of an article by their order of appearance and store this information in a SparseKeyphrase
	 * @param notOKDocs / input
	 * @return unorderedDate
	 */
	private List<Long> processKeyphraseInput(Map<String, String> notOKDocs, InputStream... input) {
		SparseDocument sd = null;
		DateFormat formatter = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
		List<Long> unorderedDates = new LinkedList<Long>();			// empty list
		boolean testInstance = true;
		boolean dummyDateAdded = false;
		Collection<Number> fullCandidates = new LinkedList<Number>();
		Collection<Number> fullTestCandidates = new LinkedList<Number>();
		int i = 0;
		int lastDocSize = -1;
// reads the text file containing the keyword related to the article
		try(BufferedReader br = new BufferedReader(new InputStreamReader(input[0], "UTF-8"))) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] parts = line.split("\t");
				if (line.length() > 0 && parts.length >= 3 && parts.length < 7) {
					boolean withDocSize = parts.length >= 5;
					if (sd != null && i > 0) {
// Finishing the previous document (a document without keywords is not added)
						sd.finalizeData(lastDocSize, Integer.MAX_VALUE);
						keyphrasesToDocs.add(sd);
						fullCandidates.add(sd.getNonzeroElements());
						if (testInstance) {
							fullTestCandidates.add(sd.getNonzeroElements());
							testInstance = !sd.getId().equals("W05-1628");		// documents up to this one are test instances
						}
					} else if (sd != null) {
						unorderedDates.remove(unorderedDates.size() - 1);
					}
					long d = 0l;
					try {
						d = formatter.parse(parts[withDocSize ? 3 : 1].length() == 0 ? "1 Jan 1970": parts[withDocSize ? 3 : 1]).getTime();
						unorderedDates.add(d);
					}
					catch (ParseException parseError) {
						dummyDateAdded = true;							// if the date cannot be parsed, the current date is used
						unorderedDates.add(new Date().getTime());
					}
					String title = parts.length < 3 ? parts[0].replaceAll(".pdf_$", ""):parts[withDocSize ? 4 : 2];
					lastDocSize = withDocSize ? Integer.parseInt(parts[1]) : 0;
					String id = line.contains("aac") ? line.replaceAll(".*(W\\d{2}-\\d{4}).*", "$1"): "n/a";
					sd = new SparseDocument(title, parts.length > 5 ? parts[5] : id);
					titlesToFiles.put(title, parts[0].replaceAll(".pdf_$", ".pdf"));
					i = 0;
				} else if (parts.length >= 7 && i < 10) {
// Keyword line belonging to the current document
					for (String pp: new String[] {parts[0]}){
						Integer featureId = vocabularyToIds.get(pp);
						double probability = Double.parseDouble(parts[3]);
						String originalForms[] = parts[6].substring(1, parts[6].length() -1).split(", ");
						String originalForm = null;
						int totalOccurrences = 0;
						int maxOccurrence = 0;
						for (int oi = 0; oi < originalForms.length; oi++) {
							String originalFormParts[] = originalForms[oi].split("=");
// Determine what is the most representative form of this keyword
							String of = originalFormParts[0];
							int occurrence = Integer.parseInt(originalFormParts[1]);
							totalOccurrences += occurrence;
							if (occurrence > maxOccurrence 
									&& !of.matches(".* (is|are|do(es)?|w(as|ere|ith)|the|of|an?|ha(ve|s)) .*")) { 
								originalForm = of;
								maxOccurrence = occurrence;
							} 
						}
// To allow or disallow new vocabulary to be added
						if (featureId == null) {
							if (stopVocabGrowth) {
								continue;
							}
							featureId = vocabularyToIds.size();
							vocabularyToIds.put(pp, featureId);
							originalForm = originalForm == null ? originalForms[0].split("=")[0] : originalForm;
							idsToOriginalForm.put(featureId, originalForm);
							docsToKeyphrases.add(new SparseKeyphrase(pp));
						} else if (stopVocabGrowth && docsToKeyphrases.get(featureId).getNonzeroElements() == 0) {
							continue;
						}
						docsToKeyphrases.get(featureId).setFeatureValAt(keyphrasesToDocs.size(), ++i);
						sd.setFeatureValAt(featureId, i, Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), probability, totalOccurrences);
					}
				}
			}
		} catch (IOException ioError) {
			ioError.printStackTrace();
		}
		if (dummyDateAdded) {
			System.err.println("Dummy date(s) had to be added unfortunatelly.");
		}
		if (sd != null) {			// an empty input has no document to finish
			sd.finalizeData(lastDocSize, Integer.MAX_VALUE);
			fullCandidates.add(sd.getNonzeroElements());
			keyphrasesToDocs.add(sd);
		}
		return unorderedDates;
	}
	
	/*
	 * Function initializing the variables used in this file
	 * @param th (number of keyword to keep)
	 */
	private void init(int th) {
		titlesToFiles = new HashMap<>();
		setThreshold(th);
		keyphrasesToDocs = new ArrayList<SparseDocument>(5000);
		docsToKeyphrases = new ArrayList<SparseKeyphrase>(5000);
		vocabularyToIds = new HashMap<String, Integer>();
		idsToOriginalForm = new HashMap<Integer, String>();
	}
	
	/**
	 * A constuctor accepting a keyphrase input stream and a threshold as input.
	 * @param th the threshold for the calculation
	 * @param notOKDocs documents handed over to the input processing
	 * @param inputLoc the input stream
	 */
	@SuppressWarnings("resource")
	public ReducedMemVTM(int th, Map<String, String> notOKDocs, InputStream... inputLoc) {
		init(th);
		List<Long> unorderedDates = null;
		if (inputLoc.length == 1) {
			unorderedDates = processKeyphraseInput(notOKDocs, inputLoc);
		}
// Rearranging the documents according to their dates
		totalDocumentsSize = keyphrasesToDocs.size();
		documentDates = unorderedDates.toArray(new Long[unorderedDates.size()]);
		dateBasedOrdering = NLPUtils.stableSort(documentDates);
		Arrays.sort(documentDates);
		 DateFormat df = new SimpleDateFormat("yyyy.MM.dd.", Locale.ENGLISH);
		 for (int i = 0; i < totalDocumentsSize; i++){
			 distinctDates.add(df.format(getDocDate(i))); 							// get the date of each doc
		 }
		 sortedDate = new ArrayList<String>(distinctDates);						// get a list of all the sorted date
		 Collections.sort(sortedDate); 										// sort alphabetically each date
	}
	
	/*
	 * Set the maximal keyphrase rank taken into account
	 * @param th
	 */
	public void setThreshold(int th) {
		threshold = Math.min(th, MAX_THRESHOLD);					// no more than 10 keywords
	}
	
	/* 
	 * Set the type of calculation
	 * @param c
	 */
	public void setCalculation(Calculation c) {
		calc = c;
	}	
	
	/* 
	 * Set the type of metric
	 * @param m
	 */
	public void setMetric(Metric m) {
		metric = m;
	}	

	/* 
	 * Set the keyword extraction strategy
	 * @param k
	 */
	public void setKeyphraseStrategy(KeyphraseStrategy k) {
		keyPhraseStrat = k;
	}

	/* 
	 * Function that return the list of dates
	 * @return toReturn
	 */
	public long[] getDocumentDates() {
		long[] toReturn = new long[totalDocumentsSize];
		for (int i = 0; i < totalDocumentsSize; i++) {
			toReturn[dateBasedOrdering[i]] = documentDates[i];			//long = date of each doc
		}
		return toReturn;
	}
	
	/*
	 * Function that return the SparseDocumentList 
	 * @return List<SparseDocument>
	 */
	public List<SparseDocument> getKeyphrasesToDocs(){
		return keyphrasesToDocs;
	}
	
	/*
	 * Function finding the docs dated between the start date and end date
	 * @return filteredDocIds (Docs inside the timewindow)
	 */
	public int[] filterForDates(long start, long end) {
		long swapper;
		if (start > end) {
			System.err.println("Start date should not exceed end date. Dates will be automatically swapped.");
			swapper = start;
			start = end;
			end = swapper;
		}
		int startIndex = Arrays.binarySearch(documentDates, start);				
		int discountedStart = 0;
		if (startIndex >= 0) {
			for (int subtract = 1; subtract <= startIndex; subtract++) {
				if (documentDates[startIndex - subtract] != start) {
					discountedStart = startIndex - (subtract - 1);				// first index holding the start date
					break;
				}
			}
		} else {
			discountedStart = Math.abs(startIndex) - 1;
		}
		int endIndex = Arrays.binarySearch(documentDates, discountedStart, documentDates.length, end); 
		if (endIndex >= 0) {
			int toAdd;									
			for (toAdd = 1; toAdd < totalDocumentsSize - endIndex && documentDates[endIndex + toAdd] == end; toAdd++);
			endIndex += toAdd;
		} else {
			endIndex = Math.abs(endIndex) - 1;
		}
		int[] filteredDocIds = new int[endIndex - discountedStart];
		for (int i = discountedStart; i < endIndex; i++) {
			filteredDocIds[i - discountedStart] = dateBasedOrdering[i];							// array of corresponding docs into the timewindow
		}
		Arrays.sort(filteredDocIds);
		return filteredDocIds;
	}
	
	/*
	 * Function that return the Keyword extraction
	 * @param keyphrases, docIds
	 * @return prototypeDoc 	
	 */
	public SparseDocument getTopKeyphrases(String[] keyphrases, int... docIds) {
		return getTopKeyphrases("", keyphrases, docIds);
	}
	
	/*
	 * Function that return the Keyword selected
	 * @param groupId, keyphrases, docIds
	 * @return prototypeDoc 	
	 */
	@SuppressWarnings("unused")
	public SparseDocument getTopKeyphrases(String groupId, String[] keyphrases, int... docIds) {
		Arrays.sort(docIds);
		if (keyPhraseStrat == null) {
			throw new IllegalStateException("No keyphrase strategy is set.");
		}
		SparseDocument prototypeDoc = new SparseDocument(groupId);
		if (docIds.length == 1) {
			SparseDocument sd = keyphrasesToDocs.get(docIds[0]);
			int[] kpIndexes = sd.getTopKeyphraseIds(keyphrases.length);
			for (int kpIdIndex = 0; kpIdIndex < kpIndexes.length; kpIdIndex++) {
				keyphrases[kpIdIndex] = idsToOriginalForm.get(kpIndexes[kpIdIndex]);
			}
		} else if (keyPhraseStrat == KeyphraseStrategy.CHI_SQUARE || keyPhraseStrat == KeyphraseStrategy.WF_IWF || keyPhraseStrat == KeyphraseStrategy.INFO_GAIN || keyPhraseStrat == KeyphraseStrategy.FREQ_BASED) {
			int totalLength = 0;
			int[] aggregatedPhraseFreqs = new int[docsToKeyphrases.size()];
			double[] scores = new double[docsToKeyphrases.size()];
			Set<Integer> alreadyChecked = new HashSet<Integer>();
			for (int docID : docIds) {																			// for each docs >> identify the best Keywords
				SparseDocument sd = keyphrasesToDocs.get(docID);
				totalLength += sd.getDocumentLength();
				int distinctPhrases = sd.getNonzeroElements();
				int[] keyphraseIndices = sd.getIndices();
				int[] keyphraseFreqs = sd.getFrequencies();
				for (int kpNum = 0; kpNum < distinctPhrases; kpNum++) {										// for every keyword
					int kpId = keyphraseIndices[kpNum];
					aggregatedPhraseFreqs[kpId] += keyphraseFreqs[kpNum];
					if (alreadyChecked.add(kpId)) {
						if (sd.searchRankingFor(kpId) <= threshold) {									// checks if the keyword is ranked within the threshold in the doc
							boolean ok = false;
							if (keyPhraseStrat != KeyphraseStrategy.CHI_SQUARE && keyPhraseStrat != KeyphraseStrategy.INFO_GAIN) {
								Set<Integer> presencesInCommunities = new HashSet<Integer>();
								SparseKeyphrase sk = docsToKeyphrases.get(kpId);									
								int containingIds[] = sk.getDocIndices();
								int totalPresence = 0;
								int totalTokens = 0;
								for (int nz = 0; nz < sk.getNonzeroElements() && containingIds[nz] < communities.length; nz++) {
									if (docID == containingIds[nz]) {
										ok = true;
									}
									presencesInCommunities.add(communities[containingIds[nz]]);
									int index = Arrays.binarySearch(docIds, containingIds[nz]);
									if (index >= 0) {
										SparseDocument docWithTerm = keyphrasesToDocs.get(containingIds[nz]);
										totalPresence += docWithTerm.searchFrequencyFor(kpId);
										totalTokens += docWithTerm.getDocumentLength();
									}
								}
								scores[kpId] = (double) totalPresence / totalTokens;
								scores[kpId] *= keyPhraseStrat == KeyphraseStrategy.WF_IWF ? Math.log((double) communitySizes.length / presencesInCommunities.size()) : 1;
								continue;
							}
							double n11 = 0, n01 = 0, n10 = 0, n00 = 0;
							SparseKeyphrase sk = docsToKeyphrases.get(kpId);
							int nonZeroElements = sk.getNonzeroElements();
							int containingIds[] = sk.getDocIndices();
							for (int nonZeroIndex = 0; nonZeroIndex < nonZeroElements; nonZeroIndex++) {
								if (docID == containingIds[nonZeroIndex]) {
									ok = true;
								}
								int index = Arrays.binarySearch(docIds, containingIds[nonZeroIndex]);
								if (index < 0) {
									n10++;
								} else {
									n11++;
								}
							}
							n01 = docIds.length - n11;
							n00 = totalDocumentsSize - docIds.length - n10;
// Calculation for chi2
							if (keyPhraseStrat == KeyphraseStrategy.CHI_SQUARE) {
								double a = Math.abs(n11 * n00 - n10 * n01);
								if (a > 0 && n11 > (n10 * docIds.length / (n01 + n00))) {
									double numerator = Math.log(totalDocumentsSize) + 2.0 * Math.log(a);
									scores[kpId] = numerator - Math.log(docIds.length) - Math.log(n11 + n10) - Math.log(n10 + n00) - Math.log(n01 + n00);
								} else {
									scores[kpId] = Double.NEGATIVE_INFINITY;
								}
							}
// Calculation for information Gain
							else if (keyPhraseStrat == KeyphraseStrategy.INFO_GAIN) {
								double presence = n11 + n10;
								double absence = totalDocumentsSize - presence;
								double presenceRatio = presence / totalDocumentsSize;
								double p1 = n11 / presence;
								double p2 = n01 / absence;							
								if (n11 > (n10 * docIds.length / (n01 + n00))) {
									scores[kpId] = ((p1 != 0 && p1 != 1) ? presenceRatio * (p1 * Math.log(p1) + (1 - p1) * Math.log(1 - p1)) : 0) 
											+ ((p2 != 1 && p2 != 0) ? (1 - presenceRatio) * (p2 * Math.log(p2) + (1 - p2)  * Math.log(1 - p2)) : 0);
								} else {
									scores[kpId] = Double.NEGATIVE_INFINITY;
								}
							}

						}
						else {
							scores[kpId] = Double.NEGATIVE_INFINITY;
						}
					} 
				}
			}
			int[] ranking = NLPUtils.stableSort(scores);
			for (int i = 0, leftOut = 0; i < keyphrases.length && i + leftOut < ranking.length; i++) {
// Store the Keywords and their score and also set information of each keyword for the corresponding doc
				int topKpId = ranking[ranking.length - i - leftOut - 1];
				if (alreadyChecked.contains(topKpId)) {
					keyphrases[i] = idsToOriginalForm.get(topKpId) + "\t" + scores[ranking[ranking.length - i - leftOut - 1]];
					SparseKeyphrase sk = docsToKeyphrases.get(topKpId);
					double idf = Math.log((double) totalDocumentsSize / (sk.getNonzeroElements()));
					double relativeFreq = (double) aggregatedPhraseFreqs[topKpId] / totalLength;
// set information of each keyword for the corresponding doc:
// (keyword ID, rank, tf-idf, first position, probability, frequency)
					prototypeDoc.setFeatureValAt(topKpId, i+1, relativeFreq * idf, 0.0, relativeFreq, aggregatedPhraseFreqs[topKpId]);
					prototypeDoc.setDocumentLength(totalLength);	
				} else {
					i--;
					leftOut++;
				}
			}
		}
		docKeyPhrases = keyphrases;
		return prototypeDoc;
	}
	
	/* 
	 * Return the list of Docsid with the same given keyword (normalized)
	 * @param String
	 * @return int[]
	 */
	public int[] getDocIdsWithKeyphrase(String keyphrase) {
		List<String> parts = Arrays.asList(ps.stemString(keyphrase).split(" "));
		Collections.sort(parts);
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(ps.stemString(part) + ' ');
		}
		keyphrase = sb.toString().trim().replace(' ', '_');
		Integer featureId = vocabularyToIds.get(keyphrase);
		return featureId == null ? new int[0] : Arrays.copyOf(docsToKeyphrases.get(featureId).getDocIndices(), docsToKeyphrases.get(featureId).getNonzeroElements());
	}
	
	// overlaps
	/*
	 * Function that inserts a neighbor into the list of the closest nodes of a doc, kept in descending order of similarity
	 * @param closest nodes, index of the doc, number of neighbors kept per doc, neighbor to insert
	 */
	private void updateClosestNodes(Index[] closestNodes, int m, int maxNeighbors, Index toInsert) {
		for (int i = m * maxNeighbors; toInsert != null && i < (m + 1) * maxNeighbors; i++) {
			if (closestNodes[i] == null || toInsert.getDistance() > closestNodes[i].getDistance()) {
				Index swap = closestNodes[i];
				closestNodes[i] = toInsert;
				toInsert = swap;
				if (toInsert == null) {
					return;
				}
			}
		}
	}
	
	// overlaps
	/*
	 * Function that get the metric value given to its final number according to the type of metric used
	 * @param Document to count
	 * @return the corresponding list of values
	 */
	private double[] getDocValuesToCountWith(SparseDocument sd) {
		if (metric == Metric.TFIDF || metric == Metric.OCCURRENCES) {
			return sd.getTfIdfs();
		} else if (metric == Metric.FIRST_OCCURRENCE) {
			return sd.getFirstPositions();
		} else if (metric == Metric.PROBABILITY) {
			return sd.getProbabilities();
		} else {
			System.err.println("Improper metric set.");
		}
		return null;
	}
	
	// overlaps
	/* 
	 * Function that get the similarity of the topics
	 */
	public void calculateOverlaps() {
		calculateOverlaps(3, false);
	}
	
	// overlaps
	/*
	 * Function that get the similarity of the topics between each docs:
	 * 	> get the list of the most similar articles for each articles
	 *  > stores the similarity between each close neighbor
	 * @param maxNeighbor
	 * @param boolean page ranking
	 * @return Index of docs
	 */
	public Index[] calculateOverlaps(int maxNeighbors, boolean calculatePageRank, int... filteredDocIds) {			// The number of neighbors
		int docsToDealWith = filteredDocIds.length == 0 ? totalDocumentsSize : filteredDocIds.length;				//number of articles in the dataset
		Index[] closestNodes = new Index[docsToDealWith * maxNeighbors];											// list of the most similar articles	
		for (int i = 0; i < docsToDealWith - 1; i++) {												// for each articles (less than the total number)
			SparseDocument sd1 = keyphrasesToDocs.get(filteredDocIds.length == 0 ? i : filteredDocIds[i]);		// get the doc at its index
			for (int j = i + 1; j < docsToDealWith; j++) {											
				SparseDocument sd2 = keyphrasesToDocs.get(filteredDocIds.length == 0 ? j : filteredDocIds[j]);
				double docSimilarity = calculateSimilarity(sd1, sd2);
				updateClosestNodes(closestNodes, i, maxNeighbors, new Index(j, docSimilarity));  			//store j as neighbor of i
				updateClosestNodes(closestNodes, j, maxNeighbors, new Index(i, docSimilarity));				//store i as neighbor of j
			}
		}
		if (calculatePageRank) {
			pageRankVals = PageRank.calculatePageRank(closestNodes, maxNeighbors, 0.15);
		}		
		return closestNodes;
	}
	
	// overlaps
	/*
	 * Function that calculate the similarity between 2 docs based on their common keyphrases
	 * ranked within the threshold, according to the chosen calculation and metric
	 * @param SparseDocument 1, SparseDocument 2
	 * @return Similarity measure
	 */
	public double calculateSimilarity(SparseDocument sd1, SparseDocument sd2) {
		int counter = 0;
		int[] outerIndices = sd1.getIndices();
		int[] outerRanks = sd1.getRanking();
		double[] outerValues = getDocValuesToCountWith(sd1);
		int[] innerIndices = sd2.getIndices();
		int[] innerRanks = sd2.getRanking();
		double[] innerValues = getDocValuesToCountWith(sd2);
		double docSimilarity = 0.0;
		double iLength = 0.0;
		double oLength = 0.0;
		for (int ii = 0, oi = 0; ii < innerIndices.length && oi < outerIndices.length && counter < threshold; ii++, oi++) {
			if (innerIndices[ii] == outerIndices[oi] && Math.max(innerRanks[ii], outerRanks[oi]) <= threshold) {
				Double tempSimilarity = null;
				if (calc == Calculation.HARMONIC_MEAN) {
					tempSimilarity = 2 * innerValues[ii] * outerValues[oi] / (innerValues[ii] + outerValues[oi]);
				} else if (calc == Calculation.MAX) {
					tempSimilarity = Math.max(innerValues[ii], outerValues[oi]);
				} else if (calc == Calculation.MIN) {
					tempSimilarity = Math.min(innerValues[ii], outerValues[oi]);
				} else if (calc == Calculation.MEAN) {
					tempSimilarity = (innerValues[ii] + outerValues[oi]) / 2.0;
				} else if (calc == Calculation.PRODUCT) {
					tempSimilarity = innerValues[ii] * outerValues[oi];
				} else if (calc == Calculation.COSINE) {
					docSimilarity += outerValues[oi] * innerValues[ii];
					oLength += outerValues[oi] * outerValues[oi];
					iLength += innerValues[ii] * innerValues[ii];
				}
				if (calc != Calculation.DICE && calc != Calculation.JACCARD && calc != Calculation.COSINE) {
					if (Double.isNaN(tempSimilarity)) {
						// only the inner position advances, the match is not counted
						oi--;
						continue;
					} else if (metric == Metric.TFIDF || metric == Metric.OCCURRENCES) {
						docSimilarity = Math.max(docSimilarity, tempSimilarity);
					} else if (metric == Metric.PROBABILITY && calc == Calculation.PRODUCT) {
						docSimilarity += tempSimilarity;
					} else {
						if (tempSimilarity != 0) {
							docSimilarity += tempSimilarity > 1 ? Math.log(tempSimilarity) : 1 / -Math.log(tempSimilarity);
						}
					}
				}
				counter++;
			} 
			else if (innerIndices[ii] > outerIndices[oi]) {
				ii--;
				oLength += outerValues[oi] * outerValues[oi];
			} else {
				oi--;
				iLength += innerValues[ii] * innerValues[ii];
			}
		}

		if (calc == Calculation.DICE) {
			docSimilarity = 2 * counter / (double)(innerIndices.length + outerIndices.length);
		} else if (calc == Calculation.JACCARD) {
			docSimilarity = counter / (double)(innerIndices.length + outerIndices.length - counter);
		} else if (calc == Calculation.COSINE) {
			if (docSimilarity > 0) {
				docSimilarity /= Math.sqrt(iLength) * Math.sqrt(oLength);
			}
		}
		return docSimilarity;
	}
	
	// communities //////////////////////////////////////////////////////////////////////
	private static final String WS_TOPICS_MAPPING[] = {"egzotikus nyelvek NLP-je", "MT", "NL generation", "annotation", "parsing", "discourse, speech", "transliteration", "BioNLP, medical NLP",
		"textual entailment, paraphraseing", "OM, SA", "MWE", "semantics", "IR", "education", "WordNet, ontologies", "graph-based methods", "morphology and phonology", "text summarization",
		"negation and speculation", "unsupervised", "QA", "word senses and multilinguality???", "cultural heritage, \u00e9s egy\u00e9b b\u00f6lcs\u00e9szed\u00e9sek", "software engineering", "NLP and XML",
		"IE", "cognitive science", "MISC"};
	
	@SuppressWarnings("unused")
	// communities
	/*
	 * Function that structuring the id and article names
	 * @param workshop name file, whether workshops are merged by topic, year window, number of original docs
	 * @return idsToWsNames
	 */
	public Map<Integer, String[]> determineEtalonCommunities(String wsNameFile, boolean mergedWorkshops, int yearWindow, int originalSize) {
		Map<String, String[]> wsIdToName = new HashMap<String, String[]>();
		boolean dealWithYears = yearWindow != Integer.MAX_VALUE && yearWindow != 0;
// Step 1: get the topic names per workshop
		try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(wsNameFile)))) {
			for (String line;(line = br.readLine()) != null && line.length() > 0;) {
				String[] parts = line.split("\t");
				int yearBucket = -1;
				if (dealWithYears) {
					int deltaYear = Integer.parseInt(parts[1].substring(1, 3));
					deltaYear += deltaYear > 89 ? -90 : 10;
					yearBucket = deltaYear / yearWindow;
				}
// Kinda quirky way to get to know what the workshops were about
				String wsID = parts[1].substring(1, 6);
				if (!mergedWorkshops) {
					wsIdToName.put(wsID, new String[]{dealWithYears ? Integer.toString(yearBucket) : parts[2], parts.length > 7 ? parts[7] : "?"});
				} else if (mergedWorkshops && parts.length == 8) {
					int topicNumber = WS_TOPICS_MAPPING.length;
					try {topicNumber = Integer.parseInt(parts[7]);}
					catch (NumberFormatException parseError) {}
					wsIdToName.put(wsID, new String[]{Integer.toString(yearBucket) + "-" + WS_TOPICS_MAPPING[topicNumber - 1], parts.length > 7 ? parts[7] : "?"});
				}
			}
		} catch (IOException ioError) {
			ioError.printStackTrace();
		}
// Step 2: assign community name to papers
		for (int i = originalSize; i < keyphrasesToDocs.size(); i++) {
			SparseDocument sd = keyphrasesToDocs.get(i);
			if (sd.getTitle().contains("wiki")) {
				String wikiTopicId = Integer.toString(Integer.parseInt(sd.getTitle().replaceAll(".*W\\d{2}-(\\d{2}).*", "$1")));
				sd.setId(wikiTopicId);
			} else {
				String cfpId = sd.getTitle().replaceAll(".*W(\\d{2}-\\d{2}).*", "$1");
				String wsName = wsIdToName.get(cfpId)[0];
				sd.setId(wsName);
			}
		}
// Step 3: return mapping of numeric ids of communities to community/workshop names
		Map<Integer, String[]> idsToWsNames = new HashMap<Integer, String[]>();
		Map<String, int[]> workshop2IdAndSize = new HashMap<String, int[]>();
		communities = new int[originalSize];
		docsToCommunities = new HashMap<Integer, List<Integer>>();
		for (int d = 0; d < originalSize; d++) {
			SparseDocument sd = keyphrasesToDocs.get(d);
			int mapSize = workshop2IdAndSize.size();
			String id = sd.getId().substring(1, 6);
			String[] values = wsIdToName.get(id);
			id = values == null ? null : values[0];
			if (id != null) {
				int vals[] = workshop2IdAndSize.get(id);
				if (vals == null) {
					idsToWsNames.put(mapSize, new String[]{id, values[1]});
					vals = new int[]{mapSize, 1};
					docsToCommunities.put(mapSize, new ArrayList<Integer>());
				} else {
					vals[1]++;
				}
				docsToCommunities.get(vals[0]).add(d);
				communities[d] = vals[0];
				workshop2IdAndSize.put(id, vals);
			}
		}
		communitySizes = new int[workshop2IdAndSize.size()];
		for(int[] vals: workshop2IdAndSize.values()) {
			communitySizes[vals[0]] = vals[1];
		}
		return idsToWsNames;
	}
	
	@SuppressWarnings("unused")
	/*
	 * Function detecting the communities of the similarity graph
	 * @param Index table, int number of neighbors, selected docs
	 * @return bestModularity
	 */
	public double determineCommunities(Index[] similarities, int maxNeighbors, int... selectedDocIds) {
		Set<Integer> notConnectedIds = new HashSet<Integer>();
		Graph similarityGraph = new Graph(similarities, maxNeighbors, true, false, notConnectedIds);			//graph of similarity
		Community comm = new Community(similarityGraph, Integer.MAX_VALUE, new LinkedList<>());			// best community
		double bestModularity = comm.findBestApproximation();
		int prunedCommunities[] = comm.getCommunity2NodeMapping();
//  Measuring how large the various communities are
		int docsToDealWith = selectedDocIds.length == 0 ? totalDocumentsSize : selectedDocIds.length;
		communitySizes = new int[docsToDealWith];
		Set<Integer> differentCommIds = new HashSet<Integer>();
		for (int communityId: prunedCommunities) {
			communitySizes[communityId]++;
			differentCommIds.add(communityId);
		}
		communitySizes = Arrays.copyOf(communitySizes, differentCommIds.size());
		communities = new int[docsToDealWith];
		docsToCommunities = new HashMap<Integer, List<Integer>>();
		for (int docId = 0, docsJumpedOver = 0; docId < docsToDealWith ; docId++) {
			if (notConnectedIds.contains(docId)) {
				communities[docId] = -1;
				docsJumpedOver++;
			} else {
				int communityId = prunedCommunities[docId - docsJumpedOver];
				communities[docId] = communityId;
				List<Integer> docsOfCommunity = docsToCommunities.get(communityId);
				docsOfCommunity = docsOfCommunity == null ? new ArrayList<Integer>() : docsOfCommunity;
				docsOfCommunity.add(docId);
				docsToCommunities.put(communityId, docsOfCommunity);
			}
		}
		setKeyphraseMetrics(docsToCommunities, totalDocumentsSize);
		return bestModularity;
	}

	@SuppressWarnings("unused")
	/*
	 * Function computing the chi-square value of each keyword for each community:
	 *		> for each community, count the docs containing the keyword
	 *		> for each keyword, do calculation
	 * @param Docs corresponding to community, number of docs
	 */
	public void setKeyphraseMetrics(Map<Integer, List<Integer>> docsToAnalyze, int docNum) {
		chiSquare = new double[communitySizes.length][docsToKeyphrases.size()];
		for (int kpId = 0; kpId < docsToKeyphrases.size(); kpId++) {
			int occurrences = 0;
			int[] presenceInCommunity = new int[communitySizes.length];
			int[] localCommunitySizes = new int[communitySizes.length];
			SparseKeyphrase sk = docsToKeyphrases.get(kpId);
			int nonZeroElements = sk.getNonzeroElements();
			int[] docIds = sk.getDocIndices();		
			for (Map.Entry<Integer,List<Integer>> docsToCommunity: docsToAnalyze.entrySet()) {
				int communityId = docsToCommunity.getKey();
				List<Integer> docIdsOfCommunity = docsToCommunity.getValue();
				int communitySize = docIdsOfCommunity.size();
				localCommunitySizes[communityId] = communitySize;
				for (int doc = 0, index = 0; doc < nonZeroElements && index < communitySize; index++, doc++) {
					if (docIds[doc] == docIdsOfCommunity.get(index)) {
						occurrences++;
						presenceInCommunity[communityId]++;
					} 
					else if (docIds[doc] > docIdsOfCommunity.get(index)) {
						doc--;
					}
					else {
						index--;
					}
				}
			}
			for (int c = 0; c < communitySizes.length; c++) {
				if (occurrences == 0) {
					chiSquare[c][kpId] = Double.NEGATIVE_INFINITY;
				} else {
					int communitySize = localCommunitySizes[c];
					int presenceWithinCommunity = presenceInCommunity[c];
					if (communitySize > 0) {
						int n01 = communitySize - presenceWithinCommunity;
						int n10 = occurrences - presenceWithinCommunity;
						int n00 = docNum - n01 - n10 - presenceWithinCommunity;
						double numerator = Math.log(docNum) + 2.0 * Math.log(Math.abs(presenceWithinCommunity * n00 - n10 * n01));
						chiSquare[c][kpId] = numerator - Math.log(communitySize) - Math.log(occurrences) - Math.log(n10 + n00) - Math.log(n01 + n00);
					}
				}
			}
		}
	}
	
	// dimensionality reduction ///////////////////////////////
	@SuppressWarnings("unused")
	/*
	 * Function identifying the number of dimension
	 * @return number of reduced dimensions
	 */
	private int determineReliableReducedDim() {
		return 150;
	}
	
	private Random rand = new Random(15l);
	
	@SuppressWarnings("unused")
	/*
	 * Function generating a sparse random projection column (+1/-1 entries, others left out)
	 * @return map of the dimensions to their sign
	 */
	private Map<Integer, Boolean> generateRandomVector() {
		Map<Integer, Boolean> randomColumnVec = new HashMap<Integer, Boolean>();
		for (int dim = 0; dim < docsToKeyphrases.size(); dim++) {
			int r = rand.nextInt(6);
			if (r < 2) {
				randomColumnVec.put(dim, r % 2 == 0);
			}
		}
		return randomColumnVec;
	}
	
	@SuppressWarnings("unused")
	/*
	 * Function transforming high dimensinal data to low dimensional data
	 * @return reduced document vectors
	 */
	private double[][] performDimReduction() {
		int reducedColumnSize = determineReliableReducedDim();
		double[][] randomProjection = new double[totalDocumentsSize][reducedColumnSize];
		for (int c = 0; c < reducedColumnSize; c++) {
			Map<Integer, Boolean> randCol = generateRandomVector();
			for (int docId = 0; docId < totalDocumentsSize; docId++) {
				SparseDocument documentRow = keyphrasesToDocs.get(docId);
				int[] indices = documentRow.getIndices();
				int[] valuesForIndices = documentRow.getFrequencies();
				double dotProduct = 0.0;
				for (int i = 0; i < documentRow.getNonzeroElements(); i++) {
					Boolean multiplier = randCol.get(indices[i]);
					if (multiplier != null) {
						dotProduct += (multiplier ? valuesForIndices[i] : -valuesForIndices[i]);
					}
				}
				randomProjection[docId][c] = dotProduct / Math.sqrt(3.0);
			}
		}
		PCA pca = new PCA(randomProjection);
		for (int r = 0; r < randomProjection.length; r++) {
			double[] dimReducedRow = randomProjection[r];
			randomProjection[r] = pca.reduce(dimReducedRow);
		}
		return randomProjection;
	}
	
	@SuppressWarnings("unused")
	// client-oriented ///////////
	/*
	 * Function computing the vector as color components
	 * @return color of each document
	 */
	public Color[] determineColors() {
		double[][] reducedDocVecs = performDimReduction();
		Color[] documentColors = new Color[totalDocumentsSize];
		for (int r = 0; r < totalDocumentsSize; r++) {
			double reducedLength = 0.0;
			for (int c = 0; c < 3; c++) {
				reducedLength += reducedDocVecs[r][c] * reducedDocVecs[r][c];
			}
			int[] colorComponents = new int[3];
			for (int i = 0; i < 3; i++) {
				colorComponents[i] = (int) (255.0 * (1 + (reducedDocVecs[r][i] / Math.sqrt(reducedLength))) / 2.0);
			}
			documentColors[r] = new Color(colorComponents[0], colorComponents[1], colorComponents[2]);
		}
		return documentColors;
	}
}
