package paraphraseUtils;

import java.util.Map;

import collections.LogCounter;
import collections.machineTranslation.LogTranslationTable;

/**
 * Finds paraphrases by pivoting through translations.
 */
public class ParaphraseGenerator {

	/**
	 * The paraphrases of a phrase are the words reached from each of its translations w through row w
	 * of the other direction's table, scored log sum over w of p(w | phrase) * p(paraphrase | w). The
	 * phrase is not its own paraphrase.
	 * 
	 * @param phrase the phrase to paraphrase
	 * @param translations the row of the phrase: log p(w | phrase) for each translation w
	 * @param otherDirection the table of the other direction, whose row w holds log p(paraphrase | w)
	 * @param threshold the probability a paraphrase has to reach to be kept; 0 keeps all
	 * @return the log scores of the paraphrases that reach the threshold
	 */
	public static LogCounter<Integer> extractParaphrases(Integer phrase, LogCounter<Integer> translations,
			LogTranslationTable<Integer> otherDirection, double threshold) {
		LogCounter<Integer> candidates = new LogCounter<Integer>();
		for (Map.Entry<Integer, Double> translation : translations.entrySet()) {
			for (Map.Entry<Integer, Double> pivot : otherDirection.getTranslationsOf(translation.getKey()).entrySet()) {
				if (!pivot.getKey().equals(phrase)) {
					candidates.put(pivot.getKey(), translation.getValue() + pivot.getValue());
				}
			}
		}
		LogCounter<Integer> paraphrases = new LogCounter<Integer>();
		double logThreshold = Math.log(threshold);
		for (Map.Entry<Integer, Double> candidate : candidates.entrySet()) {
			if (candidate.getValue() >= logThreshold) {
				paraphrases.put(candidate.getKey(), candidate.getValue());
			}
		}
		return paraphrases;
	}
}
