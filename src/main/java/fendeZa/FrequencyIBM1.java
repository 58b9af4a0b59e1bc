package fendeZa;

import mibeMex.ParallelCorpus;

import collections.Counter;
import collections.LogCounter;
import collections.Pair;
import collections.machineTranslation.LogTranslationTable;

import io.ParallelReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import math.Arithmetic;

/**
 * 
 * @name FrequencyIBM1
 * 
 *       Implements an IBM1 Model which uses frequency information to disambiguate
 *       rare words.
 * 
 *
 */
public class FrequencyIBM1 extends IBM1 {
	
	/**
	 * Occurrence counts per word code on each side, rebuilt at the start of every train call.
	 */
	private Counter<Integer> sourceWordFrequencies;
	private Counter<Integer> targetWordFrequencies;
	
	/**
	 * Table keyed by word frequencies rather than word codes. Its log score is added to the
	 * translation score in scoreTranslationPair.
	 */
	private LogTranslationTable<Double> frequencyTable;
	
	public FrequencyIBM1() {
		this.frequencyTable = LogTranslationTable.buildTable();
		this.sourceWordFrequencies = new Counter<Integer>();
		this.targetWordFrequencies = new Counter<Integer>();
	}
	
	// Boxes word codes so they can be counted
	private static List<Integer> toList(int[] codes) {
		List<Integer> list = new ArrayList<Integer>(codes.length);
		for (int code : codes) {
			list.add(code);
		}
		return list;
	}
	
	/**
	 * Corpus pairs may already carry padding, and toList keeps every code, so a padded 0 is
	 * counted like any other word here.
	 */
	private void constructWordFrequencyTables(ParallelCorpus corpus) {
		// TODO: make starter abstract base class,
		// code probably needs to be within train method
		
		Counter<Integer> tempSourceFrequencyCounter = new Counter<Integer>();
		Counter<Integer> tempTargetFrequencyCounter = new Counter<Integer>();
		
		// for each source sentence
		for (int[][] pair : corpus) {
			int[] sourceWords = pair[0];
			int[] targetWords = pair[1];
			
			tempSourceFrequencyCounter.countElementsOf(toList(sourceWords));
			tempTargetFrequencyCounter.countElementsOf(toList(targetWords));
		}
		
		// convert to frequency table
		this.sourceWordFrequencies = tempSourceFrequencyCounter;
		this.targetWordFrequencies = tempTargetFrequencyCounter;
	}

	private Pair<LogTranslationTable<Integer>, LogTranslationTable<Double>> computeFrequencyExpectedCounts(
			int[] sourceSide, 
			int[] targetSide) {
		
		LogTranslationTable<Integer> translationCounts = LogTranslationTable.buildTable();
		// Counts unaligned
		LogCounter<Integer> unaligned = new LogCounter<Integer>();
		// Counts aligned
		double alignmentProbSum; // Counter keeping track of alignment probabilities over foreign side
		
		// Scan through foreign positions
		for (int i = 0; i < sourceSide.length; i ++) {
			
			// Reset for each source position, so the sum covers only one row of target words.
			alignmentProbSum = Double.NEGATIVE_INFINITY;
			// Scan translation probabilities and normalize
			
			for (int j = 0; j < targetSide.length; j ++) {
				// Before the first update every pair scores log 1, as in IBM1
				alignmentProbSum = Arithmetic.logAdd(alignmentProbSum,
						this.initialized ? this.scoreTranslationPair(sourceSide[i], targetSide[j]) : 0);
				
				// Possibly count unaligned (e)
				if (sourceSide[i] == 0) {
					unaligned.put(targetSide[j], this.scoreTranslationPair(sourceSide[i], targetSide[j]));
				}
			}
			
			this.logLikelihood += alignmentProbSum;
			
			// Foreign position j = i
			for (int j = 0; j < targetSide.length; j ++) {
				// Prob for being aligned over foreign position plus prob for being unaligned
				// O/w probability 0
				double expCount = (this.initialized ? this.scoreTranslationPair(sourceSide[i], targetSide[j]) : 0)
						- alignmentProbSum;
				
				// Feed translation count and english counter, in the row of the target word as
				// scoreTranslationPair reads it
				translationCounts.addCounter(new int[] { targetSide[j] }, sourceSide[i], expCount);
				
			}
		}
		
		for (int unalignedWord : unaligned.keySet()) {
			translationCounts.addCounter(new int[] { 0 } , unalignedWord, unaligned.get(unalignedWord));
		}
		
		// Frequency comparison
		LogTranslationTable<Double> frequencyCounts = LogTranslationTable.buildTable();
		
		// TODO: normalize this somehow
		// TODO: precompute
		
		for (int i = 0; i < sourceSide.length; i ++) {
			for (int j = 0; j < targetSide.length; j ++) {
				frequencyCounts.addCounter(
						new int[] {this.targetWordFrequencies.get(targetSide[j]).intValue()},
						this.sourceWordFrequencies.get(sourceSide[i]),
						0);
			}
		}
		
		return new Pair<LogTranslationTable<Integer>, LogTranslationTable<Double>>(translationCounts, frequencyCounts);
	}
	
	@Override
	protected void train(ParallelReader reader) throws IOException {
		// The word frequencies need a pass over the corpus before the expected counts, so the corpus
		// is read into memory once and both passes run over it.
		train(ParallelCorpus.readCorpus(reader));
	}
	
	@Override
	protected void train(ParallelCorpus corpus) {
		LogTranslationTable<Integer> corpusTranslationCounts = LogTranslationTable.buildTable();
		LogTranslationTable<Double> corpusFrequencyCounts = LogTranslationTable.buildTable();
		
		this.constructWordFrequencyTables(corpus);
		
		for (int[][] pair : corpus) {
			int[] sourceRepresentation = pair[0];
			int[] targetRepresentation = pair[1];
			
			Pair<LogTranslationTable<Integer>, LogTranslationTable<Double>> expectedCounts 
					= this.computeFrequencyExpectedCounts(sourceRepresentation, targetRepresentation);
			corpusTranslationCounts.addTable(expectedCounts._0);
			corpusFrequencyCounts.addTable(expectedCounts._1);
		}
		
		System.out.println("Training loglikeihood = " + this.logLikelihood);
		
		corpusTranslationCounts.normalize();
		corpusFrequencyCounts.normalize();
		
		this.translationTable = corpusTranslationCounts;
		this.frequencyTable = corpusFrequencyCounts;
		this.logLikelihood = 0.0;
		// Set only after both tables are replaced, so a pass that throws leaves the earlier tables
		// and flag as they were.
		this.initialized = true;
	}
	
	@Override
	public double scoreTranslationPair(int source, int target) {
		// Sum of two log scores, which is the product of the two probabilities. The frequency part
		// depends only on the two word counts, so any two pairs with equal counts get the same
		// frequency score. Until an update has built the frequency table, as after a random start of
		// the translation table, the translation score stands alone.
		if (this.frequencyTable.isEmpty()) {
			return this.translationTable.scoreTranslationPair(source, target);
		}
		return this.translationTable.scoreTranslationPair(source, target)
				+ this.frequencyTable.scoreTranslationPair(
						this.sourceWordFrequencies.get(source),
						this.targetWordFrequencies.get(target).intValue());
	}
}
