/*
 * Extends the IBM2 trainer with fertility parameters, kept as a log-space counter keyed by target
 * word id, and with a Mersenne Twister random generator created along with the model.
 */
package fendeZa;

import mibeMex.ParallelCorpus;

import collections.IntLogCounter;
import collections.LogCounter;
import collections.Pair;
import collections.machineTranslation.LogTranslationTable;

import io.ParallelReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.math3.random.MersenneTwister;

public class IBM3 extends IBM2{

    /**
     * Log fertility score per target word id, read directly by scoreFertility.
     */
    protected IntLogCounter fertilityParameters;
    /**
     * Created with the Commons Math MersenneTwister default seeding.
     */
    protected MersenneTwister randomGenerator;

    public IBM3(){
        fertilityParameters = new IntLogCounter();
        randomGenerator = new MersenneTwister();

    }

    private  Pair<LogTranslationTable<Integer>,
                                          HashMap<List<Integer>,LogCounter<Integer>>> computeExpectedCounts
                    (int [] sourceRepresentation, int [] targetRepresentation, boolean uniform, int NULL_ALIGN){
        throw new Error("Unresolved compilation problem: \n\tThis method must return a result of type Pair<LogTranslationTable<Integer>,HashMap<List<Integer>,LogCounter<Integer>>>\n");
    }


    /**
     * Returns the stored log value unchanged; no normalization happens here.
     */
    public double scoreFertility(int targetWord){
        return fertilityParameters.get(targetWord);
    }

    @Override
    protected void train(ParallelReader reader) throws IOException{
        throw new Error("Unresolved compilation problems: \n\tThe method computeExpectedCounts(int[], int[], boolean, int) in the type IBM3 is not applicable for the arguments (int[], int[], boolean)\n\tType mismatch: cannot convert from HashMap<List<Integer>,LogCounter<Integer>> to HashMap<List<Integer>,IntLogCounter>\n");
    }


    @Override
    protected void train(ParallelCorpus corpus){
        throw new Error("Unresolved compilation problems: \n\tThe method computeExpectedCounts(int[], int[], boolean, int) in the type IBM3 is not applicable for the arguments (int[], int[], boolean)\n\tType mismatch: cannot convert from HashMap<List<Integer>,LogCounter<Integer>> to HashMap<List<Integer>,IntLogCounter>\n");
    }


}
