package math;

/**
 * Arithmetic on values in log space.
 */
public class Arithmetic {

	/**
	 * @return log(e^a + e^b), exact when either side is negative infinity
	 */
	public static double logAdd(double a, double b) {
		if (a == Double.NEGATIVE_INFINITY) {
			return b;
		}
		if (b == Double.NEGATIVE_INFINITY) {
			return a;
		}
		double max = Math.max(a, b);
		return max + Math.log1p(Math.exp(Math.min(a, b) - max));
	}

	/**
	 * @return log(e^a - e^b); NaN when b is larger than a
	 */
	public static double logDifference(double a, double b) {
		if (b == Double.NEGATIVE_INFINITY) {
			return a;
		}
		return a + Math.log1p(-Math.exp(b - a));
	}
}
