/*
 * Tests ReducedMemVTM on the 40-document demo corpus and on small corpora built with doc(). It
 * covers reading and date order, nearest neighbours and page ranks, communities and their top
 * keyphrases, keyphrase and date search, colours and similarity, grouping by workshop, and
 * dropping documents without keyphrases. Setup reads the corpus fresh before each test, so
 * settings changed in one test never reach another.
 */
package dummy.name.utils;

import static org.junit.Assert.*;

import dummy.name.nlputils.Index;
import dummy.name.nlputils.NLPUtils;
import dummy.name.nlputils.SparseDocument;
import dummy.name.utils.ReducedMemVTM.Calculation;
import dummy.name.utils.ReducedMemVTM.KeyphraseStrategy;
import dummy.name.utils.ReducedMemVTM.Metric;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ReducedMemVTMTest {

	private ReducedMemVTM vtm;

	@Before
	public void readDemoCorpus() throws Exception {
		vtm = new ReducedMemVTM(NLPUtils.getInputStreamFromURLOrClasspathOrFileSystem("aac_keyphrases_extended_full.out"));
		vtm.setCalculation(Calculation.PRODUCT);
		vtm.setMetric(Metric.PROBABILITY);
		vtm.setKeyphraseStrategy(KeyphraseStrategy.CHI_SQUARE);
		vtm.setThreshold(10);
	}

	static ReducedMemVTM corpus(String text) {
		return new ReducedMemVTM(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Writes one header line, then one line per key with underscores shown as spaces in braces.
	 * For example, doc("W05-1001", "1 Jan 2005", "a_b") yields a header and one line ending in {a
	 * b=2}. A call with no keys yields a document with no keyphrases.
	 */
	static String doc(String id, String date, String... keys) {
		StringBuilder sb = new StringBuilder("aac/" + id + ".pdf_\t1000\tx\t" + date + "\tTitle " + id + "\t" + id + "\n");
		for (String key : keys) {
			sb.append(key + "\t0.1\t0.2\t0.5\t0\t0\t{" + key.replace('_', ' ') + "=2}\n");
		}
		return sb.toString();
	}

	@Test
	public void readsTheCorpusAndOrdersItsDates() throws Exception {
		assertEquals(40, vtm.getTotalDocumentSize());
		SimpleDateFormat df = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
		assertEquals(df.parse("25 Aug 2010"), vtm.getDocDate(0));
		assertEquals(df.parse("5 Feb 2005").getTime(), vtm.getFirstDate());
		assertEquals(df.parse("10 Mar 2012").getTime(), vtm.getLastDate());
		// sortedDate must already equal its own sorted copy, with entries in the "yyyy.MM.dd."
		// form.
		List<String> sorted = new ArrayList<>(vtm.sortedDate);
		sorted.sort(null);
		assertEquals(sorted, vtm.sortedDate);
		assertEquals("2005.02.05.", vtm.sortedDate.get(0));
		assertEquals(vtm.getDocDate(0).getTime(), vtm.getDocumentDates()[0]);
	}

	@Test
	public void keepsEachDocumentsClosestNeighboursAndPageRank() {
		// Three entries per document gives 40 × 3 = 120. Each block of three runs from highest to
		// lowest, and its first value is at least the similarity of that document to any other.
		Index[] closest = vtm.calculateOverlaps(3, true);
		assertEquals(120, closest.length);
		for (int d = 0; d < 40; d++) {
			assertTrue(closest[3 * d].getDistance() >= closest[3 * d + 1].getDistance());
			assertTrue(closest[3 * d + 1].getDistance() >= closest[3 * d + 2].getDistance());
			for (int other = 0; other < 40; other++) {
				if (other != d) {
					assertTrue(vtm.calculateSimilarity(vtm.getKeyphrasesToDocs().get(d), vtm.getKeyphrasesToDocs().get(other))
							<= closest[3 * d].getDistance());
				}
			}
		}
		double[] ranks = vtm.getPageRanks();
		// The array holds 41 ranks, one more than the number of documents. Each document's rank is
		// at least the 41st, which is positive.
		assertEquals(41, ranks.length);
		for (int i = 0; i < 40; i++) {
			assertTrue(ranks[i] >= ranks[40] && ranks[40] > 0);
		}
	}

	@Test
	public void groupsTheDocumentsAndNamesEachGroup() {
		assertTrue(vtm.determineCommunities(vtm.calculateOverlaps(3, true), 3) > 0.5);
		int[] communities = vtm.getCommunities();
		for (int d = 5; d < 40; d++) {
			assertEquals(communities[d - 5], communities[d]);	// the demo corpus takes its five topics in turn
		}
		Map<Integer, List<Integer>> groups = vtm.getDocsToCommunities();
		assertEquals(5, groups.size());
		// This gathers the document ids of document 0's community.
		int[] translation = groups.get(communities[0]).stream().mapToInt(Integer::intValue).toArray();
		for (KeyphraseStrategy strategy : Arrays.copyOf(KeyphraseStrategy.values(), 4)) {
			vtm.setKeyphraseStrategy(strategy);
			String[] top = new String[3];
			// Each strategy gets a copy, so all four see the same ids whatever getTopKeyphrases
			// does with the array. The entries come back as "phrase\tscore".
			vtm.getTopKeyphrases(top, translation.clone());
			assertTrue(strategy + Arrays.toString(top), top[0].startsWith("word alignment\t"));
		}
		String[] own = new String[2];
		// Called with a single document index, it fills the array with that document's top two
		// phrases and no scores.
		vtm.getTopKeyphrases(own, 0);
		assertArrayEquals(new String[] {"statistical translations", "phrase tables"}, own);
		vtm.setKeyphraseStrategy(KeyphraseStrategy.WF_IWF);
		String[] all = new String[40];
		vtm.getTopKeyphrases(all, translation);
		// A 40-slot array can hold unfilled null slots, which are skipped.
		String annotated = Arrays.stream(all).filter(kp -> kp != null && kp.startsWith("annotated corpus\t")).findFirst().get();
		assertTrue(annotated, Double.parseDouble(annotated.split("\t")[1]) > 0);	// found in four of the five communities
	}

	@Test
	public void findsDocumentsByPlainKeyphraseAndDate() throws Exception {
		// Mixed case still finds the seven word-alignment documents, five apart from document 10
		// on.
		int[] found = vtm.getDocIdsWithKeyphrase("Word Alignment");
		assertArrayEquals(new int[] {0, 10, 15, 20, 25, 30, 35}, found);
		assertEquals(0, vtm.getDocIdsWithKeyphrase("no such phrase").length);
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd.", Locale.ENGLISH);
		long from = df.parse("2005.02.05.").getTime(), to = df.parse("2005.12.19.").getTime();
		int[] inRange = vtm.filterForDates(from, to);
		assertEquals(5, inRange.length);
		// Swapping the bounds gives the same result.
		assertArrayEquals(inRange, vtm.filterForDates(to, from));
		for (int id : inRange) {
			assertTrue(vtm.getDocDate(id).getTime() >= from && vtm.getDocDate(id).getTime() <= to);
		}
	}

	@Test
	public void coloursTheDocumentsAndMeasuresSimilarity() {
		Color[] colors = vtm.determineColors();
		assertEquals(40, colors.length);
		assertNotEquals(colors[0], colors[1]);
		for (Calculation c : Calculation.values()) {
			for (Metric m : Metric.values()) {
				vtm.setCalculation(c);
				vtm.setMetric(m);
				// Documents 0 and 5 share a topic, and documents 0 and 1 do not. Every pairing
				// must give a positive, finite similarity, and DICE must also rank the same-topic
				// pair higher.
				double same = vtm.calculateSimilarity(vtm.getKeyphrasesToDocs().get(0), vtm.getKeyphrasesToDocs().get(5));
				double apart = vtm.calculateSimilarity(vtm.getKeyphrasesToDocs().get(0), vtm.getKeyphrasesToDocs().get(1));
				assertTrue(c + "/" + m, same > 0 && !Double.isInfinite(same) && (c != Calculation.DICE || same > apart));
			}
		}
	}

	@Test
	public void cosineRanksThePairSharingMorePhrasesHigherWhateverTheirIds() {
		StringBuilder sb = new StringBuilder(doc("W05-1001", "1 Jan 2005", "c1", "c2", "c3", "c4", "c5")
				+ doc("W05-1002", "1 Jan 2005", "c1", "c2", "d1", "d2", "d3"));
		for (int filler = 0; filler < 3; filler++) {
			String[] keys = new String[10];
			for (int k = 0; k < 10; k++) {
				keys[k] = "f" + (filler * 10 + k);
			}
			sb.append(doc("W05-110" + filler, "1 Jan 2005", keys));
		}
		// In index order the corpus is documents 0 and 1, fillers 2 to 4, then 5 and 6. Documents
		// 5 and 6 share four of five phrases, while 0 and 1 share two, and each filler brings ten
		// phrases of its own.
		ReducedMemVTM small = corpus(sb + doc("W05-1201", "1 Jan 2005", "a1", "a2", "a3", "a4", "a5")
				+ doc("W05-1202", "1 Jan 2005", "a1", "a2", "a3", "a4", "b1"));
		small.setCalculation(Calculation.COSINE);
		small.setMetric(Metric.PROBABILITY);
		List<SparseDocument> docs = small.getKeyphrasesToDocs();
		assertTrue(small.calculateSimilarity(docs.get(5), docs.get(6)) > small.calculateSimilarity(docs.get(0), docs.get(1)));
	}

	@Test
	public void groupsTheDocumentsByWorkshop() throws Exception {
		File names = File.createTempFile("workshops", ".txt");
		names.deleteOnExit();
		StringBuilder sb = new StringBuilder();
		for (int year = 5; year <= 12; year++) {
			for (int topic = 10; topic <= 50; topic += 10) {
				// Each line maps an id prefix such as W05-10 to a workshop name such as WS10:
				// eight years times five topics gives 40 lines.
				sb.append(String.format("x\tW%02d-%d\tWS%d\n", year, topic, topic));
			}
		}
		Files.write(names.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		Map<Integer, String[]> workshops = vtm.determineEtalonCommunities(names.getPath(), false, 0, 40);
		assertEquals(5, workshops.size());
		// The first name listed for document 0's community must be WS10, and documents five apart
		// must share a group.
		assertEquals("WS10", workshops.get(vtm.getCommunities()[0])[0]);
		assertEquals(vtm.getCommunities()[0], vtm.getCommunities()[5]);
		assertNotEquals(vtm.getCommunities()[0], vtm.getCommunities()[1]);
	}

	@Test
	public void dropsADocumentWithoutKeyphrasesAndItsDate() {
		ReducedMemVTM small = corpus(doc("W05-1001", "1 Jan 2005", "a_b") + doc("W05-1002", "2 Jan 2005")
				+ doc("W05-1003", "3 Jan 2005", "a_b", "c"));
		// The middle document has no keyphrase lines, so it and its date are dropped, and the
		// remaining two are numbered 0 and 1.
		assertEquals(2, small.getTotalDocumentSize());
		assertEquals(Arrays.asList("2005.01.01.", "2005.01.03."), small.sortedDate);
		// The query "b a" finds both documents holding "a b", so word order does not decide the
		// match here.
		assertArrayEquals(new int[] {0, 1}, small.getDocIdsWithKeyphrase("b a"));
	}

	@Test
	public void keepsTheWholeDayAtBothEndsOfADateRange() throws Exception {
		ReducedMemVTM small = corpus(doc("W05-1001", "2 Jan 2005", "a") + doc("W05-1002", "1 Jan 2005", "a")
				+ doc("W05-1003", "2 Jan 2005", "a") + doc("W05-1004", "3 Jan 2005", "a") + doc("W05-1005", "3 Jan 2005", "a"));
		SimpleDateFormat df = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
		// The documents are dated 2, 1, 2, 3 and 3 Jan. Both bounds are given at midnight, yet the
		// two documents of 3 Jan count, so the end day is kept whole.
		assertArrayEquals(new int[] {0, 2, 3, 4}, small.filterForDates(df.parse("2 Jan 2005").getTime(), df.parse("3 Jan 2005").getTime()));
		assertArrayEquals(new int[] {1}, small.filterForDates(df.parse("1 Jan 2004").getTime(), df.parse("1 Jan 2005").getTime()));
		// A range after every date gives an empty array, not null.
		assertEquals(0, small.filterForDates(df.parse("4 Jan 2005").getTime(), df.parse("5 Jan 2005").getTime()).length);
	}
}
