package io;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a parallel corpus in the GIZA++ .snt format: three lines a sentence pair, the number of
 * times the pair occurs, the source word ids and the target word ids.
 */
public class SNTReader implements ParallelReader {

	private final BufferedReader reader;

	public SNTReader(String pathToSNTFile) throws FileNotFoundException {
		reader = new BufferedReader(new FileReader(pathToSNTFile));
	}

	/**
	 * @return the word ids of the next pair, or null at the end of the file
	 */
	@Override
	public String[][] getNextPair() throws IOException {
		String countLine = reader.readLine();
		while (countLine != null && countLine.trim().isEmpty()) {
			countLine = reader.readLine();
		}
		if (countLine == null) {
			return null;
		}
		String sourceLine = reader.readLine();
		String targetLine = reader.readLine();
		if (sourceLine == null || targetLine == null) {
			throw new IOException("The .snt file ends inside a sentence pair.");
		}
		return new String[][] { BitextReader.tokenize(sourceLine), BitextReader.tokenize(targetLine) };
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
