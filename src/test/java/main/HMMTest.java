package main;

import static main.AlignerRun.SNT;
import static main.AlignerRun.SOURCE;
import static main.AlignerRun.TARGET;
import static main.AlignerTest.assertLinks;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The jobs of hmm, run from the command line on a corpus whose word order matches. Line 2 is "der
 * hund sieht das haus" / "the dog sees the house".
 */
public class HMMTest {

	/**
	 * Runs hmm and checks that its training log-likelihoods are finite and never fall, as EM's must
	 * not, and that most links of the alignments lie on the diagonal.
	 */
	private static AlignerRun train(String... args) throws Exception {
		AlignerRun run = new AlignerRun(IBM1BranchTest.concat(new String[] { "-m", "hmm" }, args));
		// The last line of the IBM1 start, if any, is IBM1's likelihood.
		String hmmOutput = run.output.substring(run.output.lastIndexOf("Initialisation iteration") + 1);
		hmmOutput = run.output.contains("Initialisation iteration") ? hmmOutput.substring(hmmOutput.indexOf("Training") + 1) : hmmOutput;
		Matcher likelihood = Pattern.compile("Training LogLikelihood: (\\S+)").matcher(hmmOutput);
		double previous = Double.NEGATIVE_INFINITY;
		while (likelihood.find()) {
			double current = Double.parseDouble(likelihood.group(1));
			assertTrue(run.output, Double.isFinite(current) && current >= previous - 1e-6);
			previous = current;
		}
		if (run.wrote("alignments")) {
			int links = 0, diagonal = 0;
			for (String line : run.lines("alignments")) {
				for (String link : line.trim().split(" ")) {
					links++;
					diagonal += link.split("-")[0].equals(link.split("-")[1]) ? 1 : 0;
				}
			}
			assertTrue(diagonal + " of " + links, diagonal * 2 > links);
		}
		return run;
	}

	@Test
	public void alignsPlainTextFiles() throws Exception {
		assertLinks(train(SOURCE, TARGET).lines("alignments"), "", "1-1 2-2 4-4");
		assertLinks(train("--in-memory", SOURCE, TARGET).lines("alignments"), "", "1-1 2-2 4-4");
	}

	@Test
	public void alignsAnSNTFileFromEachStart() throws Exception {
		assertLinks(train("--snt", SNT).lines("alignments"), "", "1-1 2-2 4-4");
		assertLinks(train("--in-memory", "--snt", SNT).lines("alignments"), "", "1-1 2-2 4-4");
		assertLinks(train("--uniform-init-translation-table", "--snt", SNT).lines("alignments"), "", "1-1 2-2 4-4");
		assertLinks(train("--random-init-translation-table", "--snt", SNT).lines("alignments"), "", "1-1 2-2 4-4");
	}

	@Test
	public void posteriorDecodingKeepsLinksAboveTheThreshold() throws Exception {
		assertLinks(new AlignerRun("-m", "hmm", "--threshold", "0.3", "--snt", SNT).lines("alignments"), "", "1-1 2-2 4-4");
	}

	@Test
	public void writesAFiniteTranslationTable() throws Exception {
		List<String> table = train("-t", "--snt", "--source-code", AlignerRun.RESOURCES + "corpus.de.vcb", "--target-code",
				AlignerRun.RESOURCES + "corpus.en.vcb", SNT).lines("translation-table");
		assertTrue(table.stream().anyMatch(line -> line.startsWith("dog hund ")));
		for (String line : table) {
			assertTrue(line, Double.isFinite(Double.parseDouble(line.split(" ")[2])));
		}
	}

	@Test
	public void tracksRoundsAndAlignsATestFileWithLongerSentences() throws Exception {
		assertLinks(train("-i", "2", "--track", "--snt", SNT).lines("alignments-round.2"), "", "1-1 2-2 4-4");
		AlignerRun run = train("-i", "2", "--test-file", AlignerRun.RESOURCES + "test.snt", "--snt", SNT);
		assertLinks(run.lines("alignments-round.2"), "1-1 2-2 3-3 5-5 6-6");
	}
}
