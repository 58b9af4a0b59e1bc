package io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import mibeMex.ParallelCorpus;

/**
 * Reads the decoding tables of corpora given as plain text.
 */
public class ParaphraseTableUtils {

	/**
	 * Reads a decoding table for a plain-text corpus: a text file of words, one sentence a line, such
	 * as that side of the corpus itself. Each word is mapped from the code that
	 * {@link ParallelCorpus#stringToInt(String[], boolean)} gives it within its line.
	 * 
	 * @param pathToDecodingTable path to the text file
	 * @return the word of each code
	 * @throws IOException if the file cannot be read
	 */
	public static HashMap<Integer, String> readDecodingTable(String pathToDecodingTable) throws IOException {
		HashMap<Integer, String> decodingTable = new HashMap<Integer, String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(pathToDecodingTable))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] words = BitextReader.tokenize(line);
				int[] codes = ParallelCorpus.stringToInt(words, false);
				for (int i = 0; i < words.length; i++) {
					decodingTable.put(codes[i], words[i]);
				}
			}
		}
		return decodingTable;
	}
}
