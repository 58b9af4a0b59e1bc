/*
 * Checks HMMAligner on the test corpus: that its IBM1 start matches an IBM1 trained separately,
 * that transition probabilities out of each previous position sum to 1, and that Viterbi alignment
 * of a small plain-text corpus gives the expected links, including for a one-word sentence.
 */
package fendeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import collections.LogCounter;

public class HMMAlignerTest {

	private static final String SNT = "src/test/resources/corpus.snt";

	@Test
	public void theIBM1StartTrainsIBM1() throws Exception {
		HMMAligner hmm = new HMMAligner();
		// Both models get the same .snt file and the same count of 2, so their tables must agree
		// cell by cell.
		hmm.initializeTranslationTableWithIBM1(SNT, 2);
		IBM1 ibm1 = new IBM1();
		ibm1.trainModel(SNT, 2, true);
		// The loop runs over the IBM1 cells, so only cells that IBM1 holds are compared.
		for (Map.Entry<Integer, LogCounter<Integer>> row : ibm1.getLogTranslationTable().entrySet()) {
			for (Map.Entry<Integer, Double> cell : row.getValue().entrySet()) {
				assertEquals(cell.getValue(), hmm.getLogTranslationTable().getTranslationsOf(row.getKey()).get(cell.getKey()), 1e-12);
			}
		}
	}

	@Test
	public void transitionsFromAPositionSumToOne() throws Exception {
		HMMAligner hmm = new HMMAligner();
		hmm.trainModel(SNT, 3, true);
		// For each length, pos runs from 1 to targetLength - 1; for length 3 the sum covers
		// positions 1 and 2.
		for (int targetLength = 3; targetLength <= 8; targetLength++) {
			for (int prevPos = 1; prevPos < targetLength; prevPos++) {
				double total = 0;
				for (int pos = 1; pos < targetLength; pos++) {
					total += Math.exp(hmm.scoreTransition(prevPos, pos, targetLength));
				}
				// The scores are logs, so they are exponentiated before summing, and the sum must
				// be 1 within 1e-9.
				assertEquals(1, total, 1e-9);
			}
		}
	}

	@Test
	public void viterbiFollowsTheBackPointersAndTakesOneWordSentences() throws Exception {
		HMMAligner hmm = new HMMAligner();
		hmm.trainModel("src/test/resources/corpus.de", "src/test/resources/corpus.en", 5, true);
		File directory = Files.createTempDirectory("hmm").toFile();
		Files.write(new File(directory, "de").toPath(), Arrays.asList("hund", "der kleine hund sieht das haus"));
		Files.write(new File(directory, "en").toPath(), Arrays.asList("dog", "the small dog sees the house"));
		File alignments = new File(directory, "alignments");
		// The format name "moses" and 0 are passed as the last two arguments, and the alignments
		// are read back line by line.
		hmm.alignCorpus(directory + "/de", directory + "/en", alignments.getPath(), "moses", 0);
		List<String> lines = Files.readAllLines(alignments.toPath());
		// Indices count from 0, so the one-word pair can only give 0-0.
		assertEquals("0-0", lines.get(0).trim());
		// der kleine hund sieht das haus / the small dog sees the house
		assertTrue(Arrays.asList(lines.get(1).trim().split(" ")).containsAll(Arrays.asList("1-1", "2-2", "3-3", "5-5")));
	}
}
