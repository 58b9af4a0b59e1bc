package fendeZa;

import collections.LogCounter;
import collections.machineTranslation.LogTranslationTable;

import io.BitextReader;
import io.ParallelReader;
import io.SNTReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import math.Arithmetic;

import paraphraseUtils.ParaphraseGenerator;

/**
 * IBM1 trained in both directions as in SymmetricIBM1. Once the delay has passed, both translation
 * tables are blended with paraphrase-based scores after each EM pass.
 */
public class AugmentedIBM1 extends SymmetricIBM1 {
	
	/**
	 * Trains an IBM1 model using the EM algorithm for estimating the IBM1 
	 * translation probabilities. The corpus is a bitext corpus and stored in parallel files,
	 * one file per language.
	 * 
	 * @param pathToSourceL : source side of the corpus
	 * @param pathToTargetL : target side of the corpus
	 * @param iterations : number of EM iterations to perform
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void trainModel(String pathToSourceL, String pathToTargetL, int iterations, double lambda, int delay, double threshold) 
			throws FileNotFoundException, IOException {
		
		// EM iterations
		for (int iter = 0; iter < iterations; iter ++) {
			// The corpus is read again from disk on every EM iteration; nothing is cached between
			// passes.
			try (ParallelReader reader = new BitextReader(pathToSourceL, pathToTargetL)) {
				super.train(reader);
				// Interpolate based on paraphrases
				if (iter >= delay) {
					// With delay 2 and 5 iterations, passes 0 and 1 are plain EM and passes 2 to 4
					// also interpolate.
					interpolateBoth(lambda, threshold);
				}
				
			}
		}
	}
	
	/**
	 * Trains an IBM1 model using the EM algorithm for estimating the IBM1 
	 * translation probabilities. The corpus is a bitext corpus and stored in a single SNT file.
	 * 
	 * @param pathToSNTFile : corpus in SNT format
	 * @param iterations : number of EM iterations to perform
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void trainModel(String pathToSNTFile, int iterations, double lambda, int delay, double paraphraseThreshold) 
			throws FileNotFoundException, IOException {
		
		// EM iterations
		for (int iter = 0; iter < iterations; iter ++) {
			try (ParallelReader reader = new SNTReader(pathToSNTFile)) {
				super.train(reader);
				// Interpolate based on paraphrases
				if (iter >= delay) {
					interpolateBoth(lambda, paraphraseThreshold);
				}
			}
		}
		
	}
	
	private void interpolateBoth(double lambda, double paraphraseThreshold) {
		// Both new tables are built from the old pair before either field is replaced, so the
		// reverse interpolation never sees the new forward table.
		LogTranslationTable<Integer> newTranslationTable = interpolate(
				lambda, paraphraseThreshold, this.getLogTranslationTable(), this.getReverseLogTranslationTable());
		LogTranslationTable<Integer> newReverseTranslationTable = interpolate(
				lambda, paraphraseThreshold, this.getReverseLogTranslationTable(), this.getLogTranslationTable());
		
		// Interpolate directions
		this.translationTable = newTranslationTable;
		this.reverseTranslationTable = newReverseTranslationTable;
		
	}

	private LogTranslationTable<Integer> interpolate(
			double lambda, 
			double paraphraseThreshold,
			LogTranslationTable<Integer> translationTable, 
			LogTranslationTable<Integer> reverseTranslationTable) {
		
		// The result keeps the orientation of the table it interpolates.
		LogTranslationTable<Integer> interpolationTable = translationTable == this.reverseTranslationTable
				? LogTranslationTable.buildReverseTable() : LogTranslationTable.buildTable();
		
		// Scores are in log space. Lambda must lie strictly between 0 and 1, or one of the two
		// logs is infinite; lambda 0.5 gives both weights about -0.693.
		double logLambda = Math.log(lambda);
		double minusLogLambda = Math.log(1.0 - lambda);
		
		for (Map.Entry<Integer, LogCounter<Integer>> phraseEntry : translationTable.entrySet()) {
			Integer phrase = phraseEntry.getKey();
			
			LogCounter<Integer> translations = phraseEntry.getValue();
			LogCounter<Integer> interpolationScores = new LogCounter<Integer>();
			
			// Paraphrases of the phrase are found through its translations and the other
			// direction's table, then normalized so they act as weights.
			LogCounter<Integer> paraphrases = ParaphraseGenerator.extractParaphrases(
					phrase, translations, reverseTranslationTable, paraphraseThreshold);
			
			paraphrases.normalize();
			
			Set<Integer> foreignWords = translations.keySet();
			for (int word : foreignWords) {
				// Word-level interpolation
				interpolationScores.put(word, logLambda + translations.get(word));
				
				double paraphraseBenefit = Double.NEGATIVE_INFINITY;
				// Paraphrase-level interpolation
				for (Map.Entry<Integer, Double> paraphraseEntry : paraphrases.entrySet()) {
					int paraphrase = paraphraseEntry.getKey();
					double paraphraseScore = paraphraseEntry.getValue();
					
					// p(word | paraphrase) stands in the row of the paraphrase in either direction.
					paraphraseBenefit = Arithmetic.logAdd(paraphraseBenefit, paraphraseScore + translationTable.getTranslationsOf(paraphrase).get(word));
				}
				
				interpolationScores.put(word, minusLogLambda + paraphraseBenefit);
			}
			
			// Only words this phrase already translates to get a score, so the table never gains
			// new pairs.
			interpolationTable.addTranslations(phrase, interpolationScores.toMap());
		}
		
		return interpolationTable;
	}
	
}
