package fendeZa;

import mibeMex.ParallelCorpus;

import collections.LogCounter;
import collections.machineTranslation.LogTranslationTable;
import collections.machineTranslation.TranslationTable;

import io.ParallelReader;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import math.Arithmetic;

/**
 * Expands the standard IBM1 to be symmetric. This is done by modifying the
 * m step to include an additional M-step for the reverse translation table.
 *
 *
 * @see IBM1
 *
 */
public class SymmetricIBM1 extends IBM1 {

    /**
     * Log-space table for the reverse direction. Each train pass replaces it with that pass's
     * freshly normalized counts.
     */
    protected LogTranslationTable<Integer> reverseTranslationTable;

    /**
     * Intialize the model with an empty reverse translation table.
     */
    public SymmetricIBM1() {
        // Starts empty. The uniform path never reads this table, so it is only consulted once
        // initialized is set.
        reverseTranslationTable = LogTranslationTable.buildReverseTable();
    }

    /**
     * Compute expected counts for both translation tables.
     * 
     * @param sourceRepresentation
     *            int representation of the source sentence
     * @param targetRepresentation
     *            dto. for target sentence
     * @return a list with two tables: 0: reverseTranslationTable, 1:
     *         translationTable
     */
    private List<LogTranslationTable<Integer>> computeExpectedCounts(final int[] sourceRepresentation, final int[] targetRepresentation, final boolean uniform) {
        // Index 0 of the returned list is the reverse-direction table and index 1 the forward one.
        // train reads them by those indices.
        LogTranslationTable<Integer> expectedSourceCounts = LogTranslationTable.buildReverseTable();
        LogTranslationTable<Integer> expectedTargetCounts = LogTranslationTable.buildTable();

        // alignment k for source_i in target_j:
        // p_s(k, i|f, e) = p_ts(k, e_i|f_j) / sum_0^J(p_ts(l, e_i|f_j))
        LogTranslationTable<Integer> targetPosteriors = computeTargetPosteriors(sourceRepresentation, targetRepresentation, !initialized);
        // alignment l for target_j in source_i:
        // p_t(l, f_j|e, f) = p_st(l, f_j|e_i) / sum_0^I(p_st(k, f_j|e_i))
        LogTranslationTable<Integer> sourcePosteriors = computeSourcePosteriors(sourceRepresentation, targetRepresentation, !initialized);

        // update expected counts for translation_i:
        // count(f_j, e_i) = p_ts(k, e_i|f_j) * p_s(k,i|f, e)
        for (int i = 0; i < targetRepresentation.length; i++) {
            int target = targetRepresentation[i];
            LogCounter<Integer> currentTargetCounts = new LogCounter<>();
            // Row i holds log posteriors over source positions j for target position i. Keys here
            // are positions, not word ids.
            LogCounter<Integer> sourcePositions = targetPosteriors.getTranslationsOf(i);

            for (int j = 0; j < sourceRepresentation.length; j++) {
                int source = sourceRepresentation[j];

                // Log score of linking positions j and i in both directions: adding the two log
                // posteriors multiplies them. With uniform set, every pair gets 0, a count of one,
                // which is what the first pass counts.
                double score =
                        uniform ? 0
                                : sourcePositions.get(j)
                                        + sourcePosteriors.scoreTranslationPair(j, i);

                expectedSourceCounts.put(source, target, score);
                // Keyed by word id, so a source word that repeats in the sentence lands on a
                // single key in this row.
                currentTargetCounts.put(source, score);
            }

            expectedTargetCounts.addTranslations(target, currentTargetCounts.toMap());
        }

        return Arrays.asList(expectedSourceCounts, expectedTargetCounts);
    }

    /**
     * "Main" M-step method. Compute expected counts for each sentence pair and
     * normalize to get new translation tables.
     * 
     * @param reader
     */
    @Override
    protected void train(ParallelReader reader) throws IOException {
        // Fresh corpus-wide accumulators on every pass. The old tables keep scoring posteriors
        // until the swap below.
        LogTranslationTable<Integer> sourceCorpusCounts = LogTranslationTable.buildReverseTable();
        LogTranslationTable<Integer> targetCorpusCounts = LogTranslationTable.buildTable();

        String[][] nextPair;

        while ((nextPair = reader.getNextPair()) != null) {
            int[] sourceRepresentation =
                    ParallelCorpus.stringToInt(nextPair[0], false);
            int[] targetRepresentation =
                    ParallelCorpus.stringToInt(nextPair[1], false);

            // get expected counts for sourceTable and targetTable
            List<LogTranslationTable<Integer>> expectedCounts =
                    computeExpectedCounts(sourceRepresentation, targetRepresentation, !initialized);
            LogTranslationTable<Integer> sourceCounts = expectedCounts.get(0);
            LogTranslationTable<Integer> targetCounts = expectedCounts.get(1);

            // Add counts to corpus_counts
            sourceCorpusCounts.addTable(sourceCounts);
            targetCorpusCounts.addTable(targetCounts);
        }

        updateTables(sourceCorpusCounts, targetCorpusCounts);
    }

    /**
     * The same pass over a corpus in memory. Its target sentences start with the NULL word, which
     * this model does not use, so it is left out.
     */
    @Override
    protected void train(ParallelCorpus corpus) {
        LogTranslationTable<Integer> sourceCorpusCounts = LogTranslationTable.buildReverseTable();
        LogTranslationTable<Integer> targetCorpusCounts = LogTranslationTable.buildTable();

        for (int[][] pair : corpus) {
            List<LogTranslationTable<Integer>> expectedCounts = computeExpectedCounts(pair[0],
                    Arrays.copyOfRange(pair[1], 1, pair[1].length), !initialized);
            sourceCorpusCounts.addTable(expectedCounts.get(0));
            targetCorpusCounts.addTable(expectedCounts.get(1));
        }

        updateTables(sourceCorpusCounts, targetCorpusCounts);
    }

    private void updateTables(LogTranslationTable<Integer> sourceCorpusCounts,
            LogTranslationTable<Integer> targetCorpusCounts) {
        // Normalizing only after the whole corpus is read turns the summed counts into the new
        // conditional tables.
        sourceCorpusCounts.normalize();
        targetCorpusCounts.normalize();

        // The swap comes after all sentences are counted, so every sentence in a pass is scored
        // against the same old tables.
        translationTable = targetCorpusCounts;
        reverseTranslationTable = sourceCorpusCounts;

        // unsure about best place for this
        initialized = true;
    }

    /**
     * ALign source and generate parallel corpus parameters for translationTable
     * m step of EM
     * 
     * @param sourceRepresentation
     * @param targetRepresentation
     * @return targetPosteriors
     */
    private LogTranslationTable<Integer> computeTargetPosteriors(final int[] sourceRepresentation, final int[] targetRepresentation, final boolean uniform) {
        LogTranslationTable<Integer> alignmentPosteriors =
                LogTranslationTable.buildTable();

        // for target 0, it's P(0|f,e) = 1 - (1 / K + 1).

        // p_s(k, i|f, e) = p_ts(k, e_i|f_j) / sum_0^J(p_ts(l, e_i|f_j))
        final double nullProb = Math.log(1. / (targetRepresentation.length + 1));
        final double alignProb = Arithmetic.logDifference(0, nullProb);

        for (int i = 0; i < targetRepresentation.length; i++) {
            LogCounter<Integer> probs = new LogCounter<>();
            for (int j = 0; j < sourceRepresentation.length; j++) {
                // alignProb is added to every j in the row, so it shifts the whole row equally and
                // leaves the ratios between positions unchanged after normalize. In uniform mode
                // every j scores 0 and gets an equal share.
                final double score =
                        uniform ? 0
                                : translationTable.scoreTranslationPair(sourceRepresentation[j],
                                        targetRepresentation[i])
                                        + alignProb;
                probs.put(j, score);
            }

            probs.normalize();
            alignmentPosteriors.addTranslations(i, probs.toMap());
        }

        return alignmentPosteriors;
    }

    /**
     * Align source and generate parallel corpus parameters for
     * reverseTranslationTable in m step of EM
     * 
     * @param sourceRepresentation
     * @param targetRepresentation
     * @return sourcePosteriors
     */
    private LogTranslationTable<Integer> computeSourcePosteriors(final int[] sourceRepresentation, final int[] targetRepresentation, final boolean uniform) {
        LogTranslationTable<Integer> alignmentPosteriors =
                LogTranslationTable.buildReverseTable();

        final double nullProb = Math.log(1. / (targetRepresentation.length + 1));
        final double alignProb = Arithmetic.logDifference(0, nullProb);

        for (int j = 0; j < sourceRepresentation.length; j++) {
            LogCounter<Integer> probs = new LogCounter<>();
            for (int i = 0; i < targetRepresentation.length; i++) {
                // Same shape as the target posteriors with the directions swapped: one row per
                // source position j over target positions i, scored with the reverse table.
                final double score =
                        uniform ? 0
                                : reverseTranslationTable.scoreTranslationPair(sourceRepresentation[j],
                                        targetRepresentation[i])
                                        + alignProb;
                probs.put(i, score);
            }

            probs.normalize();
            alignmentPosteriors.addTranslations(j, probs.toMap());
        }

        return alignmentPosteriors;
    }

    @Override
    public double scoreTranslationPair(int source, int target) {
        // Sum of log scores, i.e. the product of the forward and reverse probabilities for the
        // pair.
        return translationTable.scoreTranslationPair(source, target)
                + reverseTranslationTable.scoreTranslationPair(source, target);
    }

    @Override
    protected void posteriorAlign(final ParallelReader reader,
            final BufferedWriter writer, final String format,
            double threshold)
            throws IOException {
        // threshold arrives as a probability and is compared in log space. A threshold of 0
        // becomes negative infinity, so every finite score passes.
        threshold = Math.log(threshold);

        int lineNum = 0;

        String[][] nextPair;

        while ((nextPair = reader.getNextPair()) != null) {
            // Incremented before use, so the first sentence pair reaches writeLink as number 1.
            lineNum++;
            String[] sourceWords = nextPair[0];
            String[] targetWords = nextPair[1];

            int[] sourceRepresentation =
                    ParallelCorpus.stringToInt(sourceWords, false);
            int[] targetRepresentation =
                    ParallelCorpus.stringToInt(targetWords, false);

            // Passing false always scores with the trained tables, whatever initialized holds.
            LogTranslationTable<Integer> sourcePosteriors =
                    computeSourcePosteriors(sourceRepresentation,
                            targetRepresentation, false);
            LogTranslationTable<Integer> targetPosteriors =
                    computeTargetPosteriors(sourceRepresentation,
                            targetRepresentation, false);

            for (int j = 0; j < sourceRepresentation.length; j++) {
                for (int i = 0; i < targetRepresentation.length; i++) {

                    // this is a statement of set intersection since the
                    // posterior probabilities are already normalized.
                    double posteriorScore =
                            sourcePosteriors.scoreTranslationPair(j, i)
                                    + targetPosteriors.scoreTranslationPair(j,
                                            i);

                    // A link is written only when the product of both directional posteriors
                    // exceeds the threshold, so it needs weight from both directions. The target
                    // side has no NULL word here, so position i is written as i + 1, the position
                    // that Viterbi alignment gives it.
                    if (posteriorScore > threshold) {
                        writeLink(j, i + 1, format, writer, lineNum);
                    }
                }
            }

            // Outside naacl format each sentence ends with one line break, even when it produced
            // no links.
            if (!format.equals("naacl")) {
                writer.newLine();
            }
        }

        writer.flush();
        System.err.println("log-likelihood: " + logLikelihood);
        // Reset so the next call reports only what accumulates after this one.
        logLikelihood = 0;
    }

    public TranslationTable<Integer> getReverseTranslationTable() {
        return reverseTranslationTable.toRealSpace();
    }

    public LogTranslationTable<Integer> getReverseLogTranslationTable() {
        // Returns the field itself, not a copy, so changes made through it alter this model.
        return reverseTranslationTable;
    }

    /*
     * convenience methods for serialisation etc.
     */

    /**
     * Get an {@code IBM1} model from the IBM1 part of these tables
     * 
     * @return IBM1
     */
    public IBM1 getStandardIBM1() {
        return IBM1.initializeWith(translationTable);
    }

    /**
     * Get a revers {@code IBM1} model
     * 
     * @return reverse IBM1
     */
    public IBM1 getReverseIBM1() {
        return IBM1.initializeWith(reverseTranslationTable);
    }

}
