package dummy.name.stemmer;

/**
 * Porter stemmer of space-separated phrases, handing each word on to OpenNLP's Porter stemmer.
 */
public class PorterStemmer {

	private final opennlp.tools.stemmer.PorterStemmer stemmer = new opennlp.tools.stemmer.PorterStemmer();

	/**
	 * Stems each space-separated word of the phrase.
	 * @param phrase the words to stem
	 * @return the stems, separated by single spaces
	 */
	public String stemString(String phrase) {
		StringBuilder sb = new StringBuilder();
		for (String word : phrase.toLowerCase().trim().split(" +")) {
			sb.append(stemmer.stem(word)).append(' ');
		}
		return sb.toString().trim();
	}
}
