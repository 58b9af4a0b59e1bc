package mibeMex;

import io.BitextReader;
import io.ParallelReader;
import io.SNTReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * @name ParallelCorpus
 * 
 *       Stores a set of parallel sentences as instances of word
 *       representations.
 * 
 * 
 */
public class ParallelCorpus implements Iterable<int[][]> {

	/**
	 * Each entry is a pair: index 0 holds the source sentence codes and index 1 the target
	 * sentence codes.
	 */
	private List<int[][]> corpus;
	/**
	 * The padding flags are kept so that flip() knows which sides start with the position-0
	 * placeholder, which must stay at index 0.
	 */
	private boolean paddedSource;
	private boolean paddedTarget;

	/**
	 * Stores a parallel corpus in a SNT format. This constructor represent a
	 * wrapper call for the actual constructor with the default padding for
	 * source and target sentences.
	 * 
	 * @param pathToSNTFile
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static ParallelCorpus readCorpus(String pathToSNTFile) throws FileNotFoundException, IOException {
		// The default pads only the target side, adding a leading 0 to each target sentence.
		return new ParallelCorpus(pathToSNTFile, false, true);
	}

	/**
	 * Stores a parallel corpus in a SNT format. Calls the actual constructor
	 * with optional padding settings.
	 * 
	 * @param pathToSNTFile
	 * @param padSource
	 * @param padTarget
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static ParallelCorpus readCorpus(String pathToSNTFile, boolean padSource, boolean padTarget)
	        throws FileNotFoundException, IOException {
		return new ParallelCorpus(pathToSNTFile, padSource, padTarget);
	}

	/**
	 * Stores a parallel corpus from parallel files. This constructor represent
	 * a wrapper call for the actual constructor with the default padding for
	 * source and target sentences.
	 * 
	 * @param pathToSourceL
	 * @param pathToTargetL
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static ParallelCorpus readCorpus(String pathToSourceL, String pathToTargetL) throws FileNotFoundException,
	        IOException {
		return new ParallelCorpus(pathToSourceL, pathToTargetL, false, true);
	}

	/**
	 * Stores a parallel corpus from parallel files. Calls the actual
	 * constructor with optional padding settings.
	 * 
	 * @param pathToSourceL
	 * @param pathToTargetL
	 * @param padSource
	 * @param padTarget
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static ParallelCorpus readCorpus(String pathToSourceL, String pathToTargetL, boolean padSource,
	        boolean padTarget) throws FileNotFoundException, IOException {
		return new ParallelCorpus(pathToSourceL, pathToTargetL, padSource, padTarget);
	}

	/**
	 * Stores a parallel corpus, provided in form of an already initialized
	 * ParallelReader.
	 * 
	 * @param reader
	 * @return
	 * @throws IOException
	 */
	public static ParallelCorpus readCorpus(ParallelReader reader, boolean padSource, boolean padTarget)
	        throws IOException {
		return new ParallelCorpus(reader, padSource, padTarget);
	}

	/**
	 * Stores a parallel corpus with a default padding setting
	 * 
	 * @param reader
	 * @return
	 * @throws IOException
	 */
	public static ParallelCorpus readCorpus(ParallelReader reader) throws IOException {
		return readCorpus(reader, false, true);
	}

	/**
	 * Constructor. Calls the internal corpus building method.
	 * 
	 * @param reader
	 * @param padSource
	 * @param padTarget
	 * @throws IOException
	 */
	private ParallelCorpus(ParallelReader reader, boolean padSource, boolean padTarget) throws IOException {
		this.paddedSource = padSource;
		this.paddedTarget = padTarget;
		// This reader is not closed here; the caller that created it owns it.
		this.readCorpusFromStream(reader, padSource, padTarget);
	}

	/**
	 * Constructor. Calls the internal corpus building method.
	 * 
	 * @param pathToSNTFile
	 * @param padSource
	 * @param padTarget
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private ParallelCorpus(String pathToSNTFile, boolean padSource, boolean padTarget) throws FileNotFoundException,
	        IOException {
		this.paddedSource = padSource;
		this.paddedTarget = padTarget;
		// try-with-resources closes the reader even when reading fails partway.
		try (ParallelReader reader = new SNTReader(pathToSNTFile)) {
			this.readCorpusFromStream(reader, padSource, padTarget);
		}
	}

	/**
	 * Constructor. Calls the internal corpus building method.
	 * 
	 * @param pathToSourceL
	 * @param pathToTargetL
	 * @param padSource
	 * @param padTarget
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private ParallelCorpus(String pathToSourceL, String pathToTargetL, boolean padSource, boolean padTarget)
	        throws FileNotFoundException, IOException {
		this.paddedSource = padSource;
		this.paddedTarget = padTarget;
		try (ParallelReader reader = new BitextReader(pathToSourceL, pathToTargetL)) {
			this.readCorpusFromStream(reader, padSource, padTarget);
		}
	}

	/**
	 * Sequentially reads parallel pairs of word sequences from a stream. Words
	 * are replaced by integer representations.
	 * 
	 * @param reader
	 * @param padSource
	 * @param padTarget
	 * @throws IOException
	 */
	private void readCorpusFromStream(ParallelReader reader, boolean padSource, boolean padTarget) throws IOException {
		List<int[][]> corpus = new ArrayList<int[][]>();
		// Sequential sentence reading
		String[][] nextPair;
		// Reads until the reader returns null. Empty input yields an empty corpus.
		while ((nextPair = reader.getNextPair()) != null) {
			// Convert parallel pair of sentence string to integer representation
			corpus
			        .add(new int[][] { stringToInt(nextPair[0], padSource), stringToInt(nextPair[1], padTarget) });
		}
		this.corpus = corpus;
	}

	/**
	 * Converts a sequence of words represented by strings into an integer
	 * representation. Either maps a position to a hash code of a word or the
	 * integer value, when possible.
	 * 
	 * @param stringArray
	 * @param prefix
	 * @return
	 */
	public static int[] stringToInt(String[] stringArray, boolean prefix) {

		int[] integerArray;
		int shift = 0;

		// With prefix, slot 0 holds 0 and the words shift right by one, e.g. {"5","9"} becomes
		// {0,5,9}.
		if (prefix) {
			integerArray = new int[stringArray.length + 1];
			// Sets prefix to zero
			integerArray[0] = 0;
			shift = 1;
		} else {
			integerArray = new int[stringArray.length];
		}

		// All or nothing: if any token is not an integer, the second loop overwrites every slot
		// with hash codes, so one array never mixes parsed numbers and hashes.
		try {
			// Try converting to int
			for (int i = 0; i < stringArray.length; i++) {
				integerArray[i + shift] = Integer.parseInt(stringArray[i]);
			}
			return integerArray;
		} catch (NumberFormatException nfe) {
			// Return hash code
			for (int i = 0; i < stringArray.length; i++) {
				// String.hashCode is defined by the Java spec, so the same word gets the same code
				// in every run.
				integerArray[i + shift] = stringArray[i].hashCode();
			}
			return integerArray;
		}

	}

	/**
	 * Shuffles the current corpus entries
	 */
	public void shuffle() {
		// Reorders pairs in place. Each pair keeps its source and target together.
		Collections.shuffle(this.corpus);
	}

	/**
	 * Returns an Iterator over the current corpus
	 */
	@Override
	public Iterator<int[][]> iterator() {
		// The iterator runs over the stored list itself, so remove() through it changes the
		// corpus.
		return this.corpus.iterator();
	}

	/**
	 * Get corpus size on number of sentence pairs
	 * 
	 * @return
	 */
	public int size() {
		return this.corpus.size();
	}

	/**
	 * Get the instance for the indicated sentence number.
	 * 
	 * @param sentenceNum
	 * @return
	 */
	public int[][] get(int sentenceNum) {
		return this.corpus.get(sentenceNum);
	}

	/**
	 * Flip the parallel sentences of the corpus.
	 */
	public void flip() {
		// Reverses word order inside each sentence; sides are not swapped. A padding 0 stays at
		// index 0, e.g. padded {0,4,7,9} becomes {0,9,7,4} and unpadded {4,7,9} becomes {9,7,4}.
		List<int[][]> flippedCorpus = new ArrayList<int[][]>();

		for (int[][] pair : this.corpus) {
			int[] sourceSide = pair[0];
			int[] targetSide = pair[1];

			int[] flippedSource = new int[sourceSide.length];
			int[] flippedTarget = new int[targetSide.length];

			int pos = 0;
			int insertionPos = sourceSide.length - 1;

			if (paddedSource) {
				flippedSource[0] = 0;
				pos = 1;
			}
			while (pos < sourceSide.length) {
				flippedSource[insertionPos] = sourceSide[pos];
				pos++;
				insertionPos--;
			}

			pos = 0;
			insertionPos = targetSide.length - 1;

			if (paddedTarget) {
				flippedTarget[0] = 0;
				pos = 1;
			}
			while (pos < targetSide.length) {
				flippedTarget[insertionPos] = targetSide[pos];
				pos++;
				insertionPos--;
			}

			flippedCorpus.add(new int[][] { flippedSource, flippedTarget });
		}

		// Replaces the list, so arrays obtained earlier through get() or the iterator keep the old
		// order.
		this.corpus = flippedCorpus;
	}
}
