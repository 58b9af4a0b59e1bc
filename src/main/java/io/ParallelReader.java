package io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads a sentence-aligned parallel corpus one sentence pair at a time.
 */
public interface ParallelReader extends Closeable {

	/**
	 * @return the next sentence pair as { source tokens, target tokens }, or null at the end of the
	 *         corpus
	 * @throws IOException if the corpus cannot be read
	 */
	public String[][] getNextPair() throws IOException;
}
