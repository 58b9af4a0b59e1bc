/*
 * Checks LogCounter arithmetic on small numbers whose results are known exactly: log-space
 * addition, totals and plain normalisation in one test, and digamma normalisation in the other.
 */
package collections;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.apache.commons.math3.special.Gamma;
import org.junit.Test;

public class LogCounterTest {

	@Test
	public void putAddsInLogSpaceAndNormalizeDividesByTheTotal() {
		LogCounter<String> counter = new LogCounter<String>();
		// A key never put must read as log 0, and the delta of 0 demands exactly negative
		// infinity.
		assertEquals(Double.NEGATIVE_INFINITY, counter.get("never put"), 0);
		counter.put("a", Math.log(0.5));
		// The two puts of log 0.5 go through logAdd and so give log 1; adding the logs themselves
		// would give log 0.25.
		counter.put("a", Math.log(0.5));
		counter.putAll(Collections.singletonMap("b", Math.log(3)));
		assertEquals(1, Math.exp(counter.get("a")), 1e-12);
		// The total is 1 + 3 = 4 in real space.
		assertEquals(4, Math.exp(counter.getTotal()), 1e-12);
		counter.normalize();
		// Normalising divides by 4, so 1 becomes 0.25 and 3 becomes 0.75.
		assertEquals(0.25, Math.exp(counter.get("a")), 1e-12);
		assertEquals(0.75, Math.exp(counter.get("b")), 1e-12);
	}

	@Test
	public void digammaNormalizationUsesThePriorAndTheNumberOfEntries() {
		IntLogCounter counter = new IntLogCounter();
		counter.put(1, Math.log(2));
		counter.put(2, Math.log(6));
		counter.digammaNormalizeWith(0.5);
		// The total is 2 + 6 = 8, and two entries with prior 0.5 give the denominator digamma(8 +
		// 2 * 0.5) = digamma(9); entry 1 becomes digamma(2 + 0.5) minus that.
		assertEquals(Gamma.digamma(2.5) - Gamma.digamma(9), counter.get(1), 1e-12);
		assertEquals(Gamma.digamma(6.5) - Gamma.digamma(9), counter.get(2), 1e-12);
	}
}
