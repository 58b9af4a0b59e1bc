/*
 * Trains IBM2 alignment by variational Bayes, with one prior for translation and one for
 * distortion. Before the inherited training runs, each of the three entry points shown counts the
 * distinct source word ids in its training data. The updateParameters override normalizes the
 * translation counts with the translation prior and that count, and each distortion expectation
 * with the distortion prior. It then installs both as the current tables and starts empty
 * accumulators.
 */
package fendeZa;

import mibeMex.ParallelCorpus;

import collections.machineTranslation.LogTranslationTable;

import io.BitextReader;
import io.ParallelReader;
import io.SNTReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Variational Bayes IBM2.
 * 
 *
 */
public class VBIBM2 extends IBM2 {

    /**
     * Hyper parameter for prior on alignment probabilities associated with
     * translation
     */
    private double translationPrior;

    /**
     * Hyper parameter for prior on alignment probabilities associated with
     * distortion
     */
    private double distortionPrior;

    /**
     * Private and set only by the trainModel overloads and runSNTExperiment below. Any other
     * training path leaves it at 0.
     */
    private int sizeOfSupport;

    public VBIBM2(double translationPrior, double distortionPrior) {
        setTranslationPrior(translationPrior);
        setDistortionPrior(distortionPrior);
    }

    @Override
    protected void updateParameters() {
        // The translation counts are normalized with the prior and the distinct source count, then
        // become the translation table, so the next pass fills a fresh table.
        translationCountTable.digammaNormalizeWith(translationPrior, sizeOfSupport);
        translationTable = translationCountTable;
        translationCountTable = LogTranslationTable.buildTable();

        logLikelihood = 0;
        initialized = true;

        // Each distortion expectation is normalized in place with the distortion prior alone,
        // without the support size. The whole map then becomes the distortion table, and a new
        // empty map collects the next pass.
        distortionExpectations.forEach((k, v) -> v.digammaNormalizeWith(distortionPrior));
        distortionTable = distortionExpectations;
        distortionExpectations = new HashMap<>();

    }

    /**
     * This overrides the inherited setter, so the call in the constructor stores the value in this
     * class's own field, which updateParameters reads.
     */
    @Override
    public void setTranslationPrior(double translationPrior) {
        this.translationPrior = translationPrior;
    }

    public void setDistortionPrior(double distortionPrior) {
        this.distortionPrior = distortionPrior;
    }

    @Override
    public void trainModel(String pathToSNTFile, int iterations,
            boolean inMemory)
            throws FileNotFoundException, IOException {
        sizeOfSupport = sizeOfSupport(new SNTReader(pathToSNTFile));
        super.trainModel(pathToSNTFile, iterations, inMemory);
    }

    @Override
    public void trainModel(String pathToSourceL, String pathToTargetL, int iterations,
            boolean inMemory)
            throws IOException, FileNotFoundException {
        sizeOfSupport = sizeOfSupport(new BitextReader(pathToSourceL, pathToTargetL));
        super.trainModel(pathToSourceL, pathToTargetL, iterations, inMemory);
    }

    @Override
    public void runSNTExperiment(String pathToTrainingSNTFile, String pathToTestSNTFile,
            int iterations, String format, double threshold)
            throws FileNotFoundException, IOException {
        // The experiment trains without trainModel, so it reads the support size itself.
        sizeOfSupport = sizeOfSupport(new SNTReader(pathToTrainingSNTFile));
        super.runSNTExperiment(pathToTrainingSNTFile, pathToTestSNTFile, iterations, format, threshold);
    }

    /**
     * Counts as in VBIBM1: the distinct source ids across all pairs, with the reader closed
     * afterwards. For example, source sentences 2 2 and 4 give a size of 2.
     */
    private int sizeOfSupport(ParallelReader reader) throws IOException {
        HashSet<Integer> support = new HashSet<>();
        String[][] pair;
        try (reader) {
            while ((pair = reader.getNextPair()) != null) {
                for (int word : ParallelCorpus.stringToInt(pair[0], false)) {
                    support.add(word);
                }
            }
        }
        return support.size();
    }
}
