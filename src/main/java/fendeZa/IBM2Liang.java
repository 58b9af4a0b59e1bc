/*
 * Trains an IBM Model 2 style word-alignment model by EM, in log space, where the alignment
 * probability depends only on a clipped jump. The jump is between a target position and the
 * position expected from the source position and the two sentence lengths. In each pass,
 * computeExpectedCounts scores every source-target position pair with the inherited translation
 * score plus scoreDistortion. It turns those scores into log posteriors per source word and adds
 * them into translationCountTable and distortionExpectations. updateParameters then normalizes
 * both count tables, makes them the live tables and starts fresh counters, so the counters must be
 * filled before that swap.
 */
package fendeZa;

import mibeMex.DistortionModel;
import mibeMex.ParallelCorpus;

import collections.IntLogCounter;
import collections.machineTranslation.LogTranslationTable;

import io.ParallelReader;

import java.io.IOException;
import java.util.Map;

/**
 * This class implements the IBM2Liang model for Machine Translation.
 * 
 * @see DistortionModel
 * @see IBM2
 **/
public class IBM2Liang extends IBM2 implements DistortionModel{

    /**
     * Log probability of each clipped jump and of NULL_JUMP; read by scoreDistortion and replaced
     * at the end of every pass.
     */
    protected IntLogCounter distortionTable;
    /**
     * Log expected jump counts gathered during the current pass; updateParameters normalizes them
     * into distortionTable.
     */
    protected IntLogCounter distortionExpectations;
    private int maxDistortion;
   
    /**
     * Key for alignments to target position 0; Integer.MIN_VALUE lies outside [-maxDistortion,
     * maxDistortion] for any non-negative bound, so it never collides with a real jump.
     */
    protected final int NULL_JUMP = Integer.MIN_VALUE;   

    public IBM2Liang(){
        // Clipping at 5 gives 12 distortion outcomes, counting NULL_JUMP.
        this(5);
    }

    public IBM2Liang(int maxDistortion){
        distortionTable = new IntLogCounter();
        distortionExpectations = new IntLogCounter();
        setMaxDistortion(maxDistortion);
    }

    @Override
    public void setMaxDistortion(int maxDistortion){
        this.maxDistortion = maxDistortion;
    }

    /**
     * Computes the distortion, clipped to [-maxDistortion, maxDistortion]. Assumes 0 based positions
     * @param sourcePos the position in the source
     * @param targetPos the position in the target
     * @param sourceLength the length of source sentence
     * @param targetLength the length of the target sentence
     * @return the clipped distortion, or NULL_JUMP if targetPos is 0
     */
    @Override
    public int computeDistortion(int sourcePos, int targetPos, int sourceLength, int targetLength){
        if(targetPos==0)
            return NULL_JUMP;
        // Source positions 1..sourceLength are spread over the targetLength - 1 non-null slots,
        // and the int cast truncates. Example: sourcePos 1, sourceLength 4, targetLength 9 gives 2
        // * 8/4 = 4, so targetPos 5 yields a jump of 1.
        int distortion= targetPos - (int) ((sourcePos + 1) * ((double)(targetLength - 1) / sourceLength));
        // Out-of-range jumps keep their sign: with maxDistortion 5, a raw jump of -8 becomes -5.
        return (int) (Math.abs(distortion) <= maxDistortion ? distortion : Math.signum(distortion) * maxDistortion);
    }

    @Override
    protected void updateParameters(){
        // The pass's expected counts become the new translation table, and an empty count table
        // follows so the next pass accumulates from zero.
        translationCountTable.normalize();
        translationTable = translationCountTable;
        translationCountTable = LogTranslationTable.buildTable();
        // Setting initialized stops later train calls from reseeding the uniform distortion table.
        logLikelihood = 0;
        initialized = true;
        // Distortion expectations go through the same normalize, swap and reset sequence.
        distortionExpectations.normalize();
        distortionTable = distortionExpectations;
        distortionExpectations = new IntLogCounter();
    }

    /**
     * Performs EM training using {@link ParallelReader}
     * @param reader reader for parallel corpus
     */
    @Override
    protected void train(ParallelReader reader) throws IOException {
        if(!initialized) {
            // Uniform start over the 2*maxDistortion+1 clipped jumps plus NULL_JUMP; with
            // maxDistortion 5, each of the 12 outcomes gets log(1/12).
            int numDistortions = 2*maxDistortion+2;
            distortionTable.put(NULL_JUMP,Math.log(1.0/numDistortions));
            for(int i= -maxDistortion; i<=maxDistortion; i++)
                distortionTable.put(i, Math.log(1.0/numDistortions));
        }
        String [][] nextPair;
        while((nextPair=reader.getNextPair())!=null){
            int [] sourceRepresentation = ParallelCorpus.stringToInt(nextPair[0],false);
            int [] targetRepresentation = ParallelCorpus.stringToInt(nextPair[1],true);
            computeExpectedCounts(sourceRepresentation,targetRepresentation);
        }
        // Printed before updateParameters resets it, so it reports the total of this pass.
        System.out.println("Training LogLikelihood: "+logLikelihood);
        updateParameters();
    }


    /**
     * Performs EM training using {@link ParallelCorpus}
     * @param corpus parallel corpus
     */
    @Override
    protected void train(ParallelCorpus corpus){
        if(!initialized) {
            // Same uniform seeding as the streaming overload; here the pairs are already integer
            // arrays.
            int numDistortions = 2*maxDistortion+2;
            distortionTable.put(NULL_JUMP,Math.log(1.0/numDistortions));
            for(int i= -maxDistortion; i<=maxDistortion; i++)
                distortionTable.put(i, Math.log(1.0/numDistortions));
        }
        for(int [][] pair: corpus){
            int [] sourceRepresentation = pair[0];
            int [] targetRepresentation = pair[1];
            computeExpectedCounts(sourceRepresentation,targetRepresentation);
        }
        System.out.println("Training LogLikelihood: "+logLikelihood);
        updateParameters();
    }

    @Override
    protected void computeExpectedCounts(int [] sourceRepresentation, int [] targetRepresentation){
        int sourceLength = sourceRepresentation.length;
        int targetLength = targetRepresentation.length;

        // Each source position is aligned to one target position, with target position 0 as the
        // null slot, and posteriors are normalized separately for every source word.
        for(int j=0; j<sourceLength; j++){
            int source = sourceRepresentation[j];
            IntLogCounter targetTranslationCounts = new IntLogCounter();
            IntLogCounter distortionCounts = new IntLogCounter();
            for(int i=0; i<targetLength; i++){
                int target = targetRepresentation[i];
                int distortion = computeDistortion(j, i, sourceLength, targetLength);
                // Both parts are log probabilities, so adding them multiplies translation and
                // distortion probabilities.
                double score = scoreTranslationPair(source,target)+scoreDistortion(j, i, sourceLength, targetLength);
                // Keyed by jump, so target positions clipped to the same value land on one key.
                distortionCounts.put(distortion,score);
                targetTranslationCounts.put(target, score);
            }
            double translationTotal = targetTranslationCounts.getTotal();
            // The total is the log of the summed joint scores over all target positions, the log
            // marginal of this source word.
            logLikelihood+=translationTotal;
            for(Map.Entry<Integer,Double> entry: targetTranslationCounts.entrySet()){
                // Subtracting the total gives each target word's log posterior for this source
                // word, so one source word contributes probability mass summing to one.
                translationCountTable.put(source,entry.getKey(),entry.getValue()-translationTotal);
            }
            double distortionTotal = distortionCounts.getTotal();
            for(Map.Entry<Integer,Double> entry: distortionCounts.entrySet()){
                // Distortion posteriors are normalized the same way before they join the
                // corpus-wide expectations.
                distortionExpectations.put(entry.getKey(),entry.getValue()-distortionTotal);
            }
        }
    }

    /**
     * Counts leading source positions whose jump is at or above the upper bound. Jumps fall as
     * sourcePos grows, so these positions form a run from 0, and the loop stops at the first one
     * below it.
     */
    private int positionsWithMaxDistortion(int targetPos, int sourceLength, int targetLength){
        int sourcePos=0;
        while(computeDistortion(sourcePos, targetPos, sourceLength, targetLength)>=maxDistortion){
            sourcePos++;
        }
        return sourcePos;
    }

    /**
     * Mirrors positionsWithMaxDistortion, walking back from the last source position and counting
     * the run clipped to -maxDistortion.
     */
    private int positionsWithMinDistortion(int targetPos, int sourceLength, int targetLength){
        int sourcePos=sourceLength-1;
        int coveredPositions=0;
        while(computeDistortion(sourcePos, targetPos, sourceLength, targetLength)<=-maxDistortion){
            sourcePos--;
            coveredPositions++;

        }
        return coveredPositions;
    }

    /**
     * Implements the distortion scoring for the IBM2Liang model:
     * score[d(targetPos|sourcePos,nS,nT)], where d is NULL_JUMP if targetPos == 0;
     * if |d(targetPos|sourcePos,nS,nT)| == maxDistortion the score is additionally multiplied by
     * 1/[# sourcePos with the same clipped distortion]
     */
    @Override
    public double scoreDistortion(int sourcePos, int targetPos, int sourceLength, int targetLength){
        int distortion = computeDistortion(sourcePos, targetPos, sourceLength, targetLength);
        double uniformOverMaxDistortions = 0.0;
        // A bound value stands for several source positions, so its probability is split evenly
        // among them. Example: if three leading positions all get +5, each scores
        // distortionTable[5] + log(1/3).
        if(distortion==maxDistortion){
            uniformOverMaxDistortions = Math.log(1/(double)(positionsWithMaxDistortion(targetPos, sourceLength, targetLength)));
        } else if (distortion == -maxDistortion){
            uniformOverMaxDistortions = Math.log(1/(double)(positionsWithMinDistortion(targetPos, sourceLength, targetLength)));
        }
        // Unclipped jumps and NULL_JUMP add log 1 = 0, so they score exactly their table entry.
        return distortionTable.get(distortion)+uniformOverMaxDistortions;
    }
}
