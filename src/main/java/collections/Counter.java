package collections;

import java.util.HashMap;
import java.util.List;

/**
 * Counts in real space. A key that was never counted holds 0.
 */
public class Counter<K> extends HashMap<K, Double> {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds one for each element of the list, so an element that occurs twice is counted twice.
	 */
	public void countElementsOf(List<K> elements) {
		for (K element : elements) {
			merge(element, 1.0, Double::sum);
		}
	}

	@Override
	public Double get(Object key) {
		return getOrDefault(key, 0.0);
	}
}
