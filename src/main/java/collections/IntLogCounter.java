package collections;

/**
 * A {@link LogCounter} with integer keys, such as positions, jumps or word ids.
 */
public class IntLogCounter extends LogCounter<Integer> {
}
