/*
 * Trains an IBM Model 2 style alignment model by EM. Each alignment is sorted into one of four
 * choices (null, straight, jump left, jump right), and left and right jumps have
 * Poisson-distributed sizes. In one pass of train(ParallelCorpus), computeExpectedCounts scores
 * every source-target position pair and returns per-sentence translation and choice posteriors. It
 * also adds expected jump sizes into the shared leftDistortionSum and rightDistortionSum fields.
 * After the pass, translation and choice counts are normalized and each Poisson mean is
 * re-estimated as expected jump size per source context.
 */
package fendeZa;

import mibeMex.DistortionModel;
import mibeMex.ParallelCorpus;

import collections.IntLogCounter;
import collections.Pair;
import collections.machineTranslation.LogTranslationTable;

import io.ParallelReader;

import java.io.IOException;
import java.util.Map;

import math.Arithmetic;

import org.apache.commons.math3.distribution.AbstractIntegerDistribution;
import org.apache.commons.math3.distribution.PoissonDistribution;

/**
 * This class implements an IBM2 model with Poisson distributed distortions for Machine Translation.
 *
 * @see IBM2
 */
public class PoissonIBM2 extends IBM2 implements DistortionModel {

    /**
     * Poisson over jump size minus one for positive jumps; a new distribution replaces it after
     * each pass.
     */
    protected AbstractIntegerDistribution leftDistortionDistribution;
    /**
     * Same as the left distribution, for negative jumps.
     */
    protected AbstractIntegerDistribution rightDistortionDistribution;
    /**
     * Log probabilities of the four choice codes below.
     */
    protected IntLogCounter choiceDistribution;
    /**
     * Log of the expected total of shifted left jump sizes in the current pass; train resets it to
     * negative infinity, that is zero.
     */
    protected double leftDistortionSum;
    protected double rightDistortionSum;

    /**
     * Choice codes used as keys in choiceDistribution and the choice expectations.
     */
    private final int NULL_ALIGN = 0;
    private final int STRAIGHT_ALIGN = 1;
    private final int LEFT_ALIGN = 2;
    private final int RIGHT_ALIGN = 3;
    /**
     * Jump returned for target position 0; it selects NULL_ALIGN.
     */
    private final int NULL_JUMP = Integer.MIN_VALUE;

    /**
     * Both sides start with the same mean; the empty choice distribution is only read once
     * initialized is set.
     */
    public PoissonIBM2(double poissonMean){
        leftDistortionDistribution = new PoissonDistribution(poissonMean);
        rightDistortionDistribution = new PoissonDistribution(poissonMean);
        choiceDistribution = new IntLogCounter();
    }

    public PoissonIBM2(){
        this(1.0);
    }

    /**
     * Accepts only strictly positive values for both hyperparameters and throws
     * IllegalArgumentException otherwise.
     */
    public void setGammaParameters(double alpha, double beta) throws IllegalArgumentException{
        if(alpha <= 0.0)
            throw new IllegalArgumentException("The hyperparameter alpha needs to be positive!");
        if(beta <= 0.0)
            throw new IllegalArgumentException("The hyperparameter beta needs to be positive!");

    }
    /**
     * Implements the DistortionModel interface method computeDistortion. Because the Poisson model has no max distortion
     * the distortion is not clipped.
     * @param sourcePos the position in the source
     * @param targetPos the position in the target
     * @param sourceLength the length of source sentence
     * @param targetLength the length of the target sentence
     * @see DistortionModel
     */
    @Override
    public int computeDistortion(int sourcePos, int targetPos, int sourceLength, int targetLength){
        if(targetPos==0)
            return NULL_JUMP;
        // Positive when the target position lies left of sourcePos + 1. Example: sourcePos 2 gives
        // 0 at targetPos 3 (straight), 2 at targetPos 1 (left) and -1 at targetPos 4 (right).
        return sourcePos+1-targetPos;
    }

    private int computeContextCounts(ParallelCorpus corpus){
        // Sums source length minus one over all pairs, the number of contexts the Poisson means
        // are averaged over; lengths 4 and 6 give 3 + 5 = 8.
        int contexts = 0;
        for(int[][] pair : corpus){
            contexts += pair[0].length-1;
        }
        return contexts;
    }

    private Pair<LogTranslationTable<Integer>,IntLogCounter> computeExpectedCounts(int[] sourceRepresentation, int[] targetRepresentation, boolean uniform){
        LogTranslationTable<Integer> translationExpectations = LogTranslationTable.buildTable();
        IntLogCounter choiceExpectations = new IntLogCounter();
        int sourceLength = sourceRepresentation.length;
        int targetLength = targetRepresentation.length-1;
        for(int sourcePos = 0; sourcePos < sourceRepresentation.length; sourcePos++){
            int source = sourceRepresentation[sourcePos];
            IntLogCounter targetExpectations = new IntLogCounter();
            IntLogCounter currentChoiceExpectations = new IntLogCounter();
            IntLogCounter currentLeftDistortionExpectations = new IntLogCounter();
            IntLogCounter currentRightDistortionExpectations = new IntLogCounter();

            // Every target position, including the null slot 0, competes for this source word.
            for(int targetPos = 0; targetPos < targetRepresentation.length; targetPos++){
                int target = targetRepresentation[targetPos];
                int distortion = computeDistortion(sourcePos, targetPos, sourceLength, targetLength);
                double score = scoreTranslationPair(source,target)+scoreDistortion(sourcePos, targetPos, sourceLength, targetLength);
                targetExpectations.put(target, score);
                // Each score is also filed under its choice code, and left and right jumps under
                // their size minus one, so a jump of 1 is counted as 0.
                if(distortion == NULL_JUMP)
                    currentChoiceExpectations.put(NULL_ALIGN, score);
                else if(distortion==0)
                    currentChoiceExpectations.put(STRAIGHT_ALIGN, score);
                else if(distortion>0){
                    currentChoiceExpectations.put(LEFT_ALIGN, score);
                    currentLeftDistortionExpectations.put(distortion-1,score);                 
                } else {
                    currentChoiceExpectations.put(RIGHT_ALIGN, score);
                    currentRightDistortionExpectations.put(Math.abs(distortion)-1,score);
                }
            }
            // Subtracting the log total turns scores into log posteriors for this source word; the
            // total itself, the log marginal, feeds the likelihood.
            double translationTotal = targetExpectations.getTotal();
            logLikelihood+=translationTotal;
            for(Map.Entry<Integer,Double> entry: targetExpectations.entrySet()){
                int target = entry.getKey();
                translationExpectations.put(source,target,entry.getValue()-translationTotal);
            }
            // Choice posteriors are normalized over all four codes together.
            double choiceTotal = currentChoiceExpectations.getTotal();
            for(Map.Entry<Integer,Double> entry: currentChoiceExpectations.entrySet()){
                choiceExpectations.put(entry.getKey(),entry.getValue()-choiceTotal);
            }
            // Left and right posteriors are each normalized within their own side, so they
            // describe jump size given the direction.
            double leftTotal = currentLeftDistortionExpectations.getTotal();
            for(Map.Entry<Integer,Double> entry: currentLeftDistortionExpectations.entrySet()){
                // Adds size times posterior in log space as log(size) plus log posterior; a
                // shifted size of 0 gives log 0, negative infinity, which adds nothing. Example:
                // posteriors 0.5 on sizes 1 and 2 add 0.5 + 1.0 = 1.5.
                leftDistortionSum = Arithmetic.logAdd(leftDistortionSum,Math.log(entry.getKey())+entry.getValue()-leftTotal);
            }
            double rightTotal = currentRightDistortionExpectations.getTotal();
            for(Map.Entry<Integer,Double> entry: currentRightDistortionExpectations.entrySet()){
                rightDistortionSum = Arithmetic.logAdd(rightDistortionSum,Math.log(entry.getKey())+entry.getValue()-rightTotal);
            }
        }
        // Only translation and choice counts are returned; the jump sums stay in the fields, so
        // train resets them before its loop.
        return Pair.buildPairFrom(translationExpectations,choiceExpectations);
    }

    /**
     * Implements the EM training for the Poisson IBM2 model using {@link ParallelReader}.
     * @param reader reader for parallel corpus
     */
    @Override
    protected void train(ParallelReader reader) throws IOException{
        // Reads the whole parallel corpus into memory, then runs one in-memory pass.
        ParallelCorpus corpus = ParallelCorpus.readCorpus(reader);
        train(corpus);
    }

    /**
     * Implements the EM training for the Poisson IBM2 model using {@link ParallelCorpus}.
     * @param corpus parallel corpus
     */
    @Override
    protected void train(ParallelCorpus corpus){
        LogTranslationTable<Integer> translationExpectations = LogTranslationTable.buildTable();
        IntLogCounter choiceExpectations = new IntLogCounter();
        // Negative infinity is log 0, the empty sum that the logAdd calls build on.
        leftDistortionSum = Double.NEGATIVE_INFINITY;
        rightDistortionSum = Double.NEGATIVE_INFINITY;
        // Log of the context count, so dividing the jump sums by it becomes a subtraction.
        double contexts = Math.log(computeContextCounts(corpus));
        for(int [][] pair: corpus){
            int [] sourceRepresentation = pair[0];
            int [] targetRepresentation = pair[1];
            Pair<LogTranslationTable<Integer>,IntLogCounter> expectations = computeExpectedCounts(sourceRepresentation,
                                                                                                  targetRepresentation,
                                                                                                  !initialized);
            translationExpectations.addTable(expectations._0);
            choiceExpectations.putAll(expectations._1.toMap());
        }
        translationExpectations.normalize();
        translationTable = translationExpectations;
        // New mean = expected shifted jump total / contexts; for example, a left total of 12 over
        // 8 contexts gives mean 1.5. PoissonDistribution rejects a mean that is not strictly
        // positive.
        leftDistortionDistribution = buildDistortionDistribution(Math.exp(computeDistortionMLE(leftDistortionSum,contexts)));
        rightDistortionDistribution = buildDistortionDistribution(Math.exp(computeDistortionMLE(rightDistortionSum,contexts)));
        choiceExpectations.normalize();
        choiceDistribution = choiceExpectations;
        // Printed before the reset so it reports this pass; initialized is set last, so the whole
        // first pass uses the constant distortion score.
        System.out.println("Training LogLikelihood: "+logLikelihood);
        logLikelihood = 0;
        initialized = true;
    }

    /**
     * The distribution of the shifted jump sizes with the estimated mean.
     */
    protected AbstractIntegerDistribution buildDistortionDistribution(double mean){
        // Subclasses can override this to use another integer distribution with the estimated
        // mean.
        return new PoissonDistribution(mean);
    }

    private double computeDistortionMLE(double distortionCount, double observations){
        // Division in log space: log(sum) - log(contexts).
        return distortionCount-observations;
    }

    /**
     * Implements the distortion scoring for the PoissonIBM2 model:
     * if targetPos == 0 then score[NULL_ALIGN]
     * else if d == 0 then score[STRAIGHT_ALIGN]
     * else if d > 0 then score[LEFT_ALIGN] + log Poisson_left(d - 1)
     * else score[RIGHT_ALIGN] + log Poisson_right(|d| - 1)
     * as the distributions count the jump size minus one
     */
    @Override
    public double scoreDistortion(int sourcePos, int targetPos, int sourceLength, int targetLength){
        // Until the first pass ends, every pair gets the same constant, which shifts every target
        // score for a source word alike and so cancels in that word's normalization.
        if(!initialized){
            return 1.0;
        }
        int distortion = computeDistortion(sourcePos, targetPos, sourceLength, targetLength);
        if(distortion == NULL_JUMP)
            return choiceDistribution.get(NULL_ALIGN);
        else if(distortion==0)
            return choiceDistribution.get(STRAIGHT_ALIGN);
        else if(distortion>0)
            return choiceDistribution.get(LEFT_ALIGN)+leftDistortionDistribution.logProbability(distortion-1);
        else
            return choiceDistribution.get(RIGHT_ALIGN)+rightDistortionDistribution.logProbability(Math.abs(distortion)-1);
    }
    
    public double availableLeftDistortionMass(int targetPos, PoissonDistribution distribution){
        // Log of the Poisson CDF at computeDistortion(0, targetPos, ...), which is 1 - targetPos
        // for nonzero targetPos; computeDistortion never reads the lengths.
        return Math.log(distribution.cumulativeProbability(computeDistortion(0,targetPos,0,0)));
    }

    public double availableRightDistortionMass(int targetPos, int sourceLength, PoissonDistribution distribution){
        // Same, using the jump from source position targetPos to target position sourceLength - 1,
        // which is targetPos + 2 - sourceLength unless sourceLength is 1.
        return Math.log(distribution.cumulativeProbability(computeDistortion(targetPos,sourceLength-1,0,0)));
    }

    /**
     * Jump sizes have no bound here, so the requested maximum is ignored.
     */
    @Override
    public void setMaxDistortion(int maxDistortion){}

}
