/*
 * Runs the IBM2 variants with -o, so each run writes only a translation table decoded with the
 * vocabulary files, and compares those tables. Different variants, or a changed --maxDistortion,
 * must give different tables. The variational models must score every pair alike from SNT and from
 * plain text. The annealed model must print the expected number of likelihood lines.
 */
package main;

import static main.AlignerRun.SNT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * What sets the IBM2 variants apart, run from the command line.
 */
public class IBM2VariantsTest {

	private static List<String> table(String... args) throws Exception {
		// The caller's options come first, and the corpus comes last after the shared flags,
		// because concat appends.
		String[] codes = { "-o", "--snt", "--source-code", AlignerRun.RESOURCES + "corpus.de.vcb", "--target-code", AlignerRun.RESOURCES + "corpus.en.vcb", SNT };
		return new AlignerRun(IBM1BranchTest.concat(args, codes)).lines("translation-table");
	}

	@Test
	public void eachVariantTrainsItsOwnModel() throws Exception {
		assertNotEquals(table("-m", "poisson-ibm2"), table("-m", "geometric-ibm2"));
		List<String> liang = table("-m", "liang-ibm2");
		assertNotEquals(liang, table("-m", "liang-vbibm2"));
		assertNotEquals(liang, table("-m", "liang-ibm2", "--maxDistortion", "2"));
	}

	@Test
	public void variationalModelsTrainAlikeOnPlainTextAndSNT() throws Exception {
		for (String model : new String[] { "vbibm2", "liang-vbibm2" }) {
			Map<String, Double> snt = scores(table("-m", model));
			Map<String, Double> plain = scores(new AlignerRun("-m", model, "-o", "--source-code", AlignerRun.SOURCE, "--target-code",
					AlignerRun.TARGET, AlignerRun.SOURCE, AlignerRun.TARGET).lines("translation-table"));
			// Both inputs must yield exactly the same pairs, each score within 1e-9.
			assertEquals(model, snt.keySet(), plain.keySet());
			snt.forEach((pair, score) -> assertEquals(model + " " + pair, score, plain.get(pair), 1e-9));
		}
	}

	/**
	 * Splits each row at its last space, so "dog hund -0.1" maps "dog hund" to -0.1. A repeated
	 * pair keeps the later score.
	 */
	private static Map<String, Double> scores(List<String> table) {
		Map<String, Double> scores = new HashMap<String, Double>();
		for (String line : table) {
			int cut = line.lastIndexOf(' ');
			scores.put(line.substring(0, cut), Double.parseDouble(line.substring(cut + 1)));
		}
		return scores;
	}

	@Test
	public void annealingRunsTheFinalTemperatureForEveryIteration() throws Exception {
		for (String[] schedule : new String[][] { { "--increase-factor", "2" }, { "--increase-constant", "0.5" } }) {
			AlignerRun run = new AlignerRun("-m", "ibm2-annealed", "--initial-temperature", "0.5", "-i", "3", "--annealing-iterations", "1",
					schedule[0], schedule[1], "--snt", SNT);
			// four of the five IBM1 rounds, none of the one at 0.5 (the first is not printed), three at 1.0
			assertEquals(run.output, 7, run.output.split("Training LogLikelihood", -1).length - 1);
			assertEquals(40, run.lines("alignments").size());
		}
	}
}
