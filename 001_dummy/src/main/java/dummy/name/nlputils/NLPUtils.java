package dummy.name.nlputils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Small helpers shared by the vector space model and the graph code.
 */
public class NLPUtils {

	/**
	 * Returns the indices of the values in ascending order of value; equal values keep their order.
	 * @param values the values to order
	 * @return the ordering indices
	 */
	public static int[] stableSort(double[] values) {
		return ordering(values.length, Comparator.comparingDouble(i -> values[i]));
	}

	/**
	 * Returns the indices of the values in ascending order of value; equal values keep their order.
	 * @param values the values to order
	 * @return the ordering indices
	 */
	public static int[] stableSort(Long[] values) {
		return ordering(values.length, Comparator.comparing(i -> values[i]));
	}

	private static int[] ordering(int length, Comparator<Integer> byValue) {
		Integer[] indices = new Integer[length];
		for (int i = 0; i < length; i++) {
			indices[i] = i;
		}
		Arrays.sort(indices, byValue);		// a stable merge sort on objects
		int[] toReturn = new int[length];
		for (int i = 0; i < length; i++) {
			toReturn[i] = indices[i];
		}
		return toReturn;
	}

	/**
	 * Opens the location as a URL, else as a class-path resource, else as a file.
	 * @param location URL, resource name or file path
	 * @return the opened stream
	 * @throws IOException when none of them can be opened
	 */
	public static InputStream getInputStreamFromURLOrClasspathOrFileSystem(String location) throws IOException {
		try {
			return new URL(location).openStream();
		} catch (MalformedURLException notAURL) {
			InputStream resource = NLPUtils.class.getClassLoader().getResourceAsStream(location);
			return resource != null ? resource : new FileInputStream(location);
		}
	}
}
