package collections;

import java.util.Objects;

/**
 * An immutable pair of two values. Equality and hash code are by value, so pairs serve as map keys.
 */
public class Pair<A, B> {
	public final A _0;
	public final B _1;

	public Pair(A first, B second) {
		_0 = first;
		_1 = second;
	}

	public static <A, B> Pair<A, B> buildPairFrom(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Pair)) {
			return false;
		}
		Pair<?, ?> pair = (Pair<?, ?>) other;
		return Objects.equals(_0, pair._0) && Objects.equals(_1, pair._1);
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(_0) + Objects.hashCode(_1);
	}

	@Override
	public String toString() {
		return "(" + _0 + ", " + _1 + ")";
	}
}
