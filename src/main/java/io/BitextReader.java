package io;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a parallel corpus from two plain-text files, one sentence a line, words separated by
 * whitespace. Line i of the source file translates line i of the target file.
 */
public class BitextReader implements ParallelReader {

	private final BufferedReader sourceReader;
	private final BufferedReader targetReader;

	public BitextReader(String pathToSourceL, String pathToTargetL) throws FileNotFoundException {
		sourceReader = new BufferedReader(new FileReader(pathToSourceL));
		try {
			targetReader = new BufferedReader(new FileReader(pathToTargetL));
		} catch (FileNotFoundException e) {
			try {
				sourceReader.close();
			} catch (IOException closeFailure) {
				e.addSuppressed(closeFailure);
			}
			throw e;
		}
	}

	/**
	 * @return the next pair of lines split into words, or null when either file has ended
	 */
	@Override
	public String[][] getNextPair() throws IOException {
		String sourceLine = sourceReader.readLine();
		String targetLine = targetReader.readLine();
		if (sourceLine == null || targetLine == null) {
			return null;
		}
		return new String[][] { tokenize(sourceLine), tokenize(targetLine) };
	}

	/**
	 * Splits a line at whitespace; a blank line has no words.
	 */
	static String[] tokenize(String line) {
		String trimmed = line.trim();
		return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
	}

	@Override
	public void close() throws IOException {
		try {
			sourceReader.close();
		} finally {
			targetReader.close();
		}
	}
}
