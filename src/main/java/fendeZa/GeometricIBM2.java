package fendeZa;

import org.apache.commons.math3.distribution.AbstractIntegerDistribution;
import org.apache.commons.math3.distribution.GeometricDistribution;

/**
 * 
 * @name GeometricIBM2
 * 
 *       Implements IBM2 alignment model using a simple geometric estimator for
 *       distortion counts.
 * 
 */
public class GeometricIBM2 extends PoissonIBM2 {

	/**
	 * Public constructor. Initializes Geometric distribution with parameter set to 1.
	 */
	public GeometricIBM2() {
		// Init geometric distortion distribution
		this.leftDistortionDistribution = new GeometricDistribution(1);
		// Success probability 1 puts all the mass of each distribution on 0, and every other value
		// gets probability 0.
		this.rightDistortionDistribution = new GeometricDistribution(1);
		
	}
	
	/**
	 * The geometric distribution with the estimated mean, (1 - p) / p, so p = 1 / (1 + mean).
	 */
	@Override
	protected AbstractIntegerDistribution buildDistortionDistribution(double mean) {
		return new GeometricDistribution(1 / (1 + mean));
	}
}
