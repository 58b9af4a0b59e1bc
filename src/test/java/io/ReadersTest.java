/*
 * Checks the readers and decoding tables of the io package on temporary files: whitespace
 * splitting and end of input for BitextReader, the path named in the exception for a missing file,
 * three-line records for SNTReader, and mapping codes back to words.
 */
package io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Map;

import mibeMex.ParallelCorpus;

import org.junit.Test;

public class ReadersTest {

	/**
	 * Writes the text as UTF-8 to a new temporary file, which is deleted when the JVM exits, and
	 * returns its path.
	 */
	private static String write(String text) throws Exception {
		File file = File.createTempFile("reader", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file.getPath();
	}

	@Test
	public void bitextReaderSplitsLinesAtWhitespace() throws Exception {
		// A double space and a tab must both split words; the blank second source line must give
		// an empty array rather than one empty word.
		try (BitextReader reader = new BitextReader(write("der  hund\n\n"), write("the\tdog \nnothing\n"))) {
			String[][] pair = reader.getNextPair();
			assertArrayEquals(new String[] { "der", "hund" }, pair[0]);
			assertArrayEquals(new String[] { "the", "dog" }, pair[1]);
			assertEquals(0, reader.getNextPair()[0].length);
			// Both files have ended by the third call, so null ends the corpus.
			assertNull(reader.getNextPair());
		}
	}

	@Test
	public void aMissingFileIsNamed() throws Exception {
		// The source file exists, so the failure comes from the target, and the constructor closes
		// the source before rethrowing.
		try (BitextReader reader = new BitextReader(write("a\n"), "no-such-file.en")) {
			fail();
		} catch (FileNotFoundException e) {
			// The FileNotFoundException thrown by FileReader carries the path in its message.
			assertTrue(e.getMessage().contains("no-such-file.en"));
		}
	}

	@Test
	public void sntReaderReadsThreeLinesAPair() throws Exception {
		// There are two records: count 1 with source 3 4 and target 5 6 7, then count 2 with
		// source 8 and target 9; the count lines themselves are never returned.
		try (SNTReader reader = new SNTReader(write("1\n3 4\n5 6 7\n2\n8\n9\n"))) {
			String[][] first = reader.getNextPair();
			assertArrayEquals(new String[] { "3", "4" }, first[0]);
			assertArrayEquals(new String[] { "5", "6", "7" }, first[1]);
			assertArrayEquals(new String[] { "8" }, reader.getNextPair()[0]);
			// The file ends where the next count line would be, so the reader returns null rather
			// than an IOException.
			assertNull(reader.getNextPair());
		}
	}

	@Test
	public void decodingTablesMapCodesBackToWords() throws Exception {
		// Each line holds an id, a word and a count, and only the first two fields are used.
		Map<Integer, String> vocabulary = GizaUtils.readVCB(write("2 der 27\n3 das 21\n"));
		assertEquals("das", vocabulary.get(3));
		// Codes come from ParallelCorpus.stringToInt applied to each line's words, so the code of
		// hund is computed the same way here rather than written out.
		Map<Integer, String> words = ParaphraseTableUtils.readDecodingTable(write("der hund\n12 13\n"));
		assertEquals("hund", words.get(ParallelCorpus.stringToInt(new String[] { "der", "hund" }, false)[1]));
		assertEquals("13", words.get(13));
	}
}
