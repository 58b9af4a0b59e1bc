/*
 * Trains IBM1 alignment by variational Bayes. Each of the three training entry points shown first
 * reads the source side of its training data once to count the distinct source word ids, then
 * hands over to the inherited training. The updateParameters override turns the collected counts
 * into the translation table, using the hyperparameter and that count.
 */
package fendeZa;

import mibeMex.ParallelCorpus;

import collections.machineTranslation.LogTranslationTable;

import io.BitextReader;
import io.ParallelReader;
import io.SNTReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;

/**
 * Variational Bayes IBM1.
 * 
 *
 */
public class VBIBM1 extends IBM1 {

    /**
     * Hyper parameter for Dirichlet prior on alignment probabilities associated
     * with translation
     */
    private double translationHyperparameter;
    
    /**
     * Number of unique source words seen in the data
     */
    private int sizeOfSupport;

    /**
     * The hyperparameter is stored as given; no range is checked here.
     */
    public VBIBM1(double translationHyperparameter) {
        this.translationHyperparameter = translationHyperparameter;
    }

    @Override
    protected void updateParameters() {
        // Depends on sizeOfSupport, which the trainModel and runSNTExperiment overrides set
        // first. The normalized counts become the translation table and a fresh count table
        // replaces them.
        translationCountTable.digammaNormalizeWith(translationHyperparameter, sizeOfSupport);
        translationTable = translationCountTable;
        translationCountTable = LogTranslationTable.buildTable();
        logLikelihood = 0;
        initialized = true;
    }
    
    @Override
    public void trainModel(String pathToSNTFile, int iterations,
            boolean inMemory)
            throws FileNotFoundException, IOException {
        // A fresh SNTReader is used because sizeOfSupport closes the reader it is given; the
        // superclass then opens the file again by path.
        sizeOfSupport = sizeOfSupport(new SNTReader(pathToSNTFile));
        super.trainModel(pathToSNTFile, iterations, inMemory);
    }
    
    @Override
    public void trainModel(String pathToSourceL, String pathToTargetL,
            int iterations, boolean inMemory)
            throws IOException, FileNotFoundException {
        sizeOfSupport = sizeOfSupport(new BitextReader(pathToSourceL, pathToTargetL));
        super.trainModel(pathToSourceL, pathToTargetL, iterations, inMemory);
    }
    
    @Override
    public void runSNTExperiment(String pathToTrainingSNTFile, String pathToTestSNTFile,
            int iterations, String format, double threshold)
            throws FileNotFoundException, IOException {
        sizeOfSupport = sizeOfSupport(new SNTReader(pathToTrainingSNTFile));
        super.runSNTExperiment(pathToTrainingSNTFile, pathToTestSNTFile, iterations, format, threshold);
    }
    
    /**
     * Collects the distinct source word ids over all pairs, and the try block closes the reader on
     * return or on an IOException. For example, source sentences 3 5 and 5 7 give the set {3, 5,
     * 7} and a size of 3, and an empty file gives 0.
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
