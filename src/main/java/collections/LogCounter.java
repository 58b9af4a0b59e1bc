package collections;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import math.Arithmetic;

import org.apache.commons.math3.special.Gamma;

/**
 * Maps keys to values in log space. Putting a value adds it, in log space, to what the key already
 * holds; a key that was never put holds log 0, negative infinity.
 */
public class LogCounter<K> {

	private final HashMap<K, Double> counts = new HashMap<K, Double>();

	/**
	 * Adds the log value to the value of the key, so putting log 0.5 twice gives log 1.
	 */
	public void put(K key, double logValue) {
		counts.merge(key, logValue, Arithmetic::logAdd);
	}

	/**
	 * Adds every entry of the map as {@link #put(Object, double)} does.
	 */
	public void putAll(Map<K, Double> logValues) {
		for (Map.Entry<K, Double> entry : logValues.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * @return the log value of the key, negative infinity if it was never put
	 */
	public double get(Object key) {
		Double logValue = counts.get(key);
		return logValue == null ? Double.NEGATIVE_INFINITY : logValue;
	}

	/**
	 * @return the log of the sum of all entries, negative infinity for an empty counter
	 */
	public double getTotal() {
		double total = Double.NEGATIVE_INFINITY;
		for (double logValue : counts.values()) {
			total = Arithmetic.logAdd(total, logValue);
		}
		return total;
	}

	/**
	 * Divides every entry by the total, so that the entries sum to 1 in real space.
	 */
	public void normalize() {
		double total = getTotal();
		counts.replaceAll((key, logValue) -> logValue - total);
	}

	/**
	 * Variational Bayes normalisation with a symmetric Dirichlet prior: every entry c becomes
	 * digamma(c + prior) - digamma(total + n * prior), in log space, where n is the number of entries.
	 */
	public void digammaNormalizeWith(double prior) {
		double denominator = Gamma.digamma(Math.exp(getTotal()) + counts.size() * prior);
		counts.replaceAll((key, logValue) -> Gamma.digamma(Math.exp(logValue) + prior) - denominator);
	}

	public boolean containsKey(Object key) {
		return counts.containsKey(key);
	}

	public int size() {
		return counts.size();
	}

	public Set<K> keySet() {
		return counts.keySet();
	}

	/**
	 * The entries themselves: setting a value through them changes this counter.
	 */
	public Set<Map.Entry<K, Double>> entrySet() {
		return counts.entrySet();
	}

	/**
	 * @return a copy of the entries as a map of log values
	 */
	public Map<K, Double> toMap() {
		return new HashMap<K, Double>(counts);
	}

	@Override
	public String toString() {
		return counts.toString();
	}
}
