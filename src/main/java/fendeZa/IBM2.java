/*
 * Trains and applies an alignment model that scores each link from a source position to a target
 * position as a log translation score plus a log distortion score. The distortion score is looked
 * up by (source length, target length without the empty token, source position). Training runs
 * either through the inherited EM hooks, where computeExpectedCounts fills distortionExpectations
 * and updateParameters normalizes them into distortionTable, or through the annealed loop, where
 * each cooling-schedule temperature scales the log scores before normalizing. The shared
 * initialized flag decides whether expected counts include distortion, so it must be set before
 * distortionTable is read there. Alignment methods score with the same two tables and write
 * Viterbi or thresholded posterior links, summing a log-likelihood that is printed and reset after
 * each run.
 */
package fendeZa;

import mibeMex.DistortionModel;
import mibeMex.ParallelCorpus;

import collections.IntLogCounter;
import collections.LogCounter;
import collections.Pair;
import collections.machineTranslation.LogTranslationTable;

import io.ParallelReader;
import io.SNTReader;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class IBM2 extends IBM1 {		
	/**
	 * Per E-step accumulator of log link posteriors, keyed like distortionTable; replaced by an
	 * empty map after each updateParameters.
	 */
	protected HashMap<List<Integer>,IntLogCounter> distortionExpectations;
	/**
	 * Log distortion scores: key (sourceLength, targetLength - 1, source position j), counter over
	 * target array positions i.
	 */
	protected HashMap<List<Integer>,IntLogCounter> distortionTable = new HashMap<List<Integer>,IntLogCounter>();
	/**
	 * Temperatures for annealed training, filled by setCoolingSchedule or
	 * setAdditiveCoolingSchedule; the annealing loops read it directly and stop at the first 0.0.
	 */
	protected double[] coolingSchedule = null;
	
	
	/**
	 * Both distortion maps start empty, so scoreDistortion falls back to a uniform score for every
	 * key until the table is filled.
	 */
	public IBM2() {
		super();
		distortionExpectations = new HashMap<List<Integer>,IntLogCounter>();
	}
	
	/**
	 * For each source position j, scores every target position i and turns the scores into log
	 * posteriors by subtracting their log total. It puts them into the translation counts, keyed
	 * by target word, and into distortionExpectations, keyed by target position.
	 */
	@Override
	protected void computeExpectedCounts(int[] sourceRepresentation, int[] targetRepresentation) {
		// find expected counts for each alignment
		// expected counts are logs				
		
		int sourceLength = sourceRepresentation.length;
		int targetLength = targetRepresentation.length;				
		int actualTargetLength = targetLength - 1; //the length without counting the empty token
		
		for (int j = 0; j < sourceLength; j++) {			
			int source = sourceRepresentation[j];
			
			LogCounter<Integer> targetTranslationCounts = new LogCounter<Integer>();
			LogCounter<Integer> targetPositionCounts = new LogCounter<Integer>();
			

			for (int i = 0; i < targetLength; i++) {
				int target = targetRepresentation[i];
				
				double score;
				
				// Until a distortion table has been seeded (initialized false), only translation
				// scores count.
				if(!initialized)
					score = scoreTranslationPair(source, target);
				else
					score = scoreTranslationPair(source,target) + scoreDistortion(j,i,sourceLength,targetLength);
					
				targetPositionCounts.put(i, score);
				targetTranslationCounts.put(target, score);
			}
			
			// total is the log of the summed link probabilities for source position j; it is both
			// this position's share of the log-likelihood and the normalizer of each translation
			// posterior.
			double total = targetTranslationCounts.getTotal();						
			logLikelihood += total;			
			
			for (Map.Entry<Integer, Double> entry : targetTranslationCounts.entrySet()) {								
				translationCountTable.put(source, entry.getKey(), (entry.getValue() - total));
			}									
			
			
			// The key uses the length without the empty token, matching scoreDistortion's
			// targetLength - 1. Example: source length 4, a target array of 6 and j = 2 give key
			// [4, 5, 2].
			List<Integer> posVector = Arrays.asList(sourceLength, actualTargetLength, j);
			
			// The position counter gets its own total, so each position posterior is normalized
			// over positions rather than over target words.
			double distortionTotal = targetPositionCounts.getTotal();
			for (Map.Entry<Integer, Double> entry : targetPositionCounts.entrySet()) {
				double score = entry.getValue() - distortionTotal;
				

				// The first sentence with this key creates the counter; later sentences put their
				// posteriors into the existing one.
				if(distortionExpectations.containsKey(posVector))
					distortionExpectations.get(posVector).put(entry.getKey(), score);
				else {
					IntLogCounter counter = new IntLogCounter();
					counter.put(entry.getKey(), score);
					distortionExpectations.put(posVector, counter);
				}
				
			}
		}
	}
	
	
	/**
	 * M-step: the base class updates translation parameters, then each distortion counter is
	 * normalized over target positions and the whole map becomes the live table.
	 */
	@Override
	protected void updateParameters() {
		super.updateParameters();
		
		distortionExpectations.forEach((k,v) -> v.normalize());				
		distortionTable = distortionExpectations;
		// A fresh accumulator is needed because the old map object is now distortionTable; writing
		// into it in the next E-step would change scores that are still being read.
		distortionExpectations = new HashMap<List<Integer>,IntLogCounter>();
	}	
	
	/**
	 * Returns, per source position, the log posterior of linking to each target position, and it
	 * always includes distortion, whatever initialized holds.
	 */
	@Override
	public double[][] linkPosteriors(int[] sourceRepresentation, int[] targetRepresentation) {
		int targetLength = targetRepresentation.length;
		int sourceLength = sourceRepresentation.length;
		
		// Rows are source positions and each row has targetLength entries, so posteriors[j][i] is
		// the log probability of linking j to target index i.
		double[][] posteriors = new double[sourceLength][];

		for (int sourcePos = 0; sourcePos < sourceLength; sourcePos++) {
			int source = sourceRepresentation[sourcePos];
			
			double[] posterior = new double[targetLength];
			
			LogCounter<Integer> links = new LogCounter<Integer>();

			for(int targetPos = 0; targetPos < targetLength; targetPos++) {
				int target = targetRepresentation[targetPos];
				
				
				double score = scoreTranslationPair(source, target) 
						+ scoreDistortion(sourcePos,targetPos,sourceLength,targetLength);
				
				links.put(targetPos, score);
			}
			
			double total = links.getTotal();
			
			// Subtracting the log total normalizes in log space: scores log 0.2 and log 0.6 with
			// total log 0.8 give log 0.25 and log 0.75.
			for(int pos = 0; pos < targetLength; pos++) posterior[pos] = links.get(pos) - total;
			
			posteriors[sourcePos] = posterior;
		}
		
		return posteriors;
	}
	
	
	/**
	 * Trains a plain IBM1 model on the file and takes over its log translation table, leaving the
	 * distortion tables as they are.
	 */
	public void initializeTranslationTableWithIBM1(String pathToSNTFile, int ibm1Iterations) throws FileNotFoundException, IOException {
		IBM1 baseModel = new IBM1();
		
		baseModel.trainModel(pathToSNTFile, ibm1Iterations, true);
		translationTable = baseModel.getLogTranslationTable();
		// Cleared so the next E-step uses translation scores alone until a distortion table is
		// seeded; the log-likelihood from the IBM1 run is dropped as well.
		initialized = false;
		logLikelihood = 0.0;
	}
	
	/**
	 * Same as the single-file overload but reads the source and target sides from two files.
	 */
	public void initializeTranslationTableWithIBM1(String pathToSourceL, String pathToTargetL, int ibm1Iterations) throws FileNotFoundException, IOException {
		IBM1 baseModel = new IBM1();
		
		baseModel.trainModel(pathToSourceL, pathToTargetL, ibm1Iterations, true);
		translationTable = baseModel.getLogTranslationTable();
		initialized = false;
		logLikelihood = 0.0;
	}
	
	/**
	 * Opens the file with an SNTReader and closes it once distortion entries are seeded for every
	 * length pair it contains.
	 */
	public void randomlyInitialiseDistortionTable(String pathToSNTFile) throws FileNotFoundException, IOException 				
	{
		try(ParallelReader reader = new SNTReader(pathToSNTFile))			
		{
			randomlyInitialiseDistortionTable(reader);
		}
	}
	
	/**
	 * Consumes the reader to its end, seeding distortion entries for each length pair it yields.
	 */
	public void randomlyInitialiseDistortionTable(ParallelReader reader) throws IOException
	{
		Random randomGenerator = new Random();
		String[][] nextPair;

		while ((nextPair = reader.getNextPair()) != null) {
			int sourceLength = nextPair[0].length;
			// The length with the NULL word, as the in-memory corpus and the E-step have it.
			int targetLength = nextPair[1].length + 1;
			
			initialiseDistortionTableHelper(sourceLength, targetLength, randomGenerator);	
		}
		
		// From now on expected counts add the distortion score, so every length pair in the data
		// must have entries. Models with a distortion model of their own never read this table
		// and keep their own start.
		if(!(this instanceof DistortionModel)) initialized = true;
	}
	
	

	
	/**
	 * In-memory target arrays already include the NULL word, so unlike the reader overload nothing
	 * is added to the length.
	 */
	public void randomlyInitialiseDistortionTable(ParallelCorpus corpus) {
		Random randomGenerator = new Random();

		for(int[][] sentencePair : corpus) {
			int sourceLength = sentencePair[0].length;
			int targetLength = sentencePair[1].length;
			
			initialiseDistortionTableHelper(sourceLength, targetLength, randomGenerator);	 
		}
		
		if(!(this instanceof DistortionModel)) initialized = true;
	}
	
	
	/**
	 * Keys here end with the source position j and are filled over target positions i, as
	 * scoreDistortion reads them.
	 */
	private void initialiseDistortionTableHelper(int sourceLength, int targetLength, Random randomGenerator) {
		for (int j = 0; j < sourceLength; j++) {

			List<Integer> posVector = Arrays.asList(sourceLength, targetLength-1, j);
			
			// Target positions run over the full array including the empty token, so each key gets
			// targetLength entries.
			for(int i = 0; i < targetLength; i++) {
				IntLogCounter distortion;

				// Only missing entries get a random value in [0, 1); a length pair met again keeps
				// the values from its first sentence, and the E-step's normalization turns these
				// raw values into posteriors.
				if((distortion = distortionTable.get(posVector)) == null) {
					IntLogCounter newDistortionEntry = new IntLogCounter();

					newDistortionEntry.put(i, randomGenerator.nextDouble());											
					distortionTable.put(posVector, newDistortionEntry);	
				}
				else if(!distortion.containsKey(i)) 
					distortion.put(i, randomGenerator.nextDouble());
			}						
		}
	}
	

	
	/**
	 * Picks for each source position the target position with the highest translation plus
	 * distortion log score and writes that single link.
	 */
	@Override
	protected void viterbiAlignSentencePair(int[] sourceRepresentation, int[] targetRepresentation, String format, BufferedWriter writer, int lineNum, HashMap<Pair<Integer,Integer>,Double> cache) throws IOException {
		int sourceLength = sourceRepresentation.length;
		int targetLength = targetRepresentation.length;	

		for (int j = 0; j < sourceLength; j++) {
			int source = sourceRepresentation[j];
			
			double highestScore = Double.NEGATIVE_INFINITY;
			int bestCandidate = 0;
			
			for (int i = 0; i < targetLength; i++) {
				int target = targetRepresentation[i];
				
				double score = scoreTranslationPair(source, target) + 
						scoreDistortion(j, i, sourceLength, targetLength);
				
				// The strict comparison keeps the earliest position on ties; if every score is
				// negative infinity, position 0 stays chosen.
				if(score > highestScore) {					
					highestScore = score;
					bestCandidate = i;
				}						
			}
			
			// A link with no finite score is still written but adds nothing, which keeps the sum
			// finite.
			if(highestScore > Double.NEGATIVE_INFINITY) logLikelihood += highestScore;
			writeLink(j, bestCandidate, format, writer, lineNum);
		}		
		if(!format.equals("naacl")) writer.newLine();
	}
	
	
	/**
	 * A (sourceLength, targetLength - 1, sourcePos) key that training never saw, as in a test file
	 * with other sentence lengths, gets a uniform distribution over the target positions.
	 */
	public double scoreDistortion(int sourcePos, int targetPos, int sourceLength, int targetLength) {
		List<Integer> posVector = Arrays.asList(sourceLength, targetLength-1, sourcePos); 
		IntLogCounter distortion = distortionTable.get(posVector);
		// Example: an unseen key with a target array of 5 gives -ln 5 ≈ -1.609, probability 1/5,
		// for every position.
		return distortion == null ? -Math.log(targetLength) : distortion.get(targetPos);
	}
	
	
	/**
	 * Reads pairs until the reader returns null, numbering lines from 1, and aligns each pair
	 * without a cache.
	 */
	@Override 
	protected void viterbiAlign(ParallelReader reader, BufferedWriter writer, String format) throws IOException {
			
		int lineNum = 0;
		String[][] nextPair;

		while ((nextPair = reader.getNextPair()) != null) {
			lineNum++;

			int[] sourceRepresentation = ParallelCorpus.stringToInt(nextPair[0], false);			
			int[] targetRepresentation = ParallelCorpus.stringToInt(nextPair[1], true);
			
			viterbiAlignSentencePair(sourceRepresentation, targetRepresentation, format, writer, lineNum, null);
		}
		writer.flush();
		
		// The sum over the whole input is reported on standard error and reset so a later run
		// starts from zero.
		System.err.println("Log-likelihood of Viterbi aligned corpus: " + logLikelihood);
		logLikelihood = 0.0;
	}
	
	
	/**
	 * Same as the reader overload, but the sentences are already in id form.
	 */
	@Override
	protected void viterbiAlign(ParallelCorpus corpus, BufferedWriter writer, String format) throws IOException {
		int lineNum = 0;	

		for(int[][] sentencePair : corpus) {
			lineNum++;

			int[] sourceRepresentation = sentencePair[0];			
			int[] targetRepresentation = sentencePair[1];
			
			viterbiAlignSentencePair(sourceRepresentation, targetRepresentation, format, writer, lineNum, null);
		}
		writer.flush();
		
		System.err.println("Log-likelihood of Viterbi aligned corpus: " + logLikelihood);
		logLikelihood = 0.0;
	}
	
	
	/**
	 * Writes each link whose normalized log posterior exceeds the threshold, which must already be
	 * a log value, as the posteriorAlign callers pass it.
	 */
	@Override
	protected void posteriorAlignSentencepair(int[] sourceRepresentation, int[] targetRepresentation, 
			double threshold, BufferedWriter writer, String format, int lineNum,
			HashMap<Pair<Integer, Integer>, Double> cache) throws IOException {
			
		for(int j = 0; j < sourceRepresentation.length; j++) {
			int source = sourceRepresentation[j];
			
			LogCounter<Integer> linkProbs = new LogCounter<Integer>();
			
			for(int i = 0; i < targetRepresentation.length; i++) {
				int target = targetRepresentation[i];
				
				Pair<Integer, Integer> translationPair = Pair.buildPairFrom(source, target); 
				
				double alignmentScore;
								
				// With a cache, a score stored for the same (source word, target word) pair is
				// reused instead of recomputed.
				if(cache != null && cache.containsKey(translationPair)) {
					alignmentScore = cache.get(translationPair);
				} else {
					alignmentScore = scoreTranslationPair(source, target) + 
							scoreDistortion(j, i, sourceRepresentation.length, targetRepresentation.length);
					
					if(cache != null) cache.put(translationPair, alignmentScore);
				}
				
				linkProbs.put(i, alignmentScore);					
			}
			
			// After normalizing, each entry is the log posterior of position i among all target
			// positions for this j.
			linkProbs.normalize();							
			
			// Starts at 1, so position 0 of the target array takes part in normalizing but is
			// never written as a link.
			for(int i = 1; i < targetRepresentation.length; i++) {
				
				double posteriorScore = linkProbs.get(i);					
				
				// Example: threshold 0.5 becomes log 0.5 ≈ -0.693, so a posterior of 0.6 (log ≈
				// -0.511) is written and 0.4 (≈ -0.916) is not. A threshold of 0 becomes negative
				// infinity, so every finite posterior passes.
				if(posteriorScore > threshold) {						
					logLikelihood += posteriorScore;					
					writeLink(j, i, format, writer, lineNum);
				}					
			}			
		}
		
		if(!format.equals("naacl")) writer.newLine();
	}
	
	@Override
	protected void posteriorAlign(ParallelReader reader, BufferedWriter writer, String format, double threshold) throws IOException {
		// Converting once here lets the per-link test compare log posteriors directly.
		threshold = Math.log(threshold);
		int lineNum = 0;
		String[][] nextPair;

		while ((nextPair = reader.getNextPair()) != null) {
			lineNum++;
			
			String[] sourceWords = nextPair[0];
			String[] targetWords = nextPair[1];

			int[] sourceRepresentation = ParallelCorpus.stringToInt(sourceWords, false);			
			int[] targetRepresentation = ParallelCorpus.stringToInt(targetWords, true);
			
			posteriorAlignSentencepair(sourceRepresentation, targetRepresentation, threshold, writer, format, lineNum, null);
		}

		writer.flush();
		
		System.err.println("log-likelihood: " + logLikelihood);
		logLikelihood = 0.0;
	}
	
	@Override
	protected void posteriorAlign(ParallelCorpus corpus, BufferedWriter writer, String format, double threshold) throws IOException {
		threshold = Math.log(threshold);
		int lineNum = 0;

		for(int[][] sentencePair : corpus) {
			lineNum++;
			
			int[] sourceRepresentation = sentencePair[0];			
			int[] targetRepresentation = sentencePair[1];
			
			posteriorAlignSentencepair(sourceRepresentation, targetRepresentation, threshold, writer, format, lineNum, null);
		}
		writer.flush();
		
		System.err.println("log-likelihood: " + logLikelihood);
		logLikelihood = 0.0;
	}
	
	
	
	/**
	 * Trains with annealing over coolingSchedule and, after every iteration, aligns the test
	 * corpus into a file of its own.
	 */
	public void runSNTExperimentWithAnnealing(String pathToTrainingSNTFile, String pathToTestSNTFile, int iterations, int finalIterations, String format, double posteriorThreshold)
					throws FileNotFoundException, IOException {		
		
		ParallelCorpus trainingCorpus = ParallelCorpus.readCorpus(pathToTrainingSNTFile);
		ParallelCorpus testCorpus;
		
		// The same path reuses the loaded training corpus instead of reading the file again.
		if(pathToTrainingSNTFile.equals(pathToTestSNTFile))
			testCorpus = trainingCorpus;
		else
			testCorpus = ParallelCorpus.readCorpus(pathToTestSNTFile);
		
		// Counts iterations across all temperatures and numbers the output files from 1. Example:
		// schedule 0.25, 0.5, 1.0 with iterations 2 and finalIterations 3 writes
		// alignments-round.1 through alignments-round.7.
		int totalIterations = 1;
		
		// coolingSchedule must be set first; the unfilled slots of its 100-slot array are 0.0,
		// which ends the loop.
		for(double temperature : coolingSchedule) {
			if(temperature == 0.0) break; //we terminate prematurely if a wrong cooling schedule was set
			
			if(temperature == 1.0) iterations = finalIterations; //if temperature is 1.0, we should not continue training with as many iterations as for the other temperatures

			System.out.println("Training at temperature " + temperature);

			for(int iteration = 0; iteration < iterations; iteration++) {
				trainWithAnnealing(trainingCorpus, temperature);
				
				try(BufferedWriter writer = new BufferedWriter(new FileWriter("alignments-round." + totalIterations)))				
				{
					align(testCorpus, writer, format, posteriorThreshold);
				}

				totalIterations++;
			}			
		}
	}
	
	
	/**
	 * Uses the same iteration count for every temperature, 1.0 included.
	 */
	public void runSNTExperimentWithAnnealing(String pathToTrainingSntFile, String pathToTestSNTFile,
			int iterations, String format, double posteriorThreshold)
					throws FileNotFoundException, IOException {		
		
		runSNTExperimentWithAnnealing(pathToTrainingSntFile, pathToTestSNTFile, iterations, iterations, format, posteriorThreshold);
	}	
	
	/**
	 * Also uses the same iteration count for every temperature and passes a posterior threshold of
	 * 0.0.
	 */
	public void runSNTExperimentWithAnnealing(String pathToTrainingSNTFile, String pathToTestSNTFile,
			int iterations, String format)
					throws FileNotFoundException, IOException {		
		
		runSNTExperimentWithAnnealing(pathToTrainingSNTFile, pathToTestSNTFile, iterations, iterations, format, 0.0);
	}
	

	
	/**
	 * Builds a geometric schedule of start, start * factor and so on while below 1.0, then a final
	 * 1.0. Example: start 0.1 and factor 2 give 0.1, 0.2, 0.4, 0.8, 1.0, followed by zeros that
	 * end the training loops.
	 */
	public void setCoolingSchedule(double start, double increaseFactor) {
		double temperature = start;
		
		double[] schedule = new double[100];
		
		int i = 0;
		try {
			while(temperature < 1.0) {
				schedule[i] = temperature;
				temperature *= increaseFactor;
				i++;
			}
			
			schedule[i] = 1.0;			
		} catch(IndexOutOfBoundsException e) {
			System.err.print("For practical reasons, the cooling schedule should not have more than 100 values. Training now proceeds with the first 100 values in the schedule.");
		}
		
		coolingSchedule = schedule;
	}
	
	
	/**
	 * Builds an arithmetic schedule with the same 100-slot limit. Example: start 0.2 and step 0.3
	 * give 0.2, 0.5, 0.8, 1.0, since the next value 1.1 is not below 1.0.
	 */
	public void setAdditiveCoolingSchedule(double start, double additiveConstant) {
		double temperature = start;
		double[] schedule = new double[100];
		
		int i = 0;
		try {
			while(temperature < 1.0) {
				schedule[i] = temperature;
				temperature += additiveConstant;
				i++;
			}
			
			schedule[i] = 1.0;			
		} catch(IndexOutOfBoundsException e) {
			System.err.print("For practical reasons, the cooling schedule should not have more than 100 values. Training now proceeds with the first 100 values in the schedule.");
		}
		
		coolingSchedule = schedule;
	}
	
	
	
	
	// EM algorithm with annealing
	// ----------------

	private Pair<LogTranslationTable<Integer>,HashMap<List<Integer>,IntLogCounter>> computeExpectedCountsWithAnnealing(int[] sourceRepresentation, int[] targetRepresentation, double temperature, boolean uniform) {
		// Builds fresh per-sentence expectation tables for trainWithAnnealing to merge; of the
		// instance fields only logLikelihood is changed.
		LogTranslationTable<Integer> translationExpectations = LogTranslationTable.buildTable();
		HashMap<List<Integer>,IntLogCounter> distortionExpectations = new HashMap<List<Integer>,IntLogCounter>();
		
		int sourceLength = sourceRepresentation.length;
		int targetLength = targetRepresentation.length;
		
		int actualTargetLength = targetLength - 1;

		for (int j = 0; j < sourceLength; j++) {
			int source = sourceRepresentation[j];
			
			LogCounter<Integer> targetTranslationCounts = new LogCounter<Integer>();
			LogCounter<Integer> targetPositionCounts = new LogCounter<Integer>();

			for (int i = 0; i < targetLength; i++) {
				int target = targetRepresentation[i];
				
				// Keyed by the source position with the target position looked up inside, as in
				// computeExpectedCounts and scoreDistortion.
				List<Integer> posVector = Arrays.asList(sourceLength, actualTargetLength, j);
				
				double score;
				
				// When not uniform, distortionTable must hold this key, or get returns null and
				// the call throws.
				if(uniform) score = translationTable.scoreTranslationPair(source, target);
				else score = translationTable.scoreTranslationPair(source, target) + distortionTable.get(posVector).get(i);
				
				// Multiplying a log score by the temperature raises the probability to that power:
				// at 0.5, a probability of 0.04 (log ≈ -3.22) becomes 0.2 (log ≈ -1.61), which
				// flattens the posteriors; at 1.0 scores are unchanged.
				score *= temperature;
				targetTranslationCounts.put(target, score);		
				
				targetPositionCounts.put(i, score);
			}
			
			double total = targetTranslationCounts.getTotal();
			
			// This adds the tempered log total, so below temperature 1.0 the printed sum is not
			// the untempered log-likelihood.
			logLikelihood += total;				
								
			for (Map.Entry<Integer, Double> entry : targetTranslationCounts.entrySet()) {			
				translationExpectations.put(source,entry.getKey(), entry.getValue() - total);
			}
			
			for(Map.Entry<Integer, Double> entry : targetPositionCounts.entrySet()) {
				// Position posteriors share the translation total, since both counters received
				// the same tempered scores.
				double score = entry.getValue() - total;
				List<Integer> posVector = Arrays.asList(sourceLength, actualTargetLength, j);
				
				
				if(distortionExpectations.containsKey(posVector))
					distortionExpectations.get(posVector).put(entry.getKey(), score);
				else {
					IntLogCounter newCounter = new IntLogCounter();
					newCounter.put(entry.getKey(), score);
					distortionExpectations.put(posVector, newCounter);
				}
			}
		}
		
		return Pair.buildPairFrom(translationExpectations, distortionExpectations);
	}
	
	
	/**
	 * One annealed EM pass over the corpus: it gathers each sentence's expectations, normalizes
	 * them and replaces both the translation and distortion tables.
	 */
	private void trainWithAnnealing(ParallelCorpus corpus, double temperature) {		
		LogTranslationTable<Integer> translationExpectations = LogTranslationTable.buildTable();
		HashMap<List<Integer>,IntLogCounter> distortionExpectations = new HashMap<List<Integer>,IntLogCounter>();
		
		for(int[][] sentencePair : corpus) {
			int[] sourceRepresentation = sentencePair[0];
			int[] targetRepresentation = sentencePair[1];
			
			// A pass before initialized is set scores with translation alone, so no distortion
			// table is needed yet.
			Pair<LogTranslationTable<Integer>, HashMap<List<Integer>, IntLogCounter>> expectations =
					computeExpectedCountsWithAnnealing(sourceRepresentation, targetRepresentation, temperature, !initialized);
			
			translationExpectations.addTable(expectations._0);			
			
			for(Map.Entry<List<Integer>, IntLogCounter> entry : expectations._1.entrySet()) {
				List<Integer> conditioningEvent = entry.getKey();
				IntLogCounter alignments = entry.getValue();
				
				// A new key stores the sentence's own counter; an existing key takes that
				// counter's entries through putAll.
				if(distortionExpectations.containsKey(conditioningEvent))
					distortionExpectations.get(conditioningEvent).putAll(alignments.toMap());
				else
					distortionExpectations.put(conditioningEvent, alignments);
			}
		}
		
		
		translationExpectations.normalize();		
		translationTable = translationExpectations;
		
		distortionExpectations.forEach((k,v) -> v.normalize());				
		distortionTable = distortionExpectations;
				
		// The first pass prints nothing; every pass resets the sum and sets initialized, so later
		// passes include distortion.
		if(initialized) System.out.println("Training LogLikelihood: " + logLikelihood);
		logLikelihood = 0.0;		
		initialized = true;
	}
	
	
	/**
	 * Loads an SNT corpus and runs annealed passes at each temperature without writing alignments.
	 */
	public void trainAnnealedModel(String pathToSNTFile, int iterationsPerTemperature, int finalIterations) throws FileNotFoundException, IOException {
		ParallelCorpus corpus = ParallelCorpus.readCorpus(pathToSNTFile);
		
		for(double temperature : coolingSchedule) {
			if(temperature == 0.0) break;
			// From temperature 1.0 on, finalIterations replaces the per-temperature count.
			if(temperature == 1.0) iterationsPerTemperature = finalIterations;
			
			System.out.println("Training at temperature " + temperature);
			
			for(int iteration = 0; iteration < iterationsPerTemperature; iteration++) {
				trainWithAnnealing(corpus, temperature);
			}
		}		
	}
	
	
	/**
	 * Same as the SNT overload but reads the source and target sides from two files.
	 */
	public void trainAnnealedModel(String pathToSourceL, String pathToTargetL, int iterationsPerTemperature, int finalIterations) throws FileNotFoundException, IOException {
		ParallelCorpus corpus = ParallelCorpus.readCorpus(pathToSourceL, pathToTargetL);
		
		for(double temperature : coolingSchedule) {		
			if(temperature == 0.0) break;
			if(temperature == 1.0) iterationsPerTemperature = finalIterations;

			System.out.println("Training at temperature " + temperature);

			for(int iteration = 0; iteration < iterationsPerTemperature; iteration++) {
				trainWithAnnealing(corpus, temperature);
			}
		}		
	}
}
