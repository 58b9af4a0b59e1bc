/*
 * Checks how PoissonIBM2 scores distortions and that GeometricIBM2 keeps geometric distributions
 * after training. The expected scores are rebuilt from the model's own fields, so the test fixes
 * how scoreDistortion combines them and not their values.
 */
package fendeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.math3.distribution.GeometricDistribution;
import org.apache.commons.math3.distribution.PoissonDistribution;
import org.junit.Test;

public class PoissonIBM2Test {

	@Test
	public void jumpsAreScoredByTheirSizeMinusOne() throws Exception {
		PoissonIBM2 model = new PoissonIBM2();
		// The translation table is started from IBM1 before training; both steps get the count 2.
		model.initializeTranslationTableWithIBM1("src/test/resources/corpus.snt", 2);
		model.trainModel("src/test/resources/corpus.snt", 2, true);
		assertTrue(model.leftDistortionDistribution instanceof PoissonDistribution);
		// source position 2 to target position 2 jumps one to the left, target 5 two to the right
		assertEquals(model.choiceDistribution.get(2) + model.leftDistortionDistribution.logProbability(0),
				model.scoreDistortion(2, 2, 5, 6), 1e-12);
		// The jump of two to the right is scored at 2 - 1 = 1; the choice term is read at key 3
		// here and at key 2 for the jump to the left.
		assertEquals(model.choiceDistribution.get(3) + model.rightDistortionDistribution.logProbability(1),
				model.scoreDistortion(2, 5, 5, 6), 1e-12);
	}

	@Test
	public void geometricDistortionsStayGeometric() throws Exception {
		GeometricIBM2 model = new GeometricIBM2();
		model.initializeTranslationTableWithIBM1("src/test/resources/corpus.snt", 2);
		model.trainModel("src/test/resources/corpus.snt", 2, false);
		// Training here passes false where the Poisson test passes true, and both sides must still
		// be GeometricDistribution instances.
		assertTrue(model.leftDistortionDistribution instanceof GeometricDistribution);
		assertTrue(model.rightDistortionDistribution instanceof GeometricDistribution);
	}
}
