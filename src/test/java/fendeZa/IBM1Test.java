/*
 * Tests train IBM1 on a small SNT corpus and check what it learned: each source word's translation
 * distribution sums to one, a trained pair scores above zero, the corpus log-likelihood is finite
 * and negative, and the two-path constructor trains once the user agrees to identical files.
 */
package fendeZa;

import collections.Counter;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import math.Arithmetic;

import org.junit.Assert;
import org.junit.Test;

public class IBM1Test
{
	@Test
	public void IntializationLearnProbabilityDistributions() throws FileNotFoundException, IOException{
		IBM1 model = new IBM1();
		model.trainModel(
				"src/test/resources/corpus.snt", 
				1, 
				false
				);
		for(Counter<Integer> counter: model.getTranslationTable().values()){
			// Starts the log-space sum near zero probability, so it shifts the total far less than
			// the 1e-4 tolerance.
			double logResult = -1022;
			for(double d: counter.values()){
				logResult = Arithmetic.logAdd(logResult, Math.log(d));
			}
			double result = Math.exp(logResult);
			if(Math.abs(1 - result) > 1e-4) Assert.fail();
		}
	}
	
	@Test
	public void translationPairScoringWorksForMostFrequentWord() throws FileNotFoundException, IOException{
		IBM1 model = new IBM1();
		model.trainModel(
				"src/test/resources/corpus.snt", 
				1, 
				false
				);
		Assert.assertTrue(Math.exp(model.scoreTranslationPair(2,2)) > 0);
	}
	
	@Test
	public void logLikelihoodOfATrainedModelIsFinite() throws FileNotFoundException, IOException{
		IBM1 model = new IBM1();
		model.trainModel("src/test/resources/corpus.snt", 2, false);
		double logLikelihood = model.computeLogLikelihood("src/test/resources/corpus.snt");
		Assert.assertTrue(logLikelihood < 0 && Double.isFinite(logLikelihood));
	}
	
	@Test
	public void identicalPathsTrainOnceTheUserGoesOn() throws IOException{
		InputStream in = System.in;
		// The constructor reads the answer from standard input, so feeding "yes" lets it go on
		// instead of exiting.
		System.setIn(new ByteArrayInputStream("yes\n".getBytes()));
		try {
			IBM1 model = new IBM1("src/test/resources/corpus.de", "src/test/resources/corpus.de");
			// A non-empty table shows the constructor's single training pass ran.
			Assert.assertFalse(model.getLogTranslationTable().isEmpty());
		} finally {
			System.setIn(in);
		}
	}
}
