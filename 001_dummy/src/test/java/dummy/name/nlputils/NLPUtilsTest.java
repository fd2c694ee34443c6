/*
 * Tests stable index sorting, opening a location as a URL, then a resource, then a file, and PCA's
 * reduction onto its strongest component.
 */
package dummy.name.nlputils;

import static org.junit.Assert.*;

import dummy.name.utils.PCA;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class NLPUtilsTest {

	@Test
	public void ordersAscendingAndKeepsTiesInPlace() {
		// Worked example: −∞ sits at index 3, the two 1.0 values at 1 and 4 keep that order, and
		// the two 2.0 values follow at 0 and 2.
		assertArrayEquals(new int[] {3, 1, 4, 0, 2}, NLPUtils.stableSort(new double[] {2.0, 1.0, 2.0, Double.NEGATIVE_INFINITY, 1.0}));
		assertArrayEquals(new int[] {1, 0, 2}, NLPUtils.stableSort(new Long[] {5L, 3L, 5L}));
	}

	@Test
	public void opensAURLThenAResourceThenAFile() throws IOException {
		File file = File.createTempFile("corpus", ".out");
		file.deleteOnExit();
		Files.write(file.toPath(), "x".getBytes());
		// A file URI parses as a URL. The bare resource name has no scheme, so it falls to the
		// class path. The plain path is found on neither, so it is opened as a file.
		for (String location : new String[] {file.toURI().toString(), "aac_keyphrases_extended_short.out", file.getPath()}) {
			try (InputStream in = NLPUtils.getInputStreamFromURLOrClasspathOrFileSystem(location)) {
				assertTrue(in.read() > 0);
			}
		}
		try {
			// The name is neither a URL, a resource nor an existing file, so FileInputStream
			// throws FileNotFoundException, which is an IOException.
			NLPUtils.getInputStreamFromURLOrClasspathOrFileSystem("no/such/corpus.out");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void reducesOntoTheStrongestComponentFirst() {
		// The rows are spread widely along (1, 1, 0) and only by ±1 along z. Their mean is (3, 3,
		// 0), so (8, 8, 0) centres to (5, 5, 0), which has length 5√2 along the first component.
		// The test takes abs because an eigenvector's sign may come out either way.
		double[][] rows = {{0, 0, 1}, {2, 2, -1}, {4, 4, -1}, {6, 6, 1}};
		double[] reduced = new PCA(rows).reduce(new double[] {8, 8, 0});
		assertEquals(3, reduced.length);
		assertEquals(5 * Math.sqrt(2), Math.abs(reduced[0]), 1e-6);
		assertEquals(0, reduced[1], 1e-6);
		assertEquals(0, reduced[2], 1e-6);
	}
}
