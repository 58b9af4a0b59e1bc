/*
 * Checks main.Aligner's command-line handling by running it as a child process. Bad arguments must
 * print the usage text together with an error message, and must write no alignments file. The file
 * also holds assertLinks and assertLineCount, which the model tests import to check alignment
 * output.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The command line's checks and help.
 */
public class AlignerTest {

	/**
	 * A run counts as rejected only if its output holds both the usage line and the given error
	 * text, and it left no "alignments" file behind.
	 */
	private static void assertHelpWith(String error, String... args) throws Exception {
		AlignerRun run = new AlignerRun(args);
		assertTrue(run.output, run.output.contains("Usage: java -jar Aligner.jar"));
		assertTrue(run.output, run.output.contains(error));
		assertFalse(run.wrote("alignments"));
	}

	@Test
	public void helpListsTheOptions() throws Exception {
		AlignerRun run = new AlignerRun("-h", AlignerRun.SOURCE, AlignerRun.TARGET);
		assertTrue(run.output, run.output.contains("Usage: java -jar Aligner.jar"));
		assertTrue(run.output, run.output.contains("--threshold"));
		assertFalse(run.wrote("alignments"));
	}

	@Test
	public void invalidArgumentsPrintTheHelpWithTheirError() throws Exception {
		assertHelpWith("file", "-m", "ibm1");
		assertHelpWith("model is not valid", "-m", "ibm9", AlignerRun.SOURCE, AlignerRun.TARGET);
		assertHelpWith("format is not valid", "-f", "xml", AlignerRun.SOURCE, AlignerRun.TARGET);
		assertHelpWith("iterations has to be positive", "-i", "0", AlignerRun.SOURCE, AlignerRun.TARGET);
		assertHelpWith("exactly two input files", AlignerRun.SOURCE);
		assertHelpWith("exactly one argument file", "--snt", AlignerRun.SOURCE, AlignerRun.TARGET);
		assertHelpWith("--threshold needs to lie in the interval", "--threshold", "1.5", AlignerRun.SOURCE, AlignerRun.TARGET);
		// A non-numeric iteration count is only checked for the generic word "Error" in the
		// output.
		assertHelpWith("Error", "-i", "many", AlignerRun.SOURCE, AlignerRun.TARGET);
	}

	@Test
	public void aMissingCorpusFileIsNamed() throws Exception {
		AlignerRun run = new AlignerRun(AlignerRun.SOURCE, "no-such-corpus.en");
		assertTrue(run.output, run.output.contains("no-such-corpus.en"));
		assertFalse(run.wrote("alignments"));
	}

	/**
	 * Checks that every line of the alignments holds the links of the same line of the expected ones.
	 */
	public static void assertLinks(List<String> alignments, String... expected) {
		// Only the first expected.length lines are checked, and any later alignment lines are
		// ignored. Links are matched as a set, so extra links and their order don't matter. An
		// empty expected string splits into one empty token, which passes, so "" leaves that line
		// unchecked. For example, "1-1 2-2" passes against "0-0 2-2 1-1 ".
		for (int line = 0; line < expected.length; line++) {
			List<String> links = Arrays.asList(alignments.get(line).trim().split(" "));
			for (String link : expected[line].split(" ")) {
				assertTrue("line " + (line + 1) + ": " + links, link.isEmpty() || links.contains(link));
			}
		}
	}

	public static void assertLineCount(int count, List<String> lines) {
		assertEquals(count, lines.size());
	}
}
