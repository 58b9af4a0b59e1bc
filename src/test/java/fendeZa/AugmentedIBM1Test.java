/*
 * Rebuilds, from a SymmetricIBM1 trained on the same corpus, the value each cell of an
 * AugmentedIBM1 table must hold, and compares them in both directions. The helper pivots each
 * row's translations through the other direction's table to get paraphrases, normalises their
 * scores, and mixes the row's own value with the paraphrases' values using weight 0.5 on each
 * side, matching the 0.5 passed to trainModel.
 */
package fendeZa;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import collections.LogCounter;
import collections.machineTranslation.LogTranslationTable;
import paraphraseUtils.ParaphraseGenerator;

public class AugmentedIBM1Test {

	/**
	 * Each cell must become lambda p(word | phrase) + (1 - lambda) sum over the paraphrases p of the
	 * phrase of p(p | phrase) p(word | p), read from the tables of plain symmetric training.
	 */
	private static void assertInterpolated(LogTranslationTable<Integer> trained, LogTranslationTable<Integer> other,
			LogTranslationTable<Integer> interpolated) {
		for (Map.Entry<Integer, LogCounter<Integer>> row : trained.entrySet()) {
			// A threshold of 0 makes the log threshold negative infinity, so every candidate is
			// kept; the row key itself is never its own paraphrase.
			LogCounter<Integer> paraphrases = ParaphraseGenerator.extractParaphrases(row.getKey(), row.getValue(), other, 0);
			// Normalising makes the paraphrase scores of this row sum to 1.
			paraphrases.normalize();
			for (Map.Entry<Integer, Double> cell : row.getValue().entrySet()) {
				double expected = 0.5 * Math.exp(cell.getValue());
				for (Map.Entry<Integer, Double> paraphrase : paraphrases.entrySet()) {
					// A paraphrase without a row in the trained table, or without this column,
					// adds exp(negative infinity) = 0.
					expected += 0.5 * Math.exp(paraphrase.getValue() + trained.getTranslationsOf(paraphrase.getKey()).get(cell.getKey()));
				}
				// The tolerance of 1e-9 absorbs rounding from the log-space sums and exponentials.
				assertEquals(expected, Math.exp(interpolated.getTranslationsOf(row.getKey()).get(cell.getKey())), 1e-9);
			}
		}
	}

	@Test
	public void paraphrasesAreInterpolatedInBothDirections() throws Exception {
		SymmetricIBM1 symmetric = new SymmetricIBM1();
		symmetric.trainModel("src/test/resources/corpus.snt", 1, false);
		AugmentedIBM1 augmented = new AugmentedIBM1();
		augmented.trainModel("src/test/resources/corpus.snt", 1, 0.5, 0, 0);
		assertInterpolated(symmetric.getLogTranslationTable(), symmetric.getReverseLogTranslationTable(), augmented.getLogTranslationTable());
		// The roles swap: the symmetric reverse table is pivoted through the forward one.
		assertInterpolated(symmetric.getReverseLogTranslationTable(), symmetric.getLogTranslationTable(), augmented.getReverseLogTranslationTable());
		// With a delta of 0, the row lookup and scoreTranslationPair must find the same cell,
		// which holds when (6, 17) is filed at row 6, column 17.
		assertEquals(augmented.getReverseLogTranslationTable().getTranslationsOf(6).get(17),
				augmented.getReverseLogTranslationTable().scoreTranslationPair(6, 17), 0);
	}
}
