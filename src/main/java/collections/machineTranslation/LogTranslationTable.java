package collections.machineTranslation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import collections.Counter;
import collections.LogCounter;

import org.apache.commons.math3.special.Gamma;

/**
 * A conditional translation table in log space: each row key maps to a {@link LogCounter} of
 * column keys. A table built by {@link #buildTable()} files the pair (source, target) at row
 * target, column source, so that its rows are p(source | target) after {@link #normalize()} and
 * row 0 is the NULL word. A table built by {@link #buildReverseTable()} files it at row source,
 * column target.
 */
public class LogTranslationTable<K> {

	private final HashMap<Integer, LogCounter<K>> rows = new HashMap<Integer, LogCounter<K>>();
	private final boolean reverse;

	private LogTranslationTable(boolean reverse) {
		this.reverse = reverse;
	}

	/**
	 * @return an empty table with rows keyed by target
	 */
	public static <K> LogTranslationTable<K> buildTable() {
		return new LogTranslationTable<K>(false);
	}

	/**
	 * @return an empty table with rows keyed by source
	 */
	public static LogTranslationTable<Integer> buildReverseTable() {
		return new LogTranslationTable<Integer>(true);
	}

	private int rowOf(K source, int target) {
		return reverse ? (Integer) source : target;
	}

	@SuppressWarnings("unchecked")
	private K columnOf(K source, int target) {
		return reverse ? (K) Integer.valueOf(target) : source;
	}

	/**
	 * Adds the log value to the cell of the pair.
	 */
	public void put(K source, int target, double logValue) {
		getOrCreateRow(rowOf(source, target)).put(columnOf(source, target), logValue);
	}

	/**
	 * @return the log value of the pair, negative infinity if it is not in the table
	 */
	public double scoreTranslationPair(K source, int target) {
		return getTranslationsOf(rowOf(source, target)).get(columnOf(source, target));
	}

	public boolean containsPair(K source, int target) {
		return getTranslationsOf(rowOf(source, target)).containsKey(columnOf(source, target));
	}

	/**
	 * Adds the log value to the cell at the row of the phrase, which is its only word, and the
	 * column of the event.
	 */
	public void addCounter(int[] phrase, K event, double logValue) {
		getOrCreateRow(phrase[0]).put(event, logValue);
	}

	/**
	 * Adds the log values of the map to one row.
	 */
	public void addTranslations(int rowKey, Map<K, Double> translations) {
		getOrCreateRow(rowKey).putAll(translations);
	}

	/**
	 * @return the row itself, or an empty counter if there is no such row
	 */
	public LogCounter<K> getTranslationsOf(int rowKey) {
		LogCounter<K> row = rows.get(rowKey);
		return row == null ? new LogCounter<K>() : row;
	}

	/**
	 * Adds every cell of the other table to this one, in log space.
	 */
	public void addTable(LogTranslationTable<K> other) {
		for (Map.Entry<Integer, LogCounter<K>> row : other.entrySet()) {
			addTranslations(row.getKey(), row.getValue().toMap());
		}
	}

	/**
	 * Normalizes every row to a conditional distribution.
	 */
	public void normalize() {
		for (LogCounter<K> row : rows.values()) {
			row.normalize();
		}
	}

	/**
	 * Variational Bayes normalisation of every row with a symmetric Dirichlet prior over a support
	 * of the given size: c becomes digamma(c + prior) - digamma(total + sizeOfSupport * prior).
	 */
	public void digammaNormalizeWith(double prior, int sizeOfSupport) {
		for (LogCounter<K> row : rows.values()) {
			double denominator = Gamma.digamma(Math.exp(row.getTotal()) + sizeOfSupport * prior);
			for (Map.Entry<K, Double> cell : row.entrySet()) {
				cell.setValue(Gamma.digamma(Math.exp(cell.getValue()) + prior) - denominator);
			}
		}
	}

	/**
	 * @return a copy of this table with every value taken out of log space
	 */
	public TranslationTable<K> toRealSpace() {
		TranslationTable<K> table = new TranslationTable<K>();
		for (Map.Entry<Integer, LogCounter<K>> row : rows.entrySet()) {
			Counter<K> probabilities = new Counter<K>();
			for (Map.Entry<K, Double> cell : row.getValue().entrySet()) {
				probabilities.put(cell.getKey(), Math.exp(cell.getValue()));
			}
			table.put(row.getKey(), probabilities);
		}
		return table;
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public Set<Map.Entry<Integer, LogCounter<K>>> entrySet() {
		return rows.entrySet();
	}

	private LogCounter<K> getOrCreateRow(int rowKey) {
		return rows.computeIfAbsent(rowKey, key -> new LogCounter<K>());
	}
}
