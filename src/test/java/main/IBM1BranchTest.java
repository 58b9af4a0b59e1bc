package main;

import static main.AlignerRun.SNT;
import static main.AlignerRun.SOURCE;
import static main.AlignerRun.TARGET;
import static main.AlignerTest.assertLineCount;
import static main.AlignerTest.assertLinks;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The jobs of the models that main.Aligner trains in its IBM1 branch, run from the command line.
 * Line 2 of the corpus is "der hund sieht das haus" / "the dog sees the house", line 5 "die katze
 * sieht die frau" / "the cat sees the woman".
 */
@RunWith(Parameterized.class)
public class IBM1BranchTest {

	/**
	 * The pattern "{0}" labels each test run with its model name.
	 */
	@Parameters(name = "{0}")
	public static List<String> models() {
		return Arrays.asList("ibm1", "vbibm1", "freq-ibm1");
	}

	private final String model;

	public IBM1BranchTest(String model) {
		this.model = model;
	}

	/**
	 * Builds "-m", the model, then the arguments, so run("--snt", SNT) for ibm1 gives ["-m",
	 * "ibm1", "--snt", SNT].
	 */
	private AlignerRun run(String... args) throws Exception {
		String[] command = new String[args.length + 2];
		command[0] = "-m";
		command[1] = model;
		System.arraycopy(args, 0, command, 2, args.length);
		return new AlignerRun(command);
	}

	/**
	 * Each row must have exactly three space-separated cells, with neither word the literal "null"
	 * and a finite score. The table must also hold a "dog hund" row and a row starting with NULL.
	 */
	private static void assertTranslations(List<String> table) {
		assertTrue(table.stream().anyMatch(l -> l.startsWith("dog hund ")));
		assertTrue(table.stream().anyMatch(l -> l.startsWith("NULL ")));
		for (String line : table) {
			String[] cells = line.split(" ");
			assertTrue(line, cells.length == 3 && !cells[0].equals("null") && !cells[1].equals("null"));
			assertTrue(line, Double.isFinite(Double.parseDouble(cells[2])));
		}
	}

	@Test
	public void alignsPlainTextFiles() throws Exception {
		List<String> alignments = run(SOURCE, TARGET).lines("alignments");
		assertLineCount(40, alignments);
		assertLinks(alignments, "", "1-1 2-2 4-4", "", "", "1-1 2-2 4-4");
	}

	@Test
	public void alignsAnSNTFileOnDiskAndInMemory() throws Exception {
		assertLinks(run("--snt", SNT).lines("alignments"), "", "1-1 2-2 4-4", "", "", "1-1 2-2 4-4");
		assertLinks(run("--snt", "--in-memory", SNT).lines("alignments"), "", "1-1 2-2 4-4", "", "", "1-1 2-2 4-4");
	}

	@Test
	public void writesTalpAndNaacl() throws Exception {
		assertLinks(run("-f", "TALP", SOURCE, TARGET).lines("alignments"), "", "2-2 3-3 5-5");
		List<String> naacl = run("-f", "naacl", "--snt", SNT).lines("alignments");
		assertTrue(naacl.containsAll(Arrays.asList("0002 2 2", "0002 3 3", "0002 5 5", "0005 3 3")));
	}

	@Test
	public void posteriorDecodingKeepsLinksAboveTheThreshold() throws Exception {
		List<String> alignments = run("--threshold", "0.3", SOURCE, TARGET).lines("alignments");
		assertLineCount(40, alignments);
		assertLinks(alignments, "", "1-1 2-2 4-4", "", "", "1-1 2-2 4-4");
	}

	@Test
	public void trainsFromARandomTranslationTable() throws Exception {
		assertLinks(run("-i", "8", "--random-init-translation-table", "--snt", SNT).lines("alignments"), "", "1-1 2-2 4-4");
	}

	@Test
	public void writesTheTranslationTableDecodedWithVocabularies() throws Exception {
		String[] codes = { "--source-code", AlignerRun.RESOURCES + "corpus.de.vcb", "--target-code", AlignerRun.RESOURCES + "corpus.en.vcb" };
		AlignerRun run = run(concat(new String[] { "-t", "--snt", SNT }, codes));
		assertTrue(run.wrote("alignments"));
		assertTranslations(run.lines("translation-table"));
		// With -o the table must still be written, but no alignments file.
		AlignerRun only = run(concat(new String[] { "-o", "--snt", SNT }, codes));
		assertFalse(only.wrote("alignments"));
		assertTranslations(only.lines("translation-table"));
	}

	@Test
	public void writesTheTranslationTableOfPlainTextDecodedWithTheCorpus() throws Exception {
		// Here the plain corpus files themselves serve as the word codes.
		assertTranslations(run("-t", "--source-code", SOURCE, "--target-code", TARGET, SOURCE, TARGET).lines("translation-table"));
	}

	@Test
	public void tracksEveryRound() throws Exception {
		AlignerRun run = run("-i", "3", "--track", "--snt", SNT);
		for (int round = 1; round <= 3; round++) {
			assertLineCount(40, run.lines("alignments-round." + round));
		}
		// With -i 3 the tracking files must stop at round 3.
		assertFalse(run.wrote("alignments-round.4"));
		assertLinks(run.lines("alignments-round.3"), "", "1-1 2-2 4-4");
	}

	@Test
	public void alignsATestFileAfterEveryRound() throws Exception {
		AlignerRun run = run("-i", "2", "--test-file", AlignerRun.RESOURCES + "test.snt", "--snt", SNT);
		// Each round's test alignments are expected to have one line per test sentence, two here.
		assertLineCount(2, run.lines("alignments-round.1"));
		// der kleine hund sieht die große katze das alte kind / the small dog sees the big cat the old child
		assertLinks(run.lines("alignments-round.2"), "1-1 2-2 3-3 5-5 6-6 9-9");
	}

	/**
	 * Returns a new array with first's elements followed by second's, and leaves both inputs
	 * unchanged. For example, {"-t"} and {"a", "b"} give {"-t", "a", "b"}. Other test classes use
	 * it too.
	 */
	static String[] concat(String[] first, String[] second) {
		String[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}
}
