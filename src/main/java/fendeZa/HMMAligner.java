/*
 * Trains and applies an HMM word-alignment model on top of IBM1's translation table. Each source
 * word's hidden state is a target position, with position 0 as the null word. Each train pass runs
 * forward-backward over every sentence pair in computeExpectedCounts, collecting posterior
 * translation, jump and first-position expectations. performUpdates then normalizes these into
 * translationTable, transitionProbs and initialProbs and rebuilds the running-sum tables. The
 * shared initialized flag makes transition and initial scores log 1 until the first update, and
 * viterbiAlignSentencePair decodes one best alignment per pair with the current parameters.
 */
package fendeZa;

import mibeMex.ParallelCorpus;

import collections.LogCounter;
import collections.Pair;
import collections.machineTranslation.LogTranslationTable;

import io.ParallelReader;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import math.Arithmetic;

public class HMMAligner extends IBM1 {

	/**
	 * Key in transitionProbs and jumpCDF for any move into target position 0, whatever the
	 * previous position; computeDistortion returns it before measuring any width.
	 */
	private final int NULL_JUMP = Integer.MIN_VALUE;
	
	/**
	 * Sentinel previous position under which computeDistortion takes the jump width to be the
	 * position itself, as if measured from position 0.
	 */
	private final int START_SYMBOL = Integer.MAX_VALUE;
			
	/**
	 * Jump widths beyond this magnitude share the bucket of plus or minus maxDistortion, so jump
	 * keys are NULL_JUMP or widths from -maxDistortion to maxDistortion.
	 */
	private int maxDistortion = 5;
		
	/**
	 * Running log sums of initialProbs by position, where entry k is the log mass of positions 0
	 * to k; it stays null until performUpdates builds it, and getInitialProbs reads it only once
	 * initialized is set.
	 */
	private double[] initialCDF;
	/**
	 * Running log sums of transitionProbs, starting with NULL_JUMP and then widths ascending.
	 */
	private LogCounter<Integer> jumpCDF;
	
	/**
	 * Log probabilities of each clamped jump width and of NULL_JUMP, replaced as a whole by
	 * performUpdates.
	 */
	private LogCounter<Integer> transitionProbs = new LogCounter<Integer>();
	/**
	 * Log probability that the first source word takes each target position.
	 */
	private LogCounter<Integer> initialProbs = new LogCounter<Integer>();
	
	/**
	 * The expectations of the current pass, which train hands on to performUpdates.
	 */
	private LogCounter<Integer> distortionExpectations = new LogCounter<Integer>();
	/**
	 * Posterior log mass of each target position for first source words, keyed by position.
	 */
	private LogCounter<Integer> initialExpectations = new LogCounter<Integer>();
	
	public HMMAligner(){
		jumpCDF = new LogCounter<Integer>();
	}
	
	/**
	 * Set this before training: stored jump keys were clamped with the value in force when they
	 * were counted, so changing it later makes scoreTransition read a different set of keys.
	 */
	public void setMaxDistortion(int maxDistortion) {
		this.maxDistortion = maxDistortion;
	}
		
	/**
	 * Example with maxDistortion 5: prevPos 2 and pos 9 give width 7, clamped to signum(7)*5 = 5;
	 * prevPos 6 and pos 4 give -2 unchanged; pos 0 yields NULL_JUMP whatever prevPos is.
	 */
	protected int computeDistortion(int prevPos, int pos) {
		if (pos == 0)
			return NULL_JUMP;
		
		int value;
		if (prevPos == START_SYMBOL)
			value = pos;
		else
			value = pos - prevPos;

		return (int) (Math.abs(value) <= maxDistortion ? 
				value : 
					Math.signum(value) * maxDistortion);
					
	}
	
	protected void updateInitialCDF(){
		// Needs initialProbs keyed from 0 to size-1 with at least one entry, as first-position
		// expectations are put at positions 0 to length-1 of each sentence.
		double[] cdf = new double[initialProbs.size()];
		
		cdf[0] = initialProbs.get(0);
		
		for (int i = 1; i < initialProbs.size(); i++){
			cdf[i] = Arithmetic.logAdd(
					cdf[i-1], initialProbs.get(i));
		}
		initialCDF = cdf;
	}
	
	protected void updateJumpCDF(){
		// update null transitions
		double prevProb = transitionProbs.get(NULL_JUMP);
		jumpCDF.put(NULL_JUMP, prevProb);
		
		// The null jump comes first and widths follow in ascending order, so the entry for width i
		// is the log mass of the null jump plus all widths up to i.
		for (int i = -maxDistortion; i <= maxDistortion; i++){
			prevProb = Arithmetic.logAdd(
					prevProb, transitionProbs.get(i));
			jumpCDF.put(i, prevProb);
		}
	}
	
	@Override
	protected void computeExpectedCounts(int[] sourceRepresentation,
			int[] targetRepresentation) {
		int targetLength = targetRepresentation.length;
		
		// Both lists are indexed by source position and hold one log value per target position;
		// forward values include the word's own translation, backward values only the words after
		// it.
		List<double[]> forwardProbs = forward(sourceRepresentation, targetRepresentation);
		List<double[]> backwardProbs = backward(sourceRepresentation, targetRepresentation);
		
		// The sentence log likelihood is the log sum of the last forward column; for example,
		// entries of log 0.02 and log 0.03 give log 0.05.
		double marginalLikelihood = Double.NEGATIVE_INFINITY;
		for (double prob : forwardProbs.get(sourceRepresentation.length-1)){
			marginalLikelihood = Arithmetic.logAdd(marginalLikelihood, prob);
		}
		
		logLikelihood += marginalLikelihood;
		
		// The first source word has no predecessor, so its posteriors feed initialExpectations
		// instead of jump counts.
		int source = sourceRepresentation[0];
		double[] prevForward = forwardProbs.get(0);
		double[] backward = backwardProbs.get(0);
		
		// initial probabilities
		double[] prevExpectations = computeHiddenMarginals(prevForward, backward);
		
		// Each position's posterior at the first source word also counts toward that word's
		// translation pair.
		for (int i = 0; i < targetLength; i++){
			double expectedValue = prevExpectations[i];
			
			initialExpectations.put(i, expectedValue);
			translationCountTable.put(source, targetRepresentation[i], expectedValue);
		}
		
		// compute values for subsequent jumps
		for (int sourcePos = 1; sourcePos < sourceRepresentation.length; sourcePos++){
			source = sourceRepresentation[sourcePos];
			
			double[] forward = forwardProbs.get(sourcePos);
			backward = backwardProbs.get(sourcePos);
		
			double[] expectations = computeHiddenMarginals(forward, backward);
			LogCounter<Pair<Integer, Integer>> bigramExpectations = computeHiddenBigramMarginals(
					prevForward, backward, targetRepresentation, source);
			
			for (int pos = 0; pos < targetLength; pos++){
				translationCountTable.put(source, targetRepresentation[pos], expectations[pos]);
				
				for (int prevPos = 0; prevPos < targetLength; prevPos++){
					int distortion = computeDistortion(prevPos, pos);
					
					// Subtracting the predecessor's marginal turns the joint pair posterior into
					// the conditional chance of this jump given prevPos; for example, a pair at
					// log 0.1 over a marginal of log 0.4 gives log 0.25.
					double score = bigramExpectations.get(Pair.buildPairFrom(prevPos, pos))
							- prevExpectations[prevPos];
					
					distortionExpectations.put(distortion, score);
				}
			}
			
			// The next word's pair posteriors need this word's forward column and marginals, so
			// both carry over.
			prevForward = forward;
			prevExpectations = expectations;
		}
	}
	
	private double[] computeHiddenMarginals(double[] forwardProbs,
			double[] backwardProbs) {
		
		int targetLength = forwardProbs.length;

		double[] expectations = new double[targetLength];
		
		double total = forwardProbs[0] + backwardProbs[0];
		expectations[0] = total;
		
		for (int pos = 1; pos < targetLength; pos++){
			double score = forwardProbs[pos] + backwardProbs[pos];

			expectations[pos] = score;
			
			total = Arithmetic.logAdd(total, score);
		}
		
		// Example: forward plus backward of log 0.2 and log 0.6 sum to log 0.8, so the posteriors
		// become log 0.25 and log 0.75.
		for (int pos = 0; pos < targetLength; pos++)
			expectations[pos] -= total;

		return expectations;
	}
	
	private LogCounter<Pair<Integer, Integer>> computeHiddenBigramMarginals(
			double[] previousForwardProbs, double[] backwardProbs,
			int[] targetSide, int sourceWord) {

		LogCounter<Pair<Integer, Integer>> bigramCounts = new LogCounter<Pair<Integer, Integer>>();
		int targetLength = targetSide.length;
		
		for (int pos = 0; pos < targetLength; pos++){
			for (int prevPos = 0; prevPos < targetLength; prevPos++){
				double forward = previousForwardProbs[prevPos];
				double backward = backwardProbs[pos];
				
				double transitionScore = scoreTransition(prevPos, pos, targetLength);
				double translationScore = scoreTranslationPair(
						sourceWord, targetSide[pos]);
				
				// Joint score of the previous word at prevPos and this word at pos: the earlier
				// forward value, the jump, this word's translation at pos and the backward value
				// of the words after.
				double score = forward + backward + transitionScore +
						translationScore;

				bigramCounts.put(Pair.buildPairFrom(prevPos, pos), score);
			}
		}
		
		// Normalizing over all targetLength squared pairs divides out the sentence likelihood,
		// leaving pair posteriors.
		bigramCounts.normalize();
		return bigramCounts;
	}

	private List<double[]> forward(int[] sourceRepresentation,
			int[] targetRepresentation) {
		List<double[]> forwardProbs = new ArrayList<double[]>();
		
		int targetLength = targetRepresentation.length;
		
		double[] prevProbs = getInitialProbs(
				sourceRepresentation[0], targetRepresentation);
		
		forwardProbs.add(prevProbs);
		
		for (int link = 1; link < sourceRepresentation.length; link++){
			int source = sourceRepresentation[link];
			double[] probs = new double[targetLength];
			
			for (int pos = 0; pos < targetLength; pos++){
				double translationProb = scoreTranslationPair(source,
						targetRepresentation[pos]);
				
				double forward = computeForwardProb(pos, prevProbs, targetLength);
				probs[pos] = translationProb + forward;
			}
			
			forwardProbs.add(probs);
			prevProbs = probs;
		}
		
		return forwardProbs;
	}
	
	/**
	 * Log sum over every predecessor of its forward value plus the jump score; before the first
	 * update jumps add 0, so each position gets the log sum of the whole previous column.
	 */
	private double computeForwardProb(int currentPos, double[] prevProbs, int targetLength) {
		double prob = Double.NEGATIVE_INFINITY;
		
		// The null position is reached from every predecessor with the null-jump score, as
		// backward and the bigram marginals have it.
		for (int i = 0; i < targetLength; i++){
			double score = initialized ?
						scoreTransition(i, currentPos, targetLength) : 0;
			
			score += prevProbs[i];
			prob = Arithmetic.logAdd(prob, score);
		}
		
		return prob;
	}

	private List<double[]> backward(int[] sourceRepresentation, int[] targetRepresentation) {
		List<double[]> backwardProbs = new ArrayList<double[]>();

		int targetLength = targetRepresentation.length;

		// The backward value of a position is the probability of the words after it, so the last
		// source word's are zeros, log 1. nextProbs adds the next word's translation to it.
		double[] nextProbs = null;
		
		// Walks source words from last to first; the reverse at the end lines the entries up with
		// source positions.
		for (int link = sourceRepresentation.length - 1; link >= 0; link--){

			int source = sourceRepresentation[link];

			double[] probs = new double[targetLength];
			double[] emissionProbs = new double[targetLength];

			for (int pos = 0; pos < targetLength; pos++){

				double translationProb = scoreTranslationPair(
						source, targetRepresentation[pos]);

				probs[pos] = nextProbs == null ? 0.0 :
						computeBackwardProb(pos, nextProbs, targetLength);
				emissionProbs[pos] = translationProb + probs[pos];
			}

			backwardProbs.add(probs);
			// The earlier word's backward value sums over this word's positions, each weighed by
			// this word's translation and its own backward value.
			nextProbs = emissionProbs;
		}

		Collections.reverse(backwardProbs);
		return backwardProbs;
	}
	
	protected double computeBackwardProb(int currentPos,
			double[] nextProbs, int targetLength) {
		
		double prob = Double.NEGATIVE_INFINITY;
		
		for (int i = 0; i < targetLength; i++){
			// Mirrors computeForwardProb, reading the jump from currentPos to each next position.
			double score = initialized ? 
					scoreTransition(currentPos, i, targetLength) : 0.0;
					
			score += nextProbs[i];
			
			prob = Arithmetic.logAdd(prob, score);
		}
			
		return prob;
	}
	
	private double[] getInitialProbs(int firstSource, int[] targetRepresentation) {
		double[] probs = new double[targetRepresentation.length];

		// initialCDF at length-1 is the log mass of positions that fit this sentence. Subtracting
		// it renormalizes the initial distribution to this length. A sentence longer than any in
		// training has all the mass there is.
		double availableMass = initialized ? 
				initialCDF[Math.min(targetRepresentation.length, initialCDF.length)-1] : 0.0;

		// Example: with an initialCDF of length 10, a four-word target side subtracts
		// initialCDF[3] and a fifteen-word side uses initialCDF[9].
		for (int pos = 0; pos < targetRepresentation.length; pos++){
			double initialProb = initialized ? 
					initialProbs.get(pos) - availableMass : 0.0; 
			
			// The first word's translation is added here, so the first forward column already
			// holds emissions like the later ones.
			probs[pos] = initialProb + 
				scoreTranslationPair(firstSource, targetRepresentation[pos]);
		}
		
		return probs;
	}

	/**
	 * Gives the jump's probability, split evenly among positions that share a clamped bucket and
	 * renormalized by the mass of widths that fit this sentence; moves into position 0 return the
	 * stored null probability unchanged.
	 */
	public double scoreTransition(int prevPos, int currentPos, int targetLength){
		
		if (currentPos == 0){
			return initialized ? transitionProbs.get(NULL_JUMP) : 0.0;
		}
		
		// Before the first update every jump scores log 1, as in forward and backward.
		double availableMass = initialized ? availableDistortionMass(prevPos, targetLength) : 0.0;
		
		int distortion = computeDistortion(prevPos, currentPos);
		
		double maxDistortions = 0.0;
		
		// Example with maxDistortion 5, prevPos 2 and targetLength 12: positions 7 to 11 all fall
		// in bucket +5, so the count is 12-7 = 5 and each position takes prob - log 5.
		if (distortion == maxDistortion)
			maxDistortions = positionsWithMaxDistortion(prevPos, targetLength);
		else if (distortion == -maxDistortion)
			maxDistortions = positionsWithMinDistortion(prevPos, targetLength);
		
		double prob = initialized ? 
				transitionProbs.get(distortion) : 0.0;
		
		// A bucket reached by one position or none keeps its probability whole.
		double mass = maxDistortions > 1 ? prob - Math.log(maxDistortions) : prob;
		
		return mass - availableMass;
		
	}
	
	/**
	 * Counts target positions whose jump from targetPos is maxDistortion or more, and gives zero
	 * when none reach it.
	 */
	protected int positionsWithMaxDistortion(int targetPos, int targetLength) {
		int firstMaxPos = targetPos + maxDistortion;
		int positions = targetLength - firstMaxPos;
		
		return positions <= 0 ? 0 : positions;
	}

	protected int positionsWithMinDistortion(int targetPos, int targetLength) {
		// Positions 1 to targetPos-maxDistortion jump by -maxDistortion or less; for example,
		// targetPos 8 with maxDistortion 5 gives 3, for positions 1, 2 and 3.
		int firstMinPos = targetPos - maxDistortion;
		return firstMinPos <= 0 ? 0 : firstMinPos;
	}
	
	protected double availableDistortionMass(int prevPos, int targetLength){
		// Reachable widths run from the jump to position 1 up to the jump to the last position;
		// when both ends clamp, every bucket fits and the full mass, log 1, is returned. For
		// example, prevPos 2 with targetLength 4 log-sums widths -1 to 1.
		int minPossibleDistortion = computeDistortion(prevPos, 1);
		int maxPossibleDistortion = computeDistortion(prevPos, targetLength-1);
		
		if (maxPossibleDistortion == maxDistortion &&
				minPossibleDistortion == -maxDistortion)
			return 0.0;
		
		// NULL_JUMP is not part of this sum.
		double totalMass = transitionProbs.get(minPossibleDistortion);
		
		for (int distortion = minPossibleDistortion + 1;
				distortion <= maxPossibleDistortion;
				distortion++){
			
			totalMass = Arithmetic.logAdd(
					totalMass, transitionProbs.get(distortion));
		}
		
		return totalMass;
	}
	
	@Override
	protected void train(ParallelCorpus parallelCorpus){
		// One EM iteration: expectations come from every pair under the current parameters,
		// followed by a single update.
		for (int[][] pair : parallelCorpus){
			computeExpectedCounts(pair[0], pair[1]);
		}
		performUpdates(translationCountTable, distortionExpectations, initialExpectations);
	}

	@Override
	protected void train(ParallelReader parallelReader) throws IOException {
		String[][] pair;
		while ((pair = parallelReader.getNextPair()) != null){
			// Same pass as above, reading string pairs and mapping them to ids as they arrive.
			computeExpectedCounts(ParallelCorpus.stringToInt(pair[0], false),
					ParallelCorpus.stringToInt(pair[1], true));
		}
		performUpdates(translationCountTable, distortionExpectations, initialExpectations);
	}
	
	/**
	 * Before any start has filled the translation table, as on plain-text files, every pair scores
	 * log 1, as in IBM1's first pass.
	 */
	@Override
	public double scoreTranslationPair(int source, int target){
		return translationTable.isEmpty() ? 0.0 : super.scoreTranslationPair(source, target);
	}
	
	private void performUpdates(LogTranslationTable<Integer> translationExpectations,
			LogCounter<Integer> distortionExpectations,
			LogCounter<Integer> initialExpectations) {
		// Parameters must be replaced before the running sums are rebuilt, since updateJumpCDF and
		// updateInitialCDF read transitionProbs and initialProbs.
		translationExpectations.normalize();
		translationTable = translationExpectations;

		distortionExpectations.normalize();
		transitionProbs = distortionExpectations;
		
		initialExpectations.normalize();
		initialProbs = initialExpectations;

		updateJumpCDF();
		updateInitialCDF();
		
		translationCountTable = LogTranslationTable.buildTable();
		// The parameters shadow these fields, so this. is needed for the reset to reach them.
		this.distortionExpectations = new LogCounter<Integer>();
		this.initialExpectations = new LogCounter<Integer>();
		
		// A likelihood is printed only for passes run after an earlier update; a pass scored with
		// log 1 jumps is not reported.
		if (initialized)
			System.out.println("Training LogLikelihood: " + logLikelihood);

		logLikelihood = 0.0;
		// From here on, forward, backward and scoreTransition use the learned jump and initial
		// tables.
		initialized = true;
	}
	
	public void initializeTranslationTableWithIBM1(String pathToSNTFile,
			int initialIterations) throws FileNotFoundException, IOException{
		ParallelCorpus corpus = ParallelCorpus.readCorpus(pathToSNTFile);
		// IBM1's own E-step; this model's train would run the HMM's.
		IBM1 baseModel = new IBM1();
		
		for (int iter = 0; iter < initialIterations; iter++){
			System.out.println("Initialisation iteration " + (iter+1));
			baseModel.train(corpus);
		}
		// The IBM1 table replaces this model's, and initialized goes false so the next pass scores
		// jumps and first positions as log 1 while using these translations.
		translationTable = baseModel.getLogTranslationTable();
		
		initialized = false;
	}
	
	@Override
	protected void viterbiAlignSentencePair(int[] sourceRepresentation,
			int[] targetRepresentation, String format,
			BufferedWriter writer, int lineNum,
			HashMap<Pair<Integer, Integer>, Double> cache) throws IOException{
		
		int targetLength = targetRepresentation.length;
		// Example with four target positions: the null position gets log 0.25, and alignProb of
		// log 0.75 weighs the rest.
		double nullProb = Math.log(1.0 / targetLength);
		
		double alignProb = Arithmetic.logDifference(0, nullProb);
		
		int source = sourceRepresentation[0];
		List<int[]> backPointers = new LinkedList<int[]>();
		List<double[]> backPointerProbs = new LinkedList<double[]>();
		
		double[] prevProbs = new double[targetLength];
		// Position 0 starts from the fixed null probability rather than from initialProbs.
		prevProbs[0] = nullProb + scoreTranslationPair(
				sourceRepresentation[0], 0);
		
		for (int pos = 1; pos < targetLength; pos++){
			int target = targetRepresentation[pos];
			
			prevProbs[pos] = initialProbs.get(pos) + scoreTranslationPair(
						source, target) + 
					alignProb;
		}
		
		// Covers middle words only; the last word is scored apart below, so the final step records
		// its best predecessor directly.
		for (int sourcePos = 1; sourcePos < sourceRepresentation.length - 1; sourcePos++){
			source = sourceRepresentation[sourcePos];
			double[] newProbs = new double[targetLength];
			int[] localBackPointers = new int[targetLength];
			
			// The null position keeps no back pointer, and its entry stays 0.
			newProbs[0] = nullProb + scoreTranslationPair(source, 0);
			
			for (int tPos = 1; tPos < targetLength; tPos++){
				int target = targetRepresentation[tPos];
				double highestProb = Double.NEGATIVE_INFINITY;
				int backPointer = 0;
				double translationProb = scoreTranslationPair(
						source, target);
				
				// Predecessors start at 1, so paths are extended only from non-null positions.
				for (int prevPos = 1; prevPos < targetLength; prevPos++){
					double prob = scoreTransition(
							prevPos, tPos, targetLength) + translationProb +
								prevProbs[prevPos];

					if (prob > highestProb){
						highestProb = prob;
						backPointer = prevPos;
					}
				}
				
				newProbs[tPos] = highestProb;
				localBackPointers[tPos] = backPointer;
			}
			
			prevProbs = newProbs;
			backPointers.add(localBackPointers);
			backPointerProbs.add(newProbs);
		}
		
		int[] alignment = new int[sourceRepresentation.length];
		
		// A one-word sentence takes its best first position; longer ones end with a last step
		// from the best previous position, as in the steps between.
		for (int pos = 0; pos < targetLength && sourceRepresentation.length == 1; pos++){
			if (prevProbs[pos] > prevProbs[alignment[0]])
				alignment[0] = pos;
		}
		
		source = sourceRepresentation[sourceRepresentation.length - 1];
		double highestProb = Double.NEGATIVE_INFINITY;
		int bestLink = 0;
		int bestPrevLink = 0;
		
		// Joint search over the last word's position and its predecessor; with three words, for
		// example, it fixes alignment[2] and alignment[1] before backtracking.
		for (int pos = 0; pos < targetLength && sourceRepresentation.length > 1; pos++){
			double translationProb = scoreTranslationPair(source, 
					targetRepresentation[pos]);
			
			for (int prevPos = 1; prevPos < targetLength; prevPos++){
				double prob = scoreTransition(prevPos, pos, targetLength) + 
						translationProb + prevProbs[prevPos];
				
				if (prob > highestProb){
					bestLink = pos;
					bestPrevLink = prevPos;
					highestProb = prob;
				}
			}
		}
		
		// bestPrevLink seeds the backtrack at the second-to-last word.
		if (sourceRepresentation.length > 1){
			alignment[sourceRepresentation.length-1] = bestLink;
			bestLink = bestPrevLink;
			alignment[sourceRepresentation.length-2] = bestLink;
		}
		
		// backPointers.get(i) holds the best position of word i for each position of word i + 1.
		for (int i = sourceRepresentation.length - 3; i >= 0; i--){
			// With four source words, backPointers holds columns for words 1 and 2: i=1 maps
			// alignment[2] to word 1's position, and i=0 maps that to word 0's.
			bestLink = backPointers.get(i)[bestLink];
			alignment[i] = bestLink;
		}

		for (int i = 0; i < sourceRepresentation.length; i++){
			writeLink(i, alignment[i], format, writer, lineNum);
		}

		// Each sentence pair ends its own line, except in naacl format.
		if (!format.equals("naacl"))
			writer.newLine();
		
	}
	
}
