package fendeZa;

import mibeMex.AbstractAligner;
import mibeMex.ParallelCorpus;

import collections.IntLogCounter;
import collections.machineTranslation.LogTranslationTable;

import io.BitextReader;
import io.ParallelReader;
import io.SNTReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

/**
 * A class to train parameters for IBM model 1 for a parallel corpus
 *
 */
public class IBM1 extends AbstractAligner{

	protected double translationPrior;
	
	/**
	 * Empty expected translation counts.
	 */
	protected LogTranslationTable<Integer> translationCountTable;

	/**
	 * Class constructor. 
	 * Reads parallel corpus in preparation to train the model.
	 * @param pathToSourceL				Path to source language file.
	 * @param pathToTargetL				Path to target language file.
	 */
	public IBM1(String pathToSourceL, String pathToTargetL) throws IOException, FileNotFoundException{
		this();
		
		// When both paths are the same the user is asked to confirm, and the question repeats
		// until the answer is y, yes, n or no in any case.
		if (pathToTargetL.equals(pathToSourceL)){
			Scanner userInput = new Scanner(System.in);
			String answer = null;
			while (!"y".equals(answer) && !"yes".equals(answer) &&
					!"n".equals(answer) && !"no".equals(answer)) {
				System.out.println("The files are identical. Do you want to proceed anyway? (y/n)");
				answer = userInput.next().toLowerCase();
			}
			// Closing this Scanner also closes System.in for the rest of the program.
			userInput.close();
			if (answer.startsWith("n")){
				System.exit(0);
			}
		}
		// Runs one training pass right away, also on identical paths once the user goes on.
		initializeParameters(pathToSourceL, pathToTargetL, false);
	}

	public IBM1() {
		this(LogTranslationTable.buildTable());
	}
	
	/**
	 * Factory method. To be invoked to not only get an aligner but a trained one.
	 * Will need to call alignCorpus or alignSNTCorpus on the result afterwards.
	 */
	public static IBM1 createModel(ParallelCorpus corpus, int iterations){
		IBM1 model = new IBM1();
		int i = 1;
		// Runs the body exactly iterations times, for example 3 passes for 3; zero or a negative
		// count returns an untrained model.
		while (i++ <= iterations){
			model.train(corpus);
		}
		return model;
	}
	
	private IBM1(LogTranslationTable<Integer> translationTable){
		this.translationTable = translationTable;
		translationCountTable = LogTranslationTable.buildTable();
		// While false, the first training pass gives every pair the same log score 0.
		initialized = false;
		logLikelihood = 0.0;
	}

	public static IBM1 initializeWith(LogTranslationTable<Integer> translationTable){
		return new IBM1(translationTable);
	}
	
	
	/**
	 * <p>See {@link #translationPrior}.</p>
	 */
	public void setTranslationPrior(double prior) throws IllegalArgumentException{
		// Zero and negative priors are rejected; a positive value is stored.
		if (prior <= 0) throw new IllegalArgumentException("Translation prior needs to be positive!");
		this.translationPrior = prior;
	}
	
	protected void initializeParameters(String pathToSourceL, String pathToTargetL, boolean track) throws IOException, FileNotFoundException{
		// Does nothing once the model has been initialized, so repeated calls do not retrain.
		if (!initialized){
			try(BitextReader reader = new BitextReader(pathToSourceL, pathToTargetL)){
				this.train(reader);
			}

			if(track) this.alignCorpus(pathToSourceL, pathToTargetL, "alignments-1", 0.0);
			
		}
	}
	
	protected void initializeParameters(String pathToSNTFile, boolean track, boolean computeLikelihood) throws FileNotFoundException, IOException{
		if (!initialized){
			try(SNTReader reader = new SNTReader(pathToSNTFile)){
				this.train(reader);
			}

			if(track) this.alignSNTCorpus(pathToSNTFile, "alignments-1", computeLikelihood, 0.0);
			
		}
	}
	
	/**
	 * For every pair of source and target words, add expected counts to the expected counts table
	 * by rating their relative translation scores. 
	 * For the current translation table the distribution {@link IBM1#translationTable} is used.
	 * @param source int representation of the source sentence
	 * @param target int representation of the target sentence
	 */
	protected void computeExpectedCounts(int[] source, int[] target){
		for (int t: source){
			IntLogCounter posteriorCounts = new IntLogCounter();
			for (int w: target){
				double score;
				// Uninitialized models give every target word log score 0, so each link is equally
				// likely. For 3 target words the total is log 3 and each count is log(1/3).
				if (!initialized) score = 0;
				else score = scoreTranslationPair(t, w);
				posteriorCounts.put(w, score);
			}
			// normalize posterior distribution and add to expected counts table
			double count = posteriorCounts.getTotal();
			// Adds the log of this source word's total score to the pass's log likelihood.
			logLikelihood += count;
			for (Map.Entry<Integer, Double> e: posteriorCounts.entrySet()){
				int w = e.getKey();
				// Subtracting the log total normalizes this source word's posterior so it sums to
				// 1 in probability space.
				translationCountTable.put(t, w, posteriorCounts.get(w) - count);
			}
		}
	}
	
	/**
	 * After each training iteration, the expected translation counts are normalized 
	 * to obtain the translation table for the next iteration.
	 * Changes the content of {@link #translationTable} and resets 
	 * {@link #translationCountTable} and {@link AbstractAligner#logLikelihood}.
	 */
	protected void updateParameters(){
		// update translation table
		// normalize
		translationCountTable.normalize();
		// The normalized count table becomes the translation table itself, so a fresh count table
		// is needed before the next pass.
		this.translationTable = translationCountTable;
		
		// reinitialize
		translationCountTable = LogTranslationTable.buildTable();
		// Resetting the likelihood lets each pass report only its own value.
		logLikelihood = 0;
		initialized = true;
	}
	
	@Override
	protected void train(ParallelReader reader) throws IOException{
		String[][] input_sentences;
		
		// while there are still sentences to be read
		while ((input_sentences = reader.getNextPair()) != null){
			String[] source_strings = input_sentences[0];
			String[] target_strings = input_sentences[1];
			
			int[] source = ParallelCorpus.stringToInt(source_strings, false);
			int[] target = ParallelCorpus.stringToInt(target_strings, true);
				
			computeExpectedCounts(source, target);
			
		}
		// The first, uniform pass is not printed, even though its likelihood was accumulated.
		if (initialized) System.out.println("Training LogLikelihood: " + logLikelihood);
		
		// normalize expected translation counts
		updateParameters();
	}
	
	@Override
	protected void train(ParallelCorpus corpus){
		// for every sentence pair in the corpus
		for (int[][] inputPair: corpus){
			int[] source = inputPair[0];
			int[] target = inputPair[1];
			
			computeExpectedCounts(source, target);
		}
		
		if(initialized) System.out.println("Training LogLikelihood: " + logLikelihood);

		updateParameters();
	}
	
	@Override
	public double scoreTranslationPair(int s, int w){
		return translationTable.scoreTranslationPair(s, w);
	}
	
	/**
	 * Initialise the translation table.
	 * @param uniform If true each candidate translation w gets initialised with the same log score (0)
	 * 				  else random values will be used instead.
	 */
	public void initialiseTranslationTable(String pathToSNTFile, boolean uniform) throws FileNotFoundException, IOException{
		try(ParallelReader reader = new SNTReader(pathToSNTFile)){
			initialiseTranslationTable(reader, uniform);
		}
	}
	
	/**
	 * For a given parallelReader (corpus) initialise the translation table.
	 * @param uniform If true each candidate translation w gets initialised with the same log score (0)
	 * 				  else random values will be used instead.
	 */
	public void initialiseTranslationTable(ParallelReader reader, boolean uniform) throws IOException{
		// Only an empty table is filled; otherwise the reader is not read at all.
		if (translationTable.isEmpty()){
			Random generator = new Random();
			String[][] strings;
			while ((strings = reader.getNextPair()) != null){
				String[] sstring = strings[0];
				String[] tstring = strings[1];
				
				int[] s = ParallelCorpus.stringToInt(sstring, false);
				int[] t = ParallelCorpus.stringToInt(tstring, true);
				initialiseTranslationTableHelper(s, t, generator, uniform);
			}
		}
	}
	
	/**
	 * For a given parallel corpus initialise the translation table.
	 * @param uniform If true each candidate translation w gets initialised with the same log score (0)
	 * 				  else random values will be used instead.
	 */
	public void initialiseTranslationTable(ParallelCorpus corpus, boolean uniform){
		if (translationTable.isEmpty()){
			Random generator = new Random();
			for (int[][] strings: corpus){
				int[] s = strings[0];
				int[] t = strings[1];
				initialiseTranslationTableHelper(s, t, generator, uniform);
			}
		}
	}
	
	private void initialiseTranslationTableHelper(int[] s, int[] t, Random generator, boolean uniform){
		for (int i: s){
			for (int j: t){
				// Pairs already present keep their first value, so repeated pairs in the corpus do
				// not overwrite it.
				if (!translationTable.containsPair(i, j)) {
					if (uniform){
						translationTable.put(i, j, 0);
					}
					else {
						// Random log scores lie in [0, 1).
						translationTable.put(i, j, generator.nextDouble());
					}
				}
			}
		}
		if(!(this instanceof IBM2 || this instanceof HMMAligner)){
			// Marks the model as initialized so the next pass scores pairs with these values
			// rather than uniform zeros. IBM2 and the HMM keep it unset, so that their first pass
			// starts from uniform distortions or transitions.
			initialized = true;
		}
	}

	@Override
	public double[][] linkLogPosteriors(int[] source, int[] target){
		double[][] posteriors = new double[source.length][];
		for(int s=0; s < source.length; s++){
			// Keys are target positions rather than word ids, so a word repeated in the target
			// gets one entry per position.
			IntLogCounter posteriorCounts = new IntLogCounter();
			int s_i = source[s];
			for(int t=0; t < target.length; t++){
				double score = scoreTranslationPair(s_i, target[t]);
				posteriorCounts.put(t, score);				
			}
			double total = posteriorCounts.getTotal();
			double[] posterior = new double[target.length];
			for(int t=0; t< target.length; t++){
				// Each row holds log posteriors over target positions for one source position.
				posterior[t] = posteriorCounts.get(t) - total;
			}
			posteriors[s] = posterior;
		}
		return posteriors;
	}
	
	@Override
	public double[][] linkPosteriors(int[] source, int[] target){
		double[][] posteriors = new double[source.length][];
		for(int s=0; s < source.length; s++){
			IntLogCounter posteriorCounts = new IntLogCounter();
			int s_i = source[s];
			for(int t=0; t < target.length; t++){
				double score = scoreTranslationPair(s_i, target[t]);
				posteriorCounts.put(t, score);				
			}
			double total = posteriorCounts.getTotal();
			double[] posterior = new double[target.length];
			for(int t=0; t< target.length; t++){
				// Each row sums to 1 after exponentiation.
				posterior[t] = Math.exp(posteriorCounts.get(t) - total);
			}
			posteriors[s] = posterior;
		}
		return posteriors;
	}

}
