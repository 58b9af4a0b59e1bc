package fendeZa;

import mibeMex.ParallelCorpus;

import collections.IntLogCounter;
import collections.machineTranslation.LogTranslationTable;

import io.BitextReader;
import io.ParallelReader;
import io.SNTReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;

/**
 * This class is a variational bayes version of the IBM2Liang model. Before each training iteration, a
 * Dirichlet smoothing is applied to the correct number of sufficient statistics before normalization.
 *
 */
public class LiangVBIBM2 extends IBM2Liang {
    private double translationPrior;
    private double distortionPrior;
    private int sizeOfSupport;

    /**
     * The implicit IBM2Liang() call first builds the distortion counters with maxDistortion 5. The
     * setter then replaces that value before training builds the uniform table.
     */
    public LiangVBIBM2(double translationPrior, double distortionPrior, int maxDistortion){
        setTranslationPrior(translationPrior);
        setDistortionPrior(distortionPrior);
        setMaxDistortion(maxDistortion);
    }

    @Override
    protected void updateParameters(){
        // Translation smoothing also takes the number of distinct source ids. trainModel and
        // runSNTExperiment set it, and it is 0 before then.
        translationCountTable.digammaNormalizeWith(translationPrior,sizeOfSupport);
        translationTable = translationCountTable;
        translationCountTable = LogTranslationTable.buildTable();
        logLikelihood = 0;
        initialized = true;
        // The distortion prior is applied without a support size.
        distortionExpectations.digammaNormalizeWith(distortionPrior);
        distortionTable = distortionExpectations;
        distortionExpectations = new IntLogCounter();
    }

    /**
     * Get the Dirichlet prior to be used for smoothing the translation table
     * @return the translation prior
     */
    public double getTranslationPrior() {
        return translationPrior;
    }

    /**
     * Set the Dirichlet prior to be used for smoothing the translation table
     * @param translationPrior
     */
    @Override
    public void setTranslationPrior(double translationPrior) {
        this.translationPrior = translationPrior;
    }

    /**
     * Get the Dirichlet prior to be used for smoothing the distortion table
     * @return the distortion prior
     */    
    public double getDistortionPrior() {
        return distortionPrior;
    }

    /**
     * Set the Dirichlet prior to be used for smoothing the distortion table
     * @param distortionPrior
     */
    public void setDistortionPrior(double distortionPrior) {
        this.distortionPrior = distortionPrior;
    }
    /**
     * Trains a model. During training the model is initialized with uniform distributions. The user must specify the
     * number of iterations. The training can be carried out on disk or in memory.
     * @param pathToSNTFile Path to a parallel corpus in sentence-number-text format
     * @param iterations Number of iterations of EM
     * @param inMemory Whether the training is done in memory or on disk
     * @throws FileNotFoundException
     * @throws IOException
     */

    @Override
    public void trainModel(String pathToSNTFile, int iterations, boolean inMemory) throws FileNotFoundException, IOException{
        // An extra full pass over the file, so sizeOfSupport is set before any parameter update
        // reads it.
        sizeOfSupport = sizeOfSupport(new SNTReader(pathToSNTFile));
        super.trainModel(pathToSNTFile,iterations,inMemory);
    }

    @Override
    public void trainModel(String pathToSourceL, String pathToTargetL, int iterations, boolean inMemory) throws IOException, FileNotFoundException{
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
     * Counts distinct source word ids, converted with the same false flag the training pass uses
     * for the source side.
     */
    private int sizeOfSupport(ParallelReader reader) throws IOException{
        HashSet<Integer> support = new HashSet<Integer>();
        String [][] pair;
        try(reader){
            while((pair=reader.getNextPair())!=null){
                for(int word: ParallelCorpus.stringToInt(pair[0],false))
                    support.add(word);
            }
        }
        return support.size();   
    }

}
