package main;

import static main.AlignerRun.SNT;
import static main.AlignerRun.SOURCE;
import static main.AlignerRun.TARGET;
import static main.AlignerTest.assertLineCount;
import static main.AlignerTest.assertLinks;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The jobs of agree and para, run from the command line. Line 2 of the corpus is "der hund sieht
 * das haus" / "the dog sees the house".
 */
public class AgreementModelsTest {

	@Test
	public void agreeAlignsWithViterbiAndPosteriorDecoding() throws Exception {
		assertLinks(new AlignerRun("-m", "agree", "--snt", SNT).lines("alignments"), "", "1-1 2-2 4-4");
		List<String> posterior = new AlignerRun("-m", "agree", "--threshold", "0.2", "--snt", SNT).lines("alignments");
		assertLineCount(40, posterior);
		assertLinks(posterior, "", "1-1 2-2 4-4");
	}

	@Test
	public void agreeAlignsPlainTextFiles() throws Exception {
		// The plain-text files also serve as their own code files, so the table is printed with
		// words, as in a line that starts with dog hund.
		AlignerRun run = new AlignerRun("-m", "agree", "-t", "--source-code", SOURCE, "--target-code", TARGET, SOURCE, TARGET);
		assertLinks(run.lines("alignments"), "", "1-1 2-2 4-4");
		assertTrue(run.lines("translation-table").stream().anyMatch(l -> l.startsWith("dog hund ")));
	}

	@Test
	public void agreeTrainsInMemoryAndTracksRounds() throws Exception {
		assertLinks(new AlignerRun("-m", "agree", "--in-memory", "--snt", SNT).lines("alignments"), "", "1-1 2-2 4-4");
		// Two iterations with --track must write a file named alignments-round.2 for the second
		// round.
		assertLinks(new AlignerRun("-m", "agree", "-i", "2", "--track", "--snt", SNT).lines("alignments-round.2"), "", "1-1 2-2 4-4");
	}

	@Test
	public void paraAlignsSNTAndPlainText() throws Exception {
		assertLinks(new AlignerRun("-m", "para", "--snt", SNT).lines("alignments"), "", "1-1 2-2");
		assertLinks(new AlignerRun("-m", "para", SOURCE, TARGET).lines("alignments"), "", "1-1 2-2");
		List<String> posterior = new AlignerRun("-m", "para", "--threshold", "0.2", "--min", "0.1", "--snt", SNT).lines("alignments");
		assertLinks(posterior, "", "1-1 2-2 4-4");
	}

	@Test
	public void paraOptionsChangeTheTable() throws Exception {
		// The code files are the .vcb vocabularies of the .snt corpus, so the table is printed
		// with words.
		String[] codes = { "-t", "--source-code", AlignerRun.RESOURCES + "corpus.de.vcb", "--target-code", AlignerRun.RESOURCES + "corpus.en.vcb" };
		List<String> plain = new AlignerRun(IBM1BranchTest.concat(new String[] { "-m", "para", "--snt", SNT }, codes)).lines("translation-table");
		for (String option : new String[] { "--para-delay=1", "--interpolation=0.7", "--min=0.01" }) {
			// Each option is split at = into a flag and its value, such as --interpolation and
			// 0.7, and both go before --snt.
			String[] args = IBM1BranchTest.concat(new String[] { "-m", "para", option.split("=")[0], option.split("=")[1], "--snt", SNT }, codes);
			List<String> table = new AlignerRun(args).lines("translation-table");
			// Each option must change the table compared with the run that has no option, and the
			// option is named in the failure message.
			assertNotEquals(option, plain, table);
			for (String line : table) {
				// The third space-separated field of each line must be finite, so no printed cell
				// holds an infinity or NaN.
				assertTrue(line, Double.isFinite(Double.parseDouble(line.split(" ")[2])));
			}
		}
	}
}
