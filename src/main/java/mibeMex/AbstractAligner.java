package mibeMex;

import collections.IntLogCounter;
import collections.LogCounter;
import collections.Pair;
import collections.machineTranslation.LogTranslationTable;
import collections.machineTranslation.TranslationTable;

import io.BitextReader;
import io.ParallelReader;
import io.SNTReader;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for the alignment models. Subclasses supply the scoring, training and posterior
 * computation; this class handles reading corpora, choosing between Viterbi and posterior
 * decoding, the output formats and writing the translation table.
 */
public abstract class AbstractAligner {
	protected LogTranslationTable<Integer> translationTable;
	protected boolean initialized;
	/**
	 * Accumulates scores during an alignment run and is reset to 0.0 after the total is printed.
	 */
	protected double logLikelihood;
	/**
	 * Entries are lowercase because both align methods lowercase the requested format before the
	 * contains check.
	 */
	protected final List<String> validFormats = Arrays.asList("moses", "naacl", "talp");
	
	/**
	 * Aligns a source corpus to a target corpus according to the model represented by this aligner and writes
	 * the output to a new alignments file.
	 * <p>
	 * The two corpora are assumed to also be sentence aligned, i.e. they contain the same number of sentences,
	 * and the source and target sentences at position i contain sentences that are translations of each other.
	 * <p>
	 * The corpora are assumed to be plain text files with each sentence represented in a new line. Words in a 
	 * sentence have to be separated by whitespace.
	 * <p>
	 * The alignments are written in one of the formats "moses", "naacl" or "talp".
	 * <p>
	 * A threshold in (0,1) selects posterior decoding, a threshold of 0 selects Viterbi decoding. Any other
	 * threshold is rejected with an {@code IllegalArgumentException}.
	 * 
	 * @param pathToSourceL path to the source corpus
	 * @param pathToTargetL path to the target corpus
	 * @param fileName name of the file the alignments will be written to
	 * @param format the format of the alignments file 
	 * @param threshold threshold for posterior decoding, 0 for Viterbi decoding
	 * @throws FileNotFoundException thrown if a file is not found
	 * @throws IOException thrown if an IO error occurs
	 */
	public void alignCorpus(String pathToSourceL, String pathToTargetL, String fileName, String format, double threshold) throws FileNotFoundException, IOException {
		 // FileWriter creates or truncates the output file before align checks format and
		 // threshold, so a rejected argument still leaves an empty file behind. Try-with-resources
		 // closes the writer and then the reader, even when align throws.
		 try (BitextReader reader = new BitextReader(pathToSourceL, pathToTargetL);
				 BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));) 
                {
			 align(reader, writer, format, threshold);
                } 
	}
	
	/**
	 * Aligns a source corpus to a target corpus according to the model represented by this aligner and writes
	 * the output to the file "alignments".
	 * <p>
	 * The two corpora are assumed to also be sentence aligned, i.e. they contain the same number of sentences,
	 * and the source and target sentences at position i contain sentences that are translations of each other.
	 * <p>
	 * The corpora are assumed to be plain text files with each sentence represented in a new line. Words in a 
	 * sentence have to be separated by whitespace.
	 * <p>
	 * The alignments are written in one of the formats "moses", "naacl" or "talp".
	 * <p>
	 * A threshold in (0,1) selects posterior decoding, a threshold of 0 selects Viterbi decoding. Any other
	 * threshold is rejected with an {@code IllegalArgumentException}.
	 * 
	 * @param pathToSourceL path to the source corpus
	 * @param pathToTargetL path to the target corpus
	 * @param format the format of the alignments file 
	 * @param threshold threshold for posterior decoding, 0 for Viterbi decoding
	 * @throws FileNotFoundException thrown if a file is not found
	 * @throws IOException thrown if an IO error occurs
	 */
	public void alignCorpus(String pathToSourceL, String pathToTargetL, String format, double threshold) throws FileNotFoundException, IOException {
		alignCorpus(pathToSourceL, pathToTargetL, "alignments", format, threshold);
	}
	
	/**
	 * Aligns a source corpus to a target corpus according to the model represented by this aligner and writes
	 * the output to a new alignments file.
	 * <p>
	 * The two corpora are assumed to also be sentence aligned, i.e. they contain the same number of sentences,
	 * and the source and target sentences at position i contain sentences that are translations of each other.
	 * <p>
	 * The corpora are encoded in the .snt format. This format represents words as unique numbers.
	 * <p>
	 * The alignments are written in one of the formats "moses", "naacl" or "talp".
	 * <p>
	 * A threshold in (0,1) selects posterior decoding, a threshold of 0 selects Viterbi decoding. Any other
	 * threshold is rejected with an {@code IllegalArgumentException}.
	 * 
	 * @param pathToSNTFile path to the corpus stored in a snt file
	 * @param fileName name of the file the alignments will be written to
	 * @param format the format of the alignments file 
	 * @param computeLogLikelihood not used by this method
	 * @param threshold threshold for posterior decoding, 0 for Viterbi decoding
	 * @throws FileNotFoundException thrown if a file is not found
	 * @throws IOException thrown if an IO error occurs
	 */
	public void alignSNTCorpus(String pathToSNTFile, String fileName, String format, boolean computeLogLikelihood, double threshold) throws FileNotFoundException, IOException { 
		try (SNTReader reader = new SNTReader(pathToSNTFile);
			 BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));) 
		{
			align(reader, writer, format, threshold);
		}
	}
	
	/**
	 * Aligns a source corpus to a target corpus according to the model represented by this aligner and writes
	 * the output to the file "alignments".
	 * <p>
	 * The two corpora are assumed to also be sentence aligned, i.e. they contain the same number of sentences,
	 * and the source and target sentences at position i contain sentences that are translations of each other.
	 * <p>
	 * The corpora are encoded in the .snt format. This format represents words as unique numbers.
	 * <p>
	 * The alignments are written in one of the formats "moses", "naacl" or "talp".
	 * <p>
	 * A threshold in (0,1) selects posterior decoding, a threshold of 0 selects Viterbi decoding. Any other
	 * threshold is rejected with an {@code IllegalArgumentException}.
	 * 
	 * @param pathToSNTFile path to the corpus stored in a snt file
	 * @param format the format of the alignments file 
	 * @param computeLogLikelihood not used by this method
	 * @param threshold threshold for posterior decoding, 0 for Viterbi decoding
	 * @throws FileNotFoundException thrown if a file is not found
	 * @throws IOException thrown if an IO error occurs
	 */
	public void alignSNTCorpus(String pathToSNTFile, String format, boolean computeLogLikelihood, double threshold) throws FileNotFoundException, IOException {
		alignSNTCorpus(pathToSNTFile, "alignments", format, computeLogLikelihood, threshold);
	}
	
	/**
	 * Aligns the sentences in a parallel corpus to each other according to the translation-table
	 * of this aligner. The alignments are written in the specified format.
	 * 
	 * @param reader reader that holds the corpus to be aligned
	 * @param writer the BufferedWriter used to write the output of this method
	 * @param format the format in which the alignments are written
	 * @param threshold threshold for posterior decoding, 0 for Viterbi decoding
	 * @throws FileNotFoundException thrown if an input or output file is not found
	 * @throws IOException thrown if one of the two files encounter an error while reading/writing
	 */
	protected void align(ParallelReader reader, BufferedWriter writer, String format, double threshold) throws FileNotFoundException, IOException {
		// Lowercasing first lets callers pass "Moses" or "TALP". The methods below compare against
		// the lowercase names only.
		format = format.toLowerCase();
		if (!validFormats.contains(format)) {
            throw new IllegalArgumentException("The format specified for alignment has to be an element of " + validFormats.toString());
        }
		// Exactly 0 passes this check and selects Viterbi decoding. Values of 1 or more and
		// negative values are rejected before any output is written.
		if (threshold >= 1 || threshold < 0) {
            throw new IllegalArgumentException("The threshold for posterior decoding needs to be in the interval (0,1) as it is a " +
            		"threshold. Note that threshold values of 0 and 1 are not allowed as the former would correspond to Viterbi decoding " +
            		"and the latter would set no alignment links at all.");
        }
		System.err.println("Starting to align corpus.....");
		// Only a threshold strictly above 0 selects posterior decoding; the check above leaves
		// exactly 0 for Viterbi.
		if (threshold > 0) {
			posteriorAlign(reader, writer, format, threshold);
		} else {
			viterbiAlign(reader, writer, format);
		}
		System.err.println("Finished aligning corpus");
	}
	
	/**
	 * Aligns the sentences in a parallel corpus to each other according to the translation-table
	 * of this aligner. The alignments are written in the specified format. 
	 * A threshold in (0,1) selects posterior decoding, a threshold of 0 selects Viterbi decoding.
	 * Any other threshold is rejected with an {@code IllegalArgumentException}.
	 * 
	 * @param corpus ParallelCorpus that holds both corpora of the training data
	 * @param writer the BufferedWriter used to write the output of this method
	 * @param format the format in which the alignments are written
	 * @param threshold threshold for posterior decoding, 0 for Viterbi decoding
	 * @throws IOException thrown if one of the two files encounter an error while reading/writing
	 */
	protected void align(ParallelCorpus corpus, BufferedWriter writer, String format, double threshold) throws IOException {
		// Same validation as the reader variant. It runs on every call, so in the experiment loops
		// an invalid format is reported only after the first training round has finished.
		format = format.toLowerCase();
		if (!validFormats.contains(format)) {
            throw new IllegalArgumentException("The format specified for alignment has to be an element of " + validFormats.toString());
        }
		if (threshold >= 1 || threshold < 0) {
            throw new IllegalArgumentException("The threshold for posterior decoding needs to be in the interval (0,1) as it is a " +
            		"threshold. Note that threshold values of 0 and 1 are not allowed as the former would correspond to Viterbi decoding " +
            		"and the latter would set no alignment links at all.");
        }
		System.err.println("Starting to align corpus.....");
		if (threshold > 0) {
			posteriorAlign(corpus, writer, format, threshold);
		} else {
			viterbiAlign(corpus, writer, format);
		}
		System.err.println("Finished aligning corpus");
	}
	
	
	/**
	 * Aligns every source word of a sentence pair to its highest scoring target position using Viterbi
	 * decoding according to the aligner's model and writes the links in the given format.
	 * 
	 * @param sourceRepresentation the int representation of the source sentence
	 * @param targetRepresentation the int representation of the target sentence
	 * @param format format of the alignments file
	 * @param writer used to write the the output
	 * @param lineNum line number of the sentence to be aligned
	 * @param cache cache used to store scores that are already computed
	 * @throws IOException if the output encounters an error while writing
	 */
	protected void viterbiAlignSentencePair(int[] sourceRepresentation, int[] targetRepresentation, String format, 
			BufferedWriter writer, int lineNum, HashMap<Pair<Integer, Integer>, Double> cache) throws IOException {
			//look up for each source word the most probable word according to the
            //translation table
            for (int i = 0; i < sourceRepresentation.length; i++) {
                int source = sourceRepresentation[i];
                double highestScore = Double.NEGATIVE_INFINITY;
                // Starting at 0 means that if every score is negative infinity, or the target side
                // is empty, the link goes to position 0, which writeLink drops, so the word stays
                // unaligned.
                int bestCandidate = 0;
                //iterate over all target words to find the most probable one
                for (int j = 0; j < targetRepresentation.length; j++) {
                    int target = targetRepresentation[j];
                    Pair<Integer,Integer> currentTranslationPair = Pair.buildPairFrom(source, target);
                    Double alignmentScore = cache.get(currentTranslationPair);
                    //check whether score is already calculated
                    if (alignmentScore == null) {
                        alignmentScore = scoreTranslationPair(source, target);
                        cache.put(currentTranslationPair, alignmentScore);
                    } 
                    // The strict comparison keeps the first of several equal scores, so ties go to
                    // the lowest target position, including position 0.
                    if (alignmentScore > highestScore) {
                        highestScore = alignmentScore;
                        bestCandidate = j;
                    }
                }
                // A source word whose best score is negative infinity adds nothing, so one
                // unscoreable word cannot turn the whole total into negative infinity.
                if (highestScore > Double.NEGATIVE_INFINITY) {
                   logLikelihood += highestScore;
                }
                // Every source word gets exactly one call, but links to position 0 are dropped
                // there, so Viterbi output holds at most one link per source word.
                writeLink(i, bestCandidate, format, writer, lineNum);
            }
        if (!format.equals("naacl")) { //naacl writes one link per line, the other formats end the sentence line here
            writer.newLine();
        }
	}
	
	/**
	 * Writes a link between a source and a target position in the given format. Links to target
	 * position 0 (the null token) are not written. In the naacl format every link is followed by a
	 * newline character.
	 * 
	 * @param sourcePos position of the word on the source side
	 * @param targetPos position of the word on the target side
	 * @param format format of the alignments file
	 * @param writer used to write the the output
	 * @param lineNum the line of the aligned corpus that this particular link belongs to, written
	 * 		in the naacl format
	 * @throws IOException thrown if the target file encounters an error while writing
	 */
	protected void writeLink(int sourcePos, int targetPos, String format, BufferedWriter writer, int lineNum) throws IOException {
		// Because null links are dropped, a source word aligned only to position 0 produces no
		// output at all in any format.
		if (targetPos == 0) { //0 is the null token and can be ignored
			return;
		}
		// Worked example for sourcePos 2, targetPos 3 on line 7: moses writes "2-2 ", talp writes
		// "3-3 ", and naacl writes "0007 3 3" on a line of its own.
		if (format.equals("moses")) {
            writer.write(sourcePos + "-" + (targetPos-1) + " "); //(i-1) to correlate with alignment format
        } else if (format.equals("talp")) {
            writer.write(sourcePos + 1 + "-" + targetPos + " ");
        } else if (format.equals("naacl")) {
        	// The line number is zero-padded to four digits, so line 7 becomes "0007". Source
        	// positions are shifted to start at 1, while target positions are written as they are,
        	// since 0 is the null token.
        	writer.write(String.format("%04d", lineNum) + " " + (sourcePos + 1) + " " + (targetPos));
        	writer.newLine();
        }
	}
	
	/**
	 * Aligns every sentence pair read by the reader using Viterbi decoding and writes the alignments
	 * in the given format. The log-likelihood of the aligned corpus is printed afterwards.
	 * 
	 * @param reader reader that holds the corpus to be aligned
	 * @param writer used to write the the output
	 * @param format the format in which the alignments are written
	 * @throws IOException if one of the two files encounter an error while reading/writing
	 */
	protected void viterbiAlign(ParallelReader reader, BufferedWriter writer, String format) throws IOException {
		// The cache is keyed by source and target word ids and shared by all sentences of this
		// run, so each distinct pair is scored once. It is created anew on every call, so scores
		// from before a later training round are never reused.
		HashMap<Pair<Integer, Integer>, Double> cache = new HashMap<>();
		int lineNum = 0;
		String[][] nextPair;
		while ((nextPair = reader.getNextPair()) != null) {
			// The counter is incremented before use, so the first sentence pair is line 1, which
			// is the number naacl output carries.
			lineNum++;
			String[] sourceWords = nextPair[0];
            String[] targetWords = nextPair[1];
            int[] sourceRepresentation = ParallelCorpus.stringToInt(sourceWords, false);
            int[] targetRepresentation = ParallelCorpus.stringToInt(targetWords, true);
			// The same cache is passed for every sentence pair, so repeated word pairs across the
			// corpus are scored only once.
			viterbiAlignSentencePair(sourceRepresentation, targetRepresentation, format, writer, lineNum, cache);
		}
		writer.flush();
		// The total is printed and then reset, so it covers only this run. If writing fails
		// partway, the reset is skipped and the partial sum carries into the next printed total.
		System.err.println("Log-likelihood of Viterbi aligned corpus: " + logLikelihood);
		logLikelihood = 0.0;
	}
	
	/**
	 * Aligns every sentence pair of the corpus using Viterbi decoding and writes the alignments
	 * in the given format. The log-likelihood of the aligned corpus is printed afterwards.
	 * 
	 * @param corpus ParallelCorpus that holds both corpora of the training data
	 * @param writer used to write the the output
	 * @param format the format in which the alignments are written
	 * @throws IOException if the output encounters an error while writing
	 */
	protected void viterbiAlign(ParallelCorpus corpus, BufferedWriter writer, String format) throws IOException {
		// A new cache is built per call, so in the experiment loops each round scores pairs with
		// the model produced by that round's training.
		HashMap<Pair<Integer, Integer>, Double> cache = new HashMap<>();
		int lineNum = 0;
		for (int[][] sentencePair : corpus) {
			lineNum++;
			int[] sourceRepresentation = sentencePair[0];
            int[] targetRepresentation = sentencePair[1];
			viterbiAlignSentencePair(sourceRepresentation, targetRepresentation, format, writer, lineNum, cache);
		}
		writer.flush();
		System.err.println("Log-likelihood of Viterbi aligned corpus: " + logLikelihood);
		logLikelihood = 0.0;
	}
	
	/**
	 * Aligns a sentence pair using posterior decoding. For every source word the scores of all target
	 * positions are normalized, and every non-null target position whose normalized score exceeds the
	 * threshold is linked to the source word.
	 * <p>
	 * The alignments are written to the alignments file in the specified format.
	 * 
	 * @param sourceRepresentation the int representation of the source sentence
	 * @param targetRepresentation the int representation of the target sentence
	 * @param threshold log of the threshold that a link's posterior has to exceed
	 * @param writer used to write the the output
	 * @param format the format in which the alignments are written
	 * @param lineNum line number of the sentence to be aligned
	 * @param cache cache used to store scores that are already computed
	 * @throws IOException if the output encounters an error while writing
	 */
	protected void posteriorAlignSentencepair(int[] sourceRepresentation, int[] targetRepresentation, 
			double threshold, BufferedWriter writer, String format, int lineNum, HashMap<Pair<Integer, Integer>, 
			Double> cache) throws IOException {
			double alignmentScore;
			double posteriorScore;
			for (int j = 0; j < sourceRepresentation.length; j++) {
				//(PART 1): collect the score of every target position
                int source = sourceRepresentation[j];
                // A fresh counter per source word keeps the normalization limited to that word's
                // own target positions.
                IntLogCounter linkProbs = new IntLogCounter();
                for (int i = 0; i < targetRepresentation.length; i++) {
                    int target = targetRepresentation[i];
                    Pair<Integer,Integer> translationPair = Pair.buildPairFrom(source, target);
                    //get the value from the translation table if already cached or
                    //calculate it directly
                    if (cache.containsKey(translationPair)) {
                        alignmentScore = cache.get(translationPair);
                    } else {
                        alignmentScore = scoreTranslationPair(source, target);
                        cache.put(translationPair, alignmentScore);
                    }
                    // Keyed by target position, not by word id, so a word that occurs twice in the
                    // target sentence gets a separate entry for each occurrence.
                    linkProbs.put(i, alignmentScore);
                }
				
				//(PART 2): for every target word, check whether it is above the threshold and write
				//		    the index of the words to the writer
                linkProbs.normalize();
				// Normalization runs over every target position, including 0, but linking starts
				// at 1. Mass given to the null token lowers the other posteriors and is never
				// written as a link.
				for (int i = 1; i < targetRepresentation.length; i++) {
					posteriorScore = linkProbs.get(i);
					// The threshold arrives as a log value, so posteriorScore is compared in log
					// space. With a threshold of 0.5, a link needs a log posterior above about
					// -0.693.
					if (posteriorScore > threshold) {
						// The sum collects the log posteriors of the links that are actually
						// written, not a likelihood over all positions.
						logLikelihood += posteriorScore;
						writeLink(j, i, format, writer, lineNum);
					}
				}
			}
        if (!format.equals("naacl")) { //naacl writes one link per line, the other formats end the sentence line here
            writer.newLine();
        }
	}
	
	/**
	 * Aligns every sentence pair read by the reader using posterior decoding. In contrast to Viterbi
	 * decoding, a source word may be linked to several target words or to none. The chosen threshold
	 * is a value that the calculated posterior probability for an alignment link has to exceed in
	 * order for the link to be set.
	 * 
	 * @param reader reader to read in the corpus that is to be aligned
	 * @param writer writer object used to create the output
	 * @param format format of the alignments file
	 * @param threshold value between 0 and 1 that the posterior probability of an alignment link has to exceed
	 * @throws IOException thrown if one of the two files encounters an error while reading/writing
	 */
	protected void posteriorAlign(ParallelReader reader, BufferedWriter writer, 
			String format, double threshold) throws IOException {
        HashMap<Pair<Integer,Integer>, Double> cache = new HashMap<>();
        // align guarantees a threshold in (0,1) here, so the log is finite and negative. This
        // conversion must happen exactly once, before posteriorAlignSentencepair compares against
        // it.
        threshold = Math.log(threshold);
        int lineNum = 0;
        String[][] nextPair;
		while ((nextPair = reader.getNextPair()) != null) {
			lineNum++;
			String[] sourceWords = nextPair[0];
            String[] targetWords = nextPair[1];
            int[] sourceRepresentation = ParallelCorpus.stringToInt(sourceWords, false);
            int[] targetRepresentation = ParallelCorpus.stringToInt(targetWords, true);
			posteriorAlignSentencepair(sourceRepresentation, targetRepresentation, threshold, writer, format, lineNum, cache);
			
		}
        writer.flush();
        System.err.println("log-likelihood: " + logLikelihood);
        logLikelihood = 0.0;
    }
	
	/**
	 * Aligns every sentence pair of the corpus using posterior decoding. In contrast to Viterbi
	 * decoding, a source word may be linked to several target words or to none. The chosen threshold
	 * is a value that the calculated posterior probability for an alignment link has to exceed in
	 * order for the link to be set.
	 * 
	 * @param corpus ParallelCorpus that holds both corpora of the training data
	 * @param writer writer object used to create the output
	 * @param format format of the alignments file
	 * @param threshold value between 0 and 1 that the posterior probability of an alignment link has to exceed
	 * @throws IOException thrown if the output encounters an error while writing
	 */
	protected void posteriorAlign(ParallelCorpus corpus, BufferedWriter writer, 
			String format, double threshold) throws IOException {
        HashMap<Pair<Integer,Integer>, Double> cache = new HashMap<>();
        // The threshold is converted to log space once per run so the per-sentence comparison
        // needs no conversion. For example, 0.2 becomes about -1.609.
        threshold = Math.log(threshold);
        int lineNum = 0;
		for (int[][] sentencePair : corpus) {
			lineNum++;
			int[] sourceRepresentation = sentencePair[0];
            int[] targetRepresentation = sentencePair[1];
			posteriorAlignSentencepair(sourceRepresentation, targetRepresentation, threshold, writer, format, lineNum, cache);
			
		}
        writer.flush();
        System.err.println("log-likelihood: " + logLikelihood);
        logLikelihood = 0.0;
    }

	/**
	 * Trains the aligner on a plain text parallel corpus for {@code iterations} many iterations.
	 * Calling this method again continues training on the current model.
	 * <p>
	 * If {@code inMemory} is true, the corpus is read in once before training. Otherwise the corpus
	 * is read sequentially from the files in every iteration.
	 * 
	 * @param pathToSourceL path to the source file
	 * @param pathToTargetL path to the target file
	 * @param iterations number of iterations the aligner is trained
	 * @param inMemory true if the corpus should be read into memory before training
	 * @throws IOException thrown if one of the two files encounters an error while reading/writing
	 * @throws FileNotFoundException thrown if one of the two file is not found
	 */
	public void trainModel(String pathToSourceL, String pathToTargetL, int iterations, boolean inMemory) throws IOException, FileNotFoundException {
		int currentRound = 1; //start counting with 1 for readability in the console
		if (inMemory) { //read in corpus before training
			// The corpus is read even when iterations is 0 or negative, in which case no training
			// round runs.
			ParallelCorpus corpus = ParallelCorpus.readCorpus(pathToSourceL, pathToTargetL);
			while (currentRound <= iterations) {
				long start = System.nanoTime();
				train(corpus);
				// Elapsed nanoseconds divided by 1e9 gives seconds; for example, 2,500,000,000 ns
				// prints as 2.5 seconds.
				System.out.printf("Iteration %d finished in %f seconds%n", currentRound, (System.nanoTime() - start) / 1e9);
				currentRound++;
			}
		} else { //read lines sequentially
			while (currentRound <= iterations) {
				long start = System.nanoTime();
				// A sequential reader is consumed by one pass, so it is reopened for every
				// iteration and closed again before the timing is printed.
				try (BitextReader reader = new BitextReader(pathToSourceL, pathToTargetL);) {
					train(reader);
				}
				System.out.printf("Iteration %d finished in %f seconds%n", currentRound, (System.nanoTime() - start) / 1e9);
				currentRound++;
			}
		}
	}
	/**
	 * Trains the aligner on a corpus in .snt format for {@code iterations} many iterations.
	 * Calling this method again continues training on the current model.
	 * <p>
	 * If {@code inMemory} is true, the corpus is read in once before training. Otherwise the corpus
	 * is read sequentially from the file in every iteration.
	 * 
	 * @param pathToSNTFile path to the snt file containing the training corpus
	 * @param iterations number of iterations the aligner is trained
	 * @param inMemory true if the corpus should be read into memory before training
	 * @throws IOException thrown if the file encounters an error while reading
	 * @throws FileNotFoundException thrown if the file is not found
	 */
	public void trainModel(String pathToSNTFile, int iterations, boolean inMemory) throws FileNotFoundException, IOException {
		int currentRound = 1;
		if (inMemory) {
			ParallelCorpus corpus = ParallelCorpus.readCorpus(pathToSNTFile);
			while (currentRound <= iterations) {
				long start = System.nanoTime();
				train(corpus);
				System.out.printf("Iteration %d finished in %f seconds%n", currentRound, (System.nanoTime() - start) / 1e9);
				currentRound++;
			}
		} else { //read lines sequentially
			while (currentRound <= iterations) {
				long start = System.nanoTime();
				try (SNTReader reader = new SNTReader(pathToSNTFile);) {
					train(reader);
				}
				System.out.printf("Iteration %d finished in %f seconds%n", currentRound, (System.nanoTime() - start) / 1e9);
				currentRound++;
			}
		}
	}
	
	/**
	 * Computes the log-likelihood of a model on a corpus
	 * @param pathToSourceFile path to the source file
	 * @param pathToTargetFile path to the target file
	 * @throws IOException thrown if one of the two files doesn't exist or can not be read
	 */
	public double computeLogLikelihood(String pathToSourceFile, String pathToTargetFile) throws FileNotFoundException, IOException {
		try (ParallelReader reader = new BitextReader(pathToSourceFile, pathToTargetFile)) {
			return computeLogLikelihood(reader);
		}
	}
	
	/**
	 * Computes the log-likelihood of a corpus given the current model
	 * @param pathToSNTFile path to the corpus in SNT format
	 * @throws IOException thrown if the file doesn't exist or can not be read
	 */
	public double computeLogLikelihood(String pathToSNTFile) throws FileNotFoundException, IOException {
		try (ParallelReader reader = new SNTReader(pathToSNTFile)) {
			return computeLogLikelihood(reader);
		}
	}
	
	private double computeLogLikelihood(ParallelReader reader) throws IOException {
		// This local variable shadows the field, so computing the likelihood never disturbs the
		// running total that the alignment methods print and reset.
		double logLikelihood = 0.0;
		String[][] nextPair;
		while ((nextPair = reader.getNextPair()) != null) {
			String[] sourceWords = nextPair[0];
            String[] targetWords = nextPair[1];
            int[] sourceRepresentation = ParallelCorpus.stringToInt(sourceWords, false);
            int[] targetRepresentation = ParallelCorpus.stringToInt(targetWords, true);
			for (int source : sourceRepresentation) {
				for (int target : targetRepresentation) {
					// Every source word is paired with every target position, so the sum covers
					// all pairs of the sentence, not only the best link.
					logLikelihood += scoreTranslationPair(source, target);
				}
			}
		}
		return logLikelihood;
	}
	
	/**
	 * Returns the translation table of this aligner converted to real space.
	 * 
	 * @return the translation table
	 */
	public TranslationTable<Integer> getTranslationTable() {
		// Returns a converted table, so changes to the result do not affect the log table that
		// training updates.
		return translationTable.toRealSpace();
	}
	
	/**
	 * Returns the translation table of this aligner in logarithmic space. The translation table is
	 * **NOT** a copy, so that it is not recommended to alter it or to work with this object while
	 * the aligner is to keep training.
	 * 
	 * @return the log-translation table
	 */
	public LogTranslationTable<Integer> getLogTranslationTable() {
		return translationTable;
	}
	
	/**
	 * Writes the current translation table to a file, with each line representing a source-target pair
	 * with its probabilities according to the training data.
	 * 
	 * @param pathToFile path to the file that is supposed to hold the translation table
	 */
	public void writeTranslationTableToFile(String pathToFile) {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(pathToFile), 10000);) {
			// Values are written as stored in the log table, without conversion to real space.
			// Each line holds the outer key, then the inner key, then the value.
			for (Map.Entry<Integer, LogCounter<Integer>> conditionalDistribution : translationTable.entrySet()) {
				LogCounter<Integer> currentDistribution = conditionalDistribution.getValue();
				Integer currentCondition = conditionalDistribution.getKey();
				for (Map.Entry<Integer,Double> currentCell : currentDistribution.entrySet()) {
					double probability = currentCell.getValue();
					Integer currentEvent = currentCell.getKey();
					writer.write(currentCondition + " " + currentEvent + " " + probability);
					writer.newLine();
				}
			}
			writer.flush();
		} catch (IOException e) {
			System.out.println("Something went wrong while trying to write the translation table.");
			System.out.println(e.getMessage());
			// A write failure ends the whole JVM with status -1 instead of reaching the caller, so
			// callers cannot recover from it.
			System.exit(-1);
		}
	}
	
	/**
	 * Writes the current translation table to a file called "translation-table", with each line representing a source-target pair
	 * with its probabilities according to the training data.
	 */
	public void writeTranslationTableToFile() {
		writeTranslationTableToFile("translation-table");
	}
	
	/**
	 * Decodes the word ids in the translation table to their underlying words and write the translation table into
	 * the file that corresponds to the given path.
	 * 
	 * @param sourceDecodingTable decoding table for the source language
	 * @param targetDecodingTable decoding table for the target language
	 * @param pathToFile path to the file that is supposed to hold the translation table
	 */
	public void decodeAndWriteTranslationTableToFile(Map<Integer, String> sourceDecodingTable, Map<Integer, String> targetDecodingTable, String pathToFile) {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(pathToFile), 10000);) {
			for (Map.Entry<Integer, LogCounter<Integer>> targetDistribution : translationTable.entrySet()) {
				LogCounter<Integer> sourceDistribution = targetDistribution.getValue();
				Integer currentTarget = targetDistribution.getKey();
				String readableTarget;
				// Key 0 is the null token and has no entry in the decoding table, so it is written
				// as "NULL".
				if (currentTarget == 0) {
					readableTarget = "NULL";
				} else {
					readableTarget = targetDecodingTable.get(currentTarget);
				}
				for (Map.Entry<Integer,Double> currentCell : sourceDistribution.entrySet()) {
					double probability = currentCell.getValue();
					Integer currentSource = currentCell.getKey();
					// An id missing from a decoding table yields a null reference, which string
					// concatenation writes as "null".
					String readableSource = sourceDecodingTable.get(currentSource);
					writer.write(readableTarget + " " + readableSource + " " + probability);
					writer.newLine();
				}
			}
			writer.flush();
		} catch (IOException e) {
			System.out.println("Something went wrong while trying to write the translation table.");
			System.out.println(e.getMessage());
			System.exit(-1);
		}
	}
	
	/**
	 * Decodes the word ids in the translation table to their underlying words and write the translation table into
	 * the file called "translation-table".
	 * 
	 * @param sourceDecodingTable decoding table for the source language
	 * @param targetDecodingTable decoding table for the target language
	 */
	public void decodeAndWriteTranslationTableToFile(Map<Integer, String> sourceDecodingTable, Map<Integer, String> targetDecodingTable) {
		decodeAndWriteTranslationTableToFile(sourceDecodingTable, targetDecodingTable, "translation-table");
	}
	
	/**
	 * Performs an experiment, which consists of alternately training on a corpus and aligning a test corpus,
	 * writing the alignments of round i to the file "alignments-round.i".
	 * <p>
	 * The corpora are assumed to be encoded in the .snt format. This format represents words as unique numbers.
	 * <p>
	 * A threshold in (0,1) selects posterior decoding, a threshold of 0 selects Viterbi decoding. Any other
	 * threshold is rejected with an {@code IllegalArgumentException}.
	 * <p>
	 * This method reads in the entire corpus before training.
	 * 
	 * @param pathToTrainingSNTFile path to the snt file containing the training corpus
	 * @param pathToTestSNTFile path to the snt file containing the test corpus
	 * @param iterations number of iterations the aligner is trained
	 * @param format format of the alignment files
	 * @param threshold threshold for posterior decoding, 0 for Viterbi decoding
	 * @throws IOException thrown if one of the files encounters an error while reading/writing
	 * @throws FileNotFoundException thrown if one of the files is not found
	 */
	public void runSNTExperiment(String pathToTrainingSNTFile, String pathToTestSNTFile, int iterations, String format,
			double threshold) throws FileNotFoundException, IOException {
		ParallelCorpus trainingCorpus = ParallelCorpus.readCorpus(pathToTrainingSNTFile);
		ParallelCorpus testCorpus;
		// Paths are compared as strings, so two spellings of the same file cause the corpus to be
		// read twice. Equal paths share one in-memory corpus.
		if (pathToTrainingSNTFile.equals(pathToTestSNTFile)) {
			testCorpus = trainingCorpus;
		} else {
			testCorpus = ParallelCorpus.readCorpus(pathToTestSNTFile);
		}
		for (int i = 1; i <= iterations; i++) {
			// Each round trains once and then aligns the test corpus with the updated model, so
			// round i reflects i training iterations in total.
			System.err.printf("Start experiment round %d at %s\n", i, new Date());
            train(trainingCorpus);
            // FileWriter truncates an existing "alignments-round.i", so rerunning an experiment
            // replaces earlier rounds' output.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter("alignments-round." + i));) {
                align(testCorpus, writer, format, threshold);
            }
        }
	}
	
	/**
	 * Performs an experiment, which consists of alternately training and aligning a corpus and writing the
	 * alignments of round i to the file "alignments-round.i". The same corpus is used for training and testing.
	 * <p>
	 * The corpus is assumed to be encoded in the .snt format. This format represents words as unique numbers.
	 * <p>
	 * A threshold in (0,1) selects posterior decoding, a threshold of 0 selects Viterbi decoding. Any other
	 * threshold is rejected with an {@code IllegalArgumentException}.
	 * <p>
	 * This method reads in the entire corpus before training.
	 * 
	 * @param pathToSNTFile path to the snt file containing the training corpus
	 * @param iterations number of iterations the aligner is trained
	 * @param format format of the alignment files
	 * @param threshold threshold for posterior decoding, 0 for Viterbi decoding
	 * @throws IOException thrown if one of the files encounters an error while reading/writing
	 * @throws FileNotFoundException thrown if the file is not found
	 */
	public void runSNTExperiment(String pathToSNTFile, int iterations, String format, double threshold) throws FileNotFoundException, IOException {
		runSNTExperiment(pathToSNTFile, pathToSNTFile, iterations, format, threshold);
	}
	
	/**
	 * Performs an experiment, which consists of alternately training on a corpus and aligning a test corpus,
	 * writing the alignments of round i to the file "alignments-round.i".
	 * <p>
	 * A threshold in (0,1) selects posterior decoding, a threshold of 0 selects Viterbi decoding. Any other
	 * threshold is rejected with an {@code IllegalArgumentException}.
	 * <p>
	 * This method reads in the entire corpus before training.
	 * 
	 * @param pathToSourceL path to the source corpus
	 * @param pathToTargetL path to the target corpus
	 * @param pathToTestSourceL path to the test source corpus
	 * @param pathToTestTargetL path to the test target corpus
	 * @param iterations number of iterations the aligner is trained
	 * @param format format of the output file where the alignments are written to
	 * @param threshold threshold for posterior decoding, 0 for Viterbi decoding
	 * @throws FileNotFoundException thrown if an input or output file is not found
	 * @throws IOException thrown if one of the two files encounter an error while reading/writing
	 */
	public void runExperiment(String pathToSourceL, String pathToTargetL, String pathToTestSourceL, String pathToTestTargetL, int iterations,
            String format, double threshold) throws FileNotFoundException, IOException {
		ParallelCorpus trainingCorpus = ParallelCorpus.readCorpus(pathToSourceL, pathToTargetL);
		ParallelCorpus testCorpus;
		// Both the source and the target path must match for the training corpus to be reused as
		// the test corpus.
		if (pathToSourceL.equals(pathToTestSourceL) && pathToTargetL.equals(pathToTestTargetL)) {
			testCorpus = trainingCorpus;
		} else {
			testCorpus = ParallelCorpus.readCorpus(pathToTestSourceL, pathToTestTargetL);
		}
		for (int i = 1; i <= iterations; i++) {
			System.err.printf("Start experiment round %d at %s\n", i, new Date());
            train(trainingCorpus);
            try (BufferedWriter writer = new BufferedWriter(new FileWriter("alignments-round." + i));) {
                align(testCorpus, writer, format, threshold);
            }
        }
	}
	
	/**
	 * Performs an experiment, which consists of alternately training and aligning a corpus and writing the
	 * alignments of round i to the file "alignments-round.i". The same corpus is used for training and testing.
	 * <p>
	 * A threshold in (0,1) selects posterior decoding, a threshold of 0 selects Viterbi decoding. Any other
	 * threshold is rejected with an {@code IllegalArgumentException}.
	 * <p>
	 * This method reads in the entire corpus before training.
	 * 
	 * @param pathToSourceL path to the source file
	 * @param pathToTargetL path to the target file
	 * @param iterations number of iterations the aligner is trained
	 * @param format format of the alignment files
	 * @param threshold threshold for posterior decoding, 0 for Viterbi decoding
	 * @throws FileNotFoundException thrown if an input or output file is not found
	 * @throws IOException thrown if one of the two files encounter an error while reading/writing
	 */
	public void runExperiment(String pathToSourceL, String pathToTargetL, int iterations, String format, double threshold) throws FileNotFoundException, IOException {
		runExperiment(pathToSourceL, pathToTargetL, pathToSourceL, pathToTargetL, iterations, format, threshold);
	}
	
	/**
	 * Computes the score that the target word is the translation of the source word,
	 * following the aligners model. 
	 * 
	 * @param sourceRepresentation the source word represented as an ID
	 * @param targetRepresentation the target word represented as an ID
	 * @return the score of the translation pair
	 */
	public abstract double scoreTranslationPair(int sourceRepresentation, int targetRepresentation);
	
	/**
	 * Performs one training iteration on the corpus read by the reader.
	 * 
	 * @param reader reader that holds the corpus to be trained on
	 * @throws IOException thrown if one of the two files fails to be read
	 */
	protected abstract void train(ParallelReader reader) throws IOException;
	
	/**
	 * Performs one training iteration on a corpus that was read into memory.
	 * 
	 * @param corpus training material, storing the source and the target corpus 
	 */
	protected abstract void train(ParallelCorpus corpus);
	
	/**
	 * Computes the alignment posteriors for a pair of source and target sentences.
	 * 
	 * @param sourceRepresentation source sentence representation
	 * @param targetRepresentation target sentence representation
	 * @return the computed alignment link posteriors
	 */
	public abstract double[][] linkPosteriors(int[] sourceRepresentation, int[] targetRepresentation);
	
	/**
	 * Computes the alignment log-posteriors for a pair of source and target sentences.
	 * 
	 * @param sourceRepresentation source sentence representation
	 * @param targetRepresentation target sentence representation
	 * @return the computed alignment link log-posteriors
	 */
	public abstract double[][] linkLogPosteriors(int[] sourceRepresentation, int[] targetRepresentation);
	
	/**
	 * Computes alignment posteriors for every sentence pair in a dataset.
	 * 
	 * @param corpus corpus storing the source and the target sentences
	 * @return list of posteriors for each sentence pair
	 */
	public List<double[][]> allLinkPosteriors(ParallelCorpus corpus) {
		List<double[][]> allPosteriors = new ArrayList<>();
		for (int[][] pair : corpus) {
			// The list holds one entry per sentence pair, in the order in which the corpus
			// iterates them.
			allPosteriors.add(linkPosteriors(pair[0], pair[1]));
		}
		return allPosteriors;
	}
	
	/**
	 * Computes alignment log-posteriors for every sentence pair in a dataset.
	 * 
	 * @param corpus corpus storing the source and the target sentences
	 * @return list of log-posteriors for each sentence pair
	 */
	public List<double[][]> allLinkLogPosteriors(ParallelCorpus corpus) {
		List<double[][]> allPosteriors = new ArrayList<>();
		for (int[][] pair : corpus) {
			allPosteriors.add(linkLogPosteriors(pair[0], pair[1]));
		}
		return allPosteriors;
	}
}
