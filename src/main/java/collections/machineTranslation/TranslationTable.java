package collections.machineTranslation;

import java.util.HashMap;

import collections.Counter;

/**
 * A conditional translation table in real space: each row key maps to the probabilities of its
 * column keys.
 */
public class TranslationTable<K> extends HashMap<Integer, Counter<K>> {

	private static final long serialVersionUID = 1L;
}
