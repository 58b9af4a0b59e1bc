/*
 * Checks where each kind of table files a pair, that lookups of pairs never put score negative
 * infinity, and that merging tables and digamma normalisation combine cells as expected.
 */
package collections.machineTranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LogTranslationTableTest {

	@Test
	public void aTableFilesEachPairInTheRowOfItsTarget() {
		LogTranslationTable<Integer> table = LogTranslationTable.buildTable();
		// Sources 5 and 6 share target 0, so row 0 holds 1 and 3 and normalises to 0.25 and 0.75,
		// while row 9 holds only source 5 and normalises to 1.
		table.put(5, 0, Math.log(1));
		table.put(6, 0, Math.log(3));
		table.put(5, 9, Math.log(2));
		table.normalize();
		assertEquals(0.25, Math.exp(table.scoreTranslationPair(5, 0)), 1e-12);
		assertEquals(0.75, Math.exp(table.getTranslationsOf(0).get(6)), 1e-12);
		assertEquals(1, Math.exp(table.scoreTranslationPair(5, 9)), 1e-12);
		// Pair (9, 5) would sit at row 5, column 9; there is no row 5, so getTranslationsOf gives
		// an empty counter and the score is negative infinity.
		assertFalse(table.containsPair(9, 5));
		assertEquals(Double.NEGATIVE_INFINITY, table.scoreTranslationPair(9, 5), 0);
		// toRealSpace keeps the rows and columns and only exponentiates, so the same cell reads
		// 0.25 directly.
		assertEquals(0.25, table.toRealSpace().get(0).get(5), 1e-12);
	}

	@Test
	public void aReverseTableFilesEachPairInTheRowOfItsSource() {
		LogTranslationTable<Integer> table = LogTranslationTable.buildReverseTable();
		// A reverse table files at row source, so row 5 holds columns 9 and 8, and each normalises
		// to 2 / 4 = 0.5.
		table.put(5, 9, Math.log(2));
		table.put(5, 8, Math.log(2));
		table.normalize();
		assertEquals(0.5, Math.exp(table.getTranslationsOf(5).get(9)), 1e-12);
		assertTrue(table.containsPair(5, 8));
		// Pair (9, 5) would sit at row 9, which was never created.
		assertFalse(table.containsPair(9, 5));
	}

	@Test
	public void addTableSumsCellsAndDigammaNormalizationUsesTheSupport() {
		LogTranslationTable<Integer> table = LogTranslationTable.buildTable();
		LogTranslationTable<Integer> other = LogTranslationTable.buildTable();
		table.put(1, 2, Math.log(1));
		other.put(1, 2, Math.log(2));
		other.put(3, 2, Math.log(1));
		// Cell (1, 2) becomes 1 + 2 = 3, and source 3 joins row 2, so that row totals 4.
		table.addTable(other);
		assertEquals(3, Math.exp(table.scoreTranslationPair(1, 2)), 1e-12);
		// The support of 10 is used in place of the two entries of row 2: the denominator is
		// digamma(4 + 10 * 0.5) = digamma(9), and cell (1, 2) becomes digamma(3 + 0.5) minus it.
		table.digammaNormalizeWith(0.5, 10);
		assertEquals(org.apache.commons.math3.special.Gamma.digamma(3.5) - org.apache.commons.math3.special.Gamma.digamma(9),
				table.scoreTranslationPair(1, 2), 1e-12);
	}
}
