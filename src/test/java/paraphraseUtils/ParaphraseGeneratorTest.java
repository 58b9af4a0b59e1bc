/*
 * Checks pivot paraphrasing in log space: word 1 translates to pivots 10 and 11 with probabilities
 * 0.6 and 0.4, and the reverse table maps each pivot to candidate words.
 */
package paraphraseUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import collections.LogCounter;
import collections.machineTranslation.LogTranslationTable;

public class ParaphraseGeneratorTest {

	@Test
	public void paraphrasesSumOverPivotsAndReachTheThreshold() {
		LogCounter<Integer> translations = new LogCounter<Integer>();
		translations.put(10, Math.log(0.6));
		translations.put(11, Math.log(0.4));
		LogTranslationTable<Integer> other = LogTranslationTable.buildReverseTable();
		other.put(10, 1, Math.log(0.5));
		other.put(10, 2, Math.log(0.5));
		other.put(11, 2, Math.log(0.9));
		other.put(11, 3, Math.log(0.1));
		// Expected sums: word 2 gets 0.6·0.5 + 0.4·0.9 = 0.66 and word 3 gets 0.4·0.1 = 0.04,
		// while word 1 itself is left out. With threshold 0.05, only word 2 remains.
		LogCounter<Integer> paraphrases = ParaphraseGenerator.extractParaphrases(1, translations, other, 0);
		assertFalse(paraphrases.containsKey(1));
		assertEquals(0.3 + 0.36, Math.exp(paraphrases.get(2)), 1e-12);
		assertEquals(0.04, Math.exp(paraphrases.get(3)), 1e-12);
		paraphrases = ParaphraseGenerator.extractParaphrases(1, translations, other, 0.05);
		assertEquals(1, paraphrases.size());
	}
}
