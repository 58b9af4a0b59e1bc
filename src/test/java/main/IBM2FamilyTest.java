package main;

import static main.AlignerRun.SNT;
import static main.AlignerTest.assertLinks;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The jobs of the models of main.Aligner's IBM2 branch, run from the command line. Line 2 of the
 * corpus is "der hund sieht das haus" / "the dog sees the house"; the test file's first sentence,
 * longer than any in training, "der kleine hund sieht die große katze das alte kind" / "the small
 * dog sees the big cat the old child".
 */
@RunWith(Parameterized.class)
public class IBM2FamilyTest {

	@Parameters(name = "{0}")
	public static List<String> models() {
		return Arrays.asList("ibm2", "ibm2-annealed", "liang-ibm2", "poisson-ibm2", "geometric-ibm2", "vbibm2", "liang-vbibm2");
	}

	private final String model;

	public IBM2FamilyTest(String model) {
		this.model = model;
	}

	/**
	 * Runs the model on the corpus with the options, and checks that every training
	 * log-likelihood it prints is finite.
	 */
	private AlignerRun run(String... options) throws Exception {
		return runOn(new String[] { "--snt", SNT }, options);
	}

	private AlignerRun runOn(String[] corpus, String... options) throws Exception {
		String[] annealing = model.equals("ibm2-annealed") ? new String[] { "--initial-temperature", "0.1", "--increase-factor", "2" } : new String[0];
		String[] args = IBM1BranchTest.concat(IBM1BranchTest.concat(new String[] { "-m", model }, annealing),
				IBM1BranchTest.concat(options, corpus));
		AlignerRun run = new AlignerRun(args);
		Matcher likelihood = Pattern.compile("Training LogLikelihood: (\\S+)").matcher(run.output);
		while (likelihood.find()) {
			assertTrue(run.output, Double.isFinite(Double.parseDouble(likelihood.group(1))));
		}
		assertFalse(run.output, run.output.contains("Exception"));
		return run;
	}

	@Test
	public void trainsFromIBM1() throws Exception {
		assertLinks(run().lines("alignments"), "", "1-1 2-2 4-4");
	}

	@Test
	public void trainsFromPlainTextFiles() throws Exception {
		String[] corpus = { AlignerRun.SOURCE, AlignerRun.TARGET };
		AlignerRun run = runOn(corpus);
		assertLinks(run.lines("alignments"), "", "1-1 2-2 4-4");
		// ibm2-annealed ends at temperature 1.0
		assertFalse(run.output, run.output.contains("temperature 0.0"));
		assertLinks(runOn(corpus, "--random-init-translation-table", "--random-init-distortion-table").lines("alignments"), "", "1-1 2-2 4-4");
	}

	@Test
	public void trainsFromUniformAndRandomTranslationTables() throws Exception {
		assertLinks(run("--uniform-init-translation-table").lines("alignments"), "", "1-1 2-2 4-4");
		assertLinks(run("--random-init-translation-table").lines("alignments"), "", "1-1 2-2 4-4");
	}

	@Test
	public void trainsFromARandomDistortionTable() throws Exception {
		assertLinks(run("--random-init-distortion-table").lines("alignments"), "", "1-1 2-2 4-4");
	}

	@Test
	public void posteriorDecodingKeepsLinksAboveTheThreshold() throws Exception {
		assertLinks(run("--threshold", "0.3").lines("alignments"), "", "1-1 2-2 4-4");
	}

	@Test
	public void tracksEveryRound() throws Exception {
		AlignerRun run = run("-i", "2", "--track");
		assertLinks(run.lines("alignments-round.1"), "", "1-1 2-2 4-4");
		assertLinks(run.lines("alignments-round.2"), "", "1-1 2-2 4-4");
	}

	@Test
	public void alignsATestFileWithLongerSentences() throws Exception {
		AlignerRun run = run("-i", "2", "--test-file", AlignerRun.RESOURCES + "test.snt");
		assertLinks(run.lines("alignments-round.2"), "1-1 2-2 3-3 5-5");
	}
}
