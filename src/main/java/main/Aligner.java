/*
 * Command-line entry point that parses options with JSAP, checks them, then trains one of several
 * word alignment models and writes the alignments and, if asked, the translation tables. main
 * works in three phases. First it registers every option on one JSAP parser. Then it reads the
 * parsed values into local variables and rejects bad combinations through a single else-if chain.
 * Finally it dispatches on the lowercased model name to one of six branches. Each branch builds
 * its aligner, may initialise its tables, trains on one .snt file or two plain files, aligns
 * unless only tables are wanted, and then decodes word ids to write the translation table.
 */
package main;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;

import fendeZa.AugmentedIBM1;
import fendeZa.FrequencyIBM1;
import fendeZa.GeometricIBM2;
import fendeZa.HMMAligner;
import fendeZa.IBM1;
import fendeZa.IBM2;
import fendeZa.IBM2Liang;
import fendeZa.LiangVBIBM2;
import fendeZa.PoissonIBM2;
import fendeZa.SymmetricIBM1;
import fendeZa.VBIBM1;
import fendeZa.VBIBM2;

import io.BitextReader;
import io.GizaUtils;
import io.ParaphraseTableUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mainUtils.InputChecker;

/**
 * Holds only the static entry point; it keeps no state of its own between runs.
 */
public class Aligner {

	/**
	 * Exit statuses seen from this method: -1 when option registration fails, 0 after any failed
	 * check, after help, after a .snt test or tracking run, or on a missing file, and -2 on other
	 * read errors; otherwise it returns normally once the chosen branch finishes.
	 */
	public static void main(String[] args) {

		// Every option is registered here before parse is called. The id given as the first
		// constructor argument (for example "iter", "M", "min") is the key used later to read the
		// value back, not the command-line flag.
		JSAP commandLineParser = new JSAP();
		// Accepted model names, matched after lowercasing. The dispatch below uses substring
		// tests, so branch order matters: "vbibm1" contains "ibm1" and goes to the IBM1 branch,
		// while "freq-ibm1" is excluded there explicitly.
		List<String> validModels = Arrays.asList(new String[]{"ibm1","freq-ibm1","agree","para","ibm2","ibm2-annealed","liang-ibm2","poisson-ibm2","geometric-ibm2","hmm","vbibm1","vbibm2","liang-vbibm2"});
		// Compared against the lowercased --format value, so the default "Moses" becomes "moses"
		// and passes, and "TALP" or "Naacl" match as well.
		List<String> validFormats = Arrays.asList("moses","talp","naacl");
		// Passed to every printHelp call as the usage line shown with the option list.
		String usage = "java -jar Aligner.jar";
		
		// JSAP throws JSAPException if a parameter cannot be registered; the message is printed
		// and the program exits with -1 before any argument is parsed.
		try {
			
			// Read back into method; the default "ibm1" selects the plain IBM1 branch when --model
			// is omitted.
			FlaggedOption model = new FlaggedOption("model")
				.setStringParser(JSAP.STRING_PARSER).setShortFlag('m').setLongFlag("model")
				.setDefault("ibm1");
			model.setHelp("This option can be used to specify the model which will be used to do the alignment."+
					" If this option is not set, the standard IBM1 model will be used. "+
					"The same effect can be achieved by explicitly specifying the argument \"ibm1\". "+
					"Use \"agree\" for training with alignment by agreement (Liang et al., 2006). "+
					"The model has to be one of "+validModels);
			commandLineParser.registerParameter(model);
			
			// Read back into iterations. It must be at least 1, and it also supplies the annealing
			// iteration count when --annealing-iterations stays at 0.
			FlaggedOption iter = new FlaggedOption("iter")
				.setStringParser(JSAP.INTEGER_PARSER).setShortFlag('i').setLongFlag("iterations")
				.setDefault("5");
			iter.setHelp("This option specifies the number of training cycles the model will perform before outputting the alignments."
					+ " If you are using an annealed model this will specify the iterations run per temperature.");
			commandLineParser.registerParameter(iter);
			
			// Has no default, so this path should be given whenever --tables or --tables-only is
			// used. It is read as a vocabulary file with --snt and as a decoding table with plain
			// files.
			FlaggedOption sourceCode = new FlaggedOption("sourceCode")
				.setLongFlag("source-code").setStringParser(JSAP.STRING_PARSER);
			sourceCode.setHelp("Specifies the path to the source decoding table. Only needed if the translation table "
						+"shall be output"
						+"along with the alignments.");
			commandLineParser.registerParameter(sourceCode);
			
			FlaggedOption targetCode = new FlaggedOption("targetCode")
				.setLongFlag("target-code").setStringParser(JSAP.STRING_PARSER);
			targetCode.setHelp("Specifies the path to the target decoding table. Only needed if the translation table "
						+"shall be output"
						+"along with the alignments.");
			commandLineParser.registerParameter(targetCode);
			
			// Read back into delay and passed only to AugmentedIBM1.trainModel in the para branch.
			FlaggedOption paraDelay = new FlaggedOption("para-delay")
				.setLongFlag("para-delay")
				.setStringParser(JSAP.INTEGER_PARSER).setDefault("0");
			paraDelay.setHelp("Specfies how many rounds of EM shall be run before the paraphrasing module is used. "
						+"The specified number of rounds are then run with standard EM only. "
						+"This option only takes effect when --model is para.");
			commandLineParser.registerParameter(paraDelay);
			
			// Read back into lambda; only the para branch passes it on.
			FlaggedOption interpolation = new FlaggedOption("interpolation")
				.setLongFlag("interpolation")
				.setStringParser(JSAP.DOUBLE_PARSER).setDefault("0.5");
			interpolation.setHelp("Sets the interpolation parameter for the model that uses both IBM1 estimates " +
						"and paraphrase probabilities (para). " +
						"The value of this option determines how much weight is given to the standard " +
						"IBM1 estimates. " +
						"This option only takes effect when --model is para");
			commandLineParser.registerParameter(interpolation);
			
			// Note the key mapping: this option is read into the variable threshold, which goes to
			// para training, whereas --threshold is read into posteriorThreshold and used for
			// decoding.
			FlaggedOption min = new FlaggedOption("min")
				.setStringParser(JSAP.DOUBLE_PARSER).setLongFlag("min")
				.setDefault("0");
			min.setHelp("Specifies a lower for paraphrase probabilities that paraphrases need to achieve "
						+"in order to be considered"
						+"for the interpolation. "
						+"This will drastically reduce the number of paraphrases considered "
						+"and hence speed up the training process. "
						+"Setting this option, even to a low value, "
						+"is thus highly recommended "
						+"when using --model para. "
						+"It will have no effect on the other models.");
			commandLineParser.registerParameter(min);
			
			FlaggedOption numberOfMeanings = new FlaggedOption("M")
				.setStringParser(JSAP.INTEGER_PARSER).setShortFlag('M')
				.setDefault("0");
			numberOfMeanings.setHelp("The options specifies the number of meanings used by the meaning-base aligner. "+
									"It is mandatory if the meaning-based aligner is used and has no effect otherwise.");
			commandLineParser.registerParameter(numberOfMeanings);
			
			// Read back into initialIterations: the number of IBM1 rounds used to initialise the
			// translation table for the IBM2 variants, and for HMM on .snt input, when neither
			// uniform nor random initialisation is requested.
			FlaggedOption ibm1 = new FlaggedOption("ibm1")
				.setStringParser(JSAP.INTEGER_PARSER).setLongFlag("ibm1")
				.setDefault("5");
			ibm1.setHelp("This option specifies the number of ibm1 iterations to be run before " +
							"more evolved alignment models, " +
							"like ibm2 or "+
							" frequency IBM1 " +
							"take over.");
			commandLineParser.registerParameter(ibm1);
			
			// The string "None" is the unset marker. It is turned into a null test path after
			// parsing, and only the .snt branches of the non-para models look at that path.
			FlaggedOption testFile = new FlaggedOption("test-file")
				.setStringParser(JSAP.STRING_PARSER).setLongFlag("test-file")
				.setDefault("None");
			testFile.setHelp("Read a test file in SNT format. "+
							"This file may be different from the training file. "+
							"This can be done for purposes of test and training set separation "+
							"that some challenges require. "+
							"Keep in mind, however, that word alignment is an unsupervised task "+
							"and hence training and test set seperation "+
							"is not really necessary.");
			commandLineParser.registerParameter(testFile);
	
			
			// The default "Moses" is lowercased before the check, so any letter case of moses,
			// talp or naacl is accepted.
			FlaggedOption outputFormat = new FlaggedOption("format")
				.setStringParser(JSAP.STRING_PARSER)
				.setLongFlag("format")
				.setShortFlag('f')
				.setDefault("Moses");
			outputFormat.setHelp("Determine the format of the resulting alignments. Has to be one of ['Moses', 'NAACL', 'TALP']. "+
									"The default is 'Moses'. Arguments are case-insensitive.");
			commandLineParser.registerParameter(outputFormat);
			
			// Read into posteriorThreshold and passed to every alignment call. The default 0
			// selects Viterbi decoding, and the check below accepts values in [0,1).
			FlaggedOption posterior = new FlaggedOption("threshold")
				.setStringParser(JSAP.DOUBLE_PARSER).setLongFlag("threshold")
				.setDefault("0");
			posterior.setHelp("Set the threshold for posterior decoding. "+
							"Alignment links that exceed this threshold will be used in the final alignment. "+
							"If this option is not used, Viterbi decoding will be used for alignment. "+
							"If this option is set, it needs to be in the interval (0,1) as 0 "+
							"would realize all links and 1 would lead to no alignments whatsoever. "+
							"Technical note: in this implementation a threshold value of 0 invokes Viterbi decoding.");
			commandLineParser.registerParameter(posterior);
			
			// The default 0 fails the (0,1) check for ibm2-annealed, so that model needs an
			// explicit value here.
			FlaggedOption initialTemperature = new FlaggedOption("initialTemperature")
				.setLongFlag("initial-temperature")
				.setStringParser(JSAP.DOUBLE_PARSER).setDefault("0");
			initialTemperature.setHelp("Specifies the initial inverse temperature for the cooling schedule "
										+ "if ibm2-annealed is used as a model. "
										+ "It also requires that increase-factor or increase-constant be specified.");
			commandLineParser.registerParameter(initialTemperature);
			
			// 0 means unset, because both the check and the cooling-schedule choice compare
			// against 0.0. For ibm2-annealed a usable value must exceed 1, for example 1.5.
			FlaggedOption increaseFactor = new FlaggedOption("increaseFactor")
				.setLongFlag("increase-factor")
				.setStringParser(JSAP.DOUBLE_PARSER).setDefault("0");
			increaseFactor.setHelp("Specifies by which factor the initial inverse temperature should be increased "
									+ "each time the cooling schedule advances "
									+ "for IBM2 with annealing. "
									+ "This option is mutually exclusive with increase-constant.");
			commandLineParser.registerParameter(increaseFactor);
			
			// Also 0 when unset. For ibm2-annealed it must lie strictly inside (0,1), for example
			// 0.1, and it is used only when --increase-factor is 0.
			FlaggedOption increaseConstant = new FlaggedOption("increaseConstant")
				.setLongFlag("increase-constant")
				.setStringParser(JSAP.DOUBLE_PARSER).setDefault("0");
			increaseConstant.setHelp("Specifies by which constant (<1) the initial inverse temperature should be increased "
									+ "each time the cooling schedule advances "
									+ "for IBM2 with annealing. "
									+ "This option is mutually exclusive increase-factor.");
			commandLineParser.registerParameter(increaseConstant);
			
			// 0 is the unset marker. After parsing it is replaced by the regular iteration count,
			// and negative values are rejected.
			FlaggedOption annealingIterations = new FlaggedOption("annealing-iterations")
				.setLongFlag("annealing-iterations")
				.setStringParser(JSAP.INTEGER_PARSER).setDefault("0");
			annealingIterations.setHelp("Specifies the number of iterations for which EM is run at each temperature during annealing. "
										+ "This excludes the final temperature (1) where no annealing takes place. "
										+ "This temperature will be for as many iterations as specified by "
										+ "the -i option. "
										+ "If the annealing iterations are not specified, they are taken to be the same as the iterations at temperature 1.");
			commandLineParser.registerParameter(annealingIterations);
			
			// Read back into maxDistortion and passed only to the IBM2Liang and LiangVBIBM2
			// constructors.
			FlaggedOption maxDistortion = new FlaggedOption("maxDistortion")
				.setLongFlag("maxDistortion")
				.setStringParser(JSAP.INTEGER_PARSER).setDefault("5");
			maxDistortion.setHelp("Set the maximum distortion that is still modelled in jump-distortion models like Liang's. "
					+ "Jumps further than that maximum will be mapped to the maximum "
					+ "and the maximum jump probability is then uniformly distributed over all jumps "
					+ "that are equal or longer to this parameter. "
					+ "The default value is 5.");
			commandLineParser.registerParameter(maxDistortion);
			
			// Read into computeLogLikelihood and passed only to alignSNTCorpus, so it has an
			// effect only with --snt input.
			Switch logL = new Switch("logLikelihood")
				.setLongFlag("computeLogLikelihood").setShortFlag('l');
			logL.setHelp("Compute the logLikelihood of the final alignment and print it to stderr");
			commandLineParser.registerParameter(logL);
			
			// Changes how many positional files are expected (one instead of two). It also decides
			// how the table decoding files are read: GizaUtils.readVCB instead of
			// ParaphraseTableUtils.readDecodingTable.
			Switch snt = new Switch("snt")
			.setLongFlag("snt");
			snt.setHelp("This switch indicates the use of an *.snt file en lieu of two separate files representing the parallel corpus. "+
						"Hence only one argument file needs to be supplied.");
			commandLineParser.registerParameter(snt);
			
			
			// Either this switch or --tables-only triggers writing the decoded translation table
			// after alignment.
			Switch tables = new Switch("tables")
				.setShortFlag('t').setLongFlag("tables");
			tables.setHelp("This option tells the program to output the word translation tables "
						+"along with the alignments.");
			commandLineParser.registerParameter(tables);
			
			// Skips the alignment step in every branch and still causes table output, since the
			// table step tests printTables || onlyTables.
			Switch only = new Switch("only")
				.setShortFlag('o').setLongFlag("tables-only");
			only.setHelp("This option tells the program to ONLY output the word translation tables.");
			commandLineParser.registerParameter(only);
			
			Switch dependent = new Switch("dependent")
				.setShortFlag('d').setLongFlag("dep");
			dependent.setHelp("This switch indicates that the source-to-target translation probabilties should depend on the target-to-source "
					+ "translation probabilities. "
					+ "In effect, no separate translation model is trained for the source-to-target direction. "
					+ "Instead, the source-to-target tranlsation probababilities are estimated from the expected "
					+ "alignments of the target-to-source model. "
					+ "This may come in handy when using --para. "
					+ "The reason is that translation probabilities in phrase tables, "
					+ "from which paraphrases are usually extracted, are also estimated from one set of alignments only.");
			commandLineParser.registerParameter(dependent);
			
			// With --snt, the non-para branches call runSNTExperiment and exit at once. In the
			// para branch, with either input, it only suppresses the final alignment call. The
			// other plain-file branches do not read it.
			Switch track = new Switch("track")
				.setLongFlag("track");
			track.setHelp("This option aligns the corpus after each iteration. Each alignment file is labeled with "+
								"the iteration after which it was produced. "+
								"This option is mainly intended for development purposes "+
								"and should not be used otherwise as it slows down the training process.");
			commandLineParser.registerParameter(track);

			// Passed as inMemory to the trainModel calls of every branch except para; the annealed
			// IBM2 training call does not receive it.
			Switch memory = new Switch("memory")
				.setLongFlag("in-memory");
			memory.setHelp("Set this option to load the corpus into memory during training instead of reading it "
					+ "line by line at each iterastion. "
					+ "This will speed up training but also take up more working memory.");
			commandLineParser.registerParameter(memory);
			
			// For ibm1, vbibm1 and freq-ibm1 it takes effect only with --snt. For IBM2, and HMM on
			// .snt input, --uniform-init-translation-table wins when both switches are set.
			Switch randomTranslationInit = new Switch("random-init-translation-table")
				.setLongFlag("random-init-translation-table");
			randomTranslationInit.setHelp("Initialises the translation tables of the IBM models randomly. "
					+ "This means that during training EM will start out from a randomly chosen point "
					+ "on the likelihood surface.");
			commandLineParser.registerParameter(randomTranslationInit);
			
			// Read only in the IBM2 and HMM branches, where it takes precedence over random
			// initialisation. If neither switch is set, those branches initialise from IBM1
			// training.
			Switch uniformTranslationInit = new Switch("uniform-init-translation-table")
			.setLongFlag("uniform-init-translation-table");
			uniformTranslationInit.setHelp("Initialises the translation tables for the IBM models uniformly. "
					+ "This is the default for IBM1.");
			commandLineParser.registerParameter(uniformTranslationInit);
			
			// Used only in the IBM2 branch, after the translation table has been initialised.
			Switch randomDistortionInit = new Switch("random-init-distortion-table")
				.setLongFlag("random-init-distortion-table");
			randomDistortionInit.setHelp("Randomly initialises the distortion for IBM model 2 at the start of training. "
					+ "This means that during training EM will start out from a random point "
					+ "on the likelihood surface. "
					+ "By default this table is initialised uniformly. "
					+ "Setting this flag has no impact on IBM 1 style models.");
			commandLineParser.registerParameter(randomDistortionInit);
			
			// Checked last in the check chain, so the help-only exit is reached only when every
			// earlier check has passed.
			Switch help = new Switch("help").setShortFlag('h')
				.setLongFlag("help");
			help.setHelp("Prints this information.");
			commandLineParser.registerParameter(help);
			
			
			// Greedy, so every remaining positional argument lands in one array. Because it is
			// required, JSAP records a missing file as a parse error. The exact count (one with
			// --snt, two otherwise) is checked after parsing.
			UnflaggedOption file = new UnflaggedOption("file")
				.setStringParser(JSAP.STRING_PARSER)
				.setRequired(true)
				.setGreedy(true);
			file.setHelp("The two files containing the parallel corpus in the order source before target language (only one file if --snt is set). "
							+ "Note that alignment takes place from the "
							+ "target to the source language.");
			commandLineParser.registerParameter(file);
	
			}catch (JSAPException e) {
				// Only registration errors reach this handler; errors in the user's arguments are
				// reported later through the JSAPResult.
				System.out.println(e.getMessage());
				System.exit( -1 );
			}

			// parse does not throw on bad arguments. Problems are recorded in the returned
			// JSAPResult, which is handed to InputChecker with the parser and usage line before
			// any value is read from it.
			JSAPResult commandLine = commandLineParser.parse(args);

			InputChecker.CheckCommandLineInput(commandLine, commandLineParser, usage);
						
			/*
			 * Assigning variables to parameters and parse them to lowercase
			 */
			
			String method = commandLine.getString("model").toLowerCase();
			// Turns the "None" default into null so the branches can simply test test != null.
			String test = !commandLine.getString("test-file").equals("None") ? commandLine.getString("test-file") : null;
			String format = commandLine.getString("format").toLowerCase();
			// Holds one path with --snt, or the source path then the target path otherwise. The
			// count is checked below before any index is used.
			String[] files = commandLine.getStringArray("file");
			int iterations = commandLine.getInt("iter");
			int delay = commandLine.getInt("para-delay");
			int meanings = commandLine.getInt("M");
			int annealIter = commandLine.getInt("annealing-iterations");
			int initialIterations = commandLine.getInt("ibm1");
			int maxDistortion = commandLine.getInt("maxDistortion");
			double lambda = commandLine.getDouble("interpolation");
			// Despite its name, this is the paraphrase minimum from --min; posteriorThreshold on
			// the next line is the decoding threshold.
			double threshold = commandLine.getDouble("min");
			double posteriorThreshold = commandLine.getDouble("threshold");
			double initTemperature = commandLine.getDouble("initialTemperature");
			double coolingFactor = commandLine.getDouble("increaseFactor");
			double coolingConstant = commandLine.getDouble("increaseConstant");
			boolean onlyTables = commandLine.getBoolean("only");
			boolean printTables = commandLine.getBoolean("tables");
			boolean sntFormat = commandLine.getBoolean("snt");
			boolean dep = commandLine.getBoolean("dependent");
			boolean tracking = commandLine.getBoolean("track");
			boolean computeLogLikelihood = commandLine.getBoolean("logLikelihood");
			boolean inMemory = commandLine.getBoolean("memory");
			boolean randTranslationInit = commandLine.getBoolean("random-init-translation-table");
			boolean unifTranslationInit = commandLine.getBoolean("uniform-init-translation-table");
			boolean randDistortionInit = commandLine.getBoolean("random-init-distortion-table");
			
			// unset annealing iterations default to the regular iterations
			if(annealIter == 0){
				// Example: -i 5 without --annealing-iterations gives annealIter 5, which the
				// annealed training calls receive alongside iterations 5.
				annealIter = iterations;
			}
			
			// Test if the parameters are valid

			if(!validModels.contains(method)){
				
				// The checks form one else-if chain, so only the first failing condition is
				// reported. Each failure prints help plus an error and exits with status 0, and
				// the order decides which message appears when several options are wrong.
				InputChecker.printHelp(commandLineParser, usage);
				System.err.println("Error: The specified model is not valid");
				System.exit(0);
			
			}else if(method.equals("ibm2-annealed") && (initTemperature <= 0.0 || initTemperature >= 1.0)){
				
				// Both bounds are exclusive: 0.0 and 1.0 are rejected, while 0.5 passes.
				InputChecker.printHelp(commandLineParser, usage);
				System.err.println("You need to specify an initial-temperature in (0,1) when using ibm2-annealed.");
				System.exit(0);
				
			}else if(method.equals("ibm2-annealed") && (coolingFactor <= 1.0 && (coolingConstant <= 0.0 || coolingConstant >= 1.0))){
				
				// Fires only when neither schedule is usable, that is, factor at most 1 and
				// constant outside (0,1). Examples: factor 1.5 with constant 0 passes, factor 0
				// with constant 0.2 passes, and both left at 0 fails.
				InputChecker.printHelp(commandLineParser, usage);
				System.err.println("You need to specify an increase-factor > 1 or an increase-constant in (0,1) when using ibm2-annealed.");
				System.exit(0);
				
			}else if(coolingFactor != 0.0 && coolingConstant != 0.0){
				
				// Applies to every model, not only ibm2-annealed. Together with the previous
				// check, it leaves exactly one non-zero and valid schedule value for
				// ibm2-annealed.
				InputChecker.printHelp(commandLineParser, usage);
				System.err.println("You cannot set increase-factor and increase-constant at the same time. Choose one of them.");
				System.exit(0);
				
			}else if(annealIter < 0){
				
				// Since 0 was already replaced by iterations, this catches explicit negative
				// values. It also catches a negative -i copied in above: for example, -i -2 alone
				// gives annealIter -2, so this message appears before the iterations check.
				InputChecker.printHelp(commandLineParser, usage);
				System.err.println("The number of annealing iterations needs to be positive. Now it was "+annealIter);
				System.exit(0);
				
			}else if(!validFormats.contains(format)){
				
				InputChecker.printHelp(commandLineParser, usage);
				System.err.println("Error: The specified format is not valid");
				System.exit(0);
				
			}else if(iterations < 1){
			
				// iterations must be at least 1; 0 reaches this check because annealIter was set
				// to 0 in that case, not a negative value.
				InputChecker.printHelp(commandLineParser, usage);
				System.err.println("Error: The number of iterations has to be positive");
				System.exit(0);
				
			}else if(!sntFormat && files.length != 2){
			
				// These two checks guarantee that files[0] exists, and files[1] too without --snt,
				// before the branches below index the array.
				InputChecker.printHelp(commandLineParser, usage);
				System.err.println("Error: you need to provide exactly two input files, "
						+ "corresponding to the two sides of the parallel corpus");
				System.exit(0);
			
			}else if (sntFormat && files.length != 1){
			
				InputChecker.printHelp(commandLineParser, usage);
				System.err.println("Error: you have set the --snt option and hence exactly one argument file is required.");
				System.exit(0);
			
			}else if(method.equals("standard") && dep){
			
				InputChecker.printHelp(commandLineParser, usage);
				System.err.println("Error: --dep can only be used when --model is either bidirectional or para");
				System.exit(0);
			
			}else if(method.startsWith("meaning") && meanings < 2){
			
				InputChecker.printHelp(commandLineParser, usage);
				System.err.println("Error: You need two specify at least two meanings if you want to use"+
									" the meaning-based aligner.");
				System.exit(0);
				
			}else if(posteriorThreshold >= 1 || posteriorThreshold < 0){
				
				// Accepts [0,1): the default 0 passes, 0.3 passes, and 1 or any negative value is
				// rejected.
				InputChecker.printHelp(commandLineParser, usage);
				System.err.println("Error: --threshold needs to lie in the interval (0,1)");
				System.exit(0);
			
			}else if(commandLine.getBoolean("help")){
			
				// Reached only when all earlier checks passed; prints help and exits without
				// training.
				InputChecker.printHelp(commandLineParser, usage);
				System.exit(0);
				
			}

			/* 
			 * We finally reached the interesting part of the program
			 */
			
			try {
				
				// Paraphrase-augmented IBM1. Unlike the other branches, it never reads test, the
				// initialisation switches or inMemory.
				if(method.equals("para")){
					
					AugmentedIBM1 aligner = new AugmentedIBM1();
					
					/* 
					*  We first differentiate between snt and pln files
					*  and handle both cases separately.
					*/
					
					if(sntFormat){
						
						// With --snt the single file holds both sides of the corpus, so this
						// branch has no separate target path.
						String pathToSNTFile = files[0];
						
						// The last three arguments come from --interpolation, --para-delay and
						// --min, in that order.
						aligner.trainModel(pathToSNTFile, iterations, lambda, delay, threshold);
						
						if(!onlyTables && !tracking){

							// Runs on the same aligner object right after training, so it aligns
							// with the parameters trainModel produced.
							aligner.alignSNTCorpus(pathToSNTFile, format, computeLogLikelihood, posteriorThreshold);
						
						}
						
					}else{
						
						String pathToSourceL = files[0];
						String pathToTargetL = files[1];
						
						// Source and target paths are passed in the order the files were given on
						// the command line.
						aligner.trainModel(pathToSourceL, pathToTargetL, iterations, lambda, delay, threshold);
						
						if(!onlyTables && !tracking){
						
							aligner.alignCorpus(pathToSourceL, pathToTargetL, format, posteriorThreshold);
						
						}
						
					}

					// print tables if selected
					if(printTables || onlyTables){
						
						// Both paths come from --source-code and --target-code. The reader chosen
						// below must match the input style: vocabulary files for .snt, decoding
						// tables for plain text.
						String pathToSourceCode = commandLine.getString("sourceCode");
						String pathToTargetCode = commandLine.getString("targetCode");
						
						// Each map goes from integer word id to word string, so the id-based
						// translation table can be written out as words.
						HashMap<Integer,String> sourceDecodingTable,targetDecodingTable;
						
						if(sntFormat){
							
							sourceDecodingTable = GizaUtils.readVCB(pathToSourceCode);
							targetDecodingTable = GizaUtils.readVCB(pathToTargetCode);
							
						}else{
							
							sourceDecodingTable = ParaphraseTableUtils.readDecodingTable(pathToSourceCode);
							targetDecodingTable = ParaphraseTableUtils.readDecodingTable(pathToTargetCode);
							
						}
						
						// No output path is passed from here; where the table is written is
						// decided inside the aligner.
						aligner.decodeAndWriteTranslationTableToFile(sourceDecodingTable, targetDecodingTable);
					
					}
									
				
				// agreement-based method
				}else if(method.equals("agree")){
					
					// Declared as IBM1, so the symmetric model is driven through the same
					// training, alignment and table calls as the plain IBM1 branch.
					IBM1 aligner = new SymmetricIBM1();
					
					/* 
					*  See comments of the method description above
					*/
					
					if(sntFormat){
						
						// Reads the file list again instead of using files; it yields the same
						// first element.
						String pathToSNTFile = commandLine.getStringArray("file")[0];
						
						if(test != null){
							// runSNTExperiment replaces the rest of this branch. The process exits
							// right after it, so the alignment and table steps below are skipped
							// even with --tables.
							aligner.runSNTExperiment(pathToSNTFile, test, iterations, format, posteriorThreshold);
							System.exit(0);
						}else if(tracking){
							// Tracking uses the overload without a test path and exits the same
							// way.
							aligner.runSNTExperiment(pathToSNTFile, iterations, format, posteriorThreshold);
							System.exit(0);
						}else{
							// Normal path: train here, then align and write tables below.
							aligner.trainModel(pathToSNTFile, iterations, inMemory);
						}

						if(!onlyTables){
							aligner.alignSNTCorpus(pathToSNTFile, format, computeLogLikelihood, posteriorThreshold);
						}
					
					}else{
						
						String pathToSourceL = files[0];
						String pathToTargetL = files[1];
						
						// With plain files, test and tracking are not read; only training,
						// alignment and tables run.
						aligner.trainModel(pathToSourceL, pathToTargetL, iterations, inMemory);
						
						if(!onlyTables){
							aligner.alignCorpus(pathToSourceL, pathToTargetL, format, posteriorThreshold);
						}
						
					}
					// print tables if selected
					if(printTables || onlyTables){
						
						String pathToSourceCode = commandLine.getString("sourceCode");
						String pathToTargetCode = commandLine.getString("targetCode");
						
						HashMap<Integer,String> sourceDecodingTable,targetDecodingTable;
						
						if(sntFormat){
							
							sourceDecodingTable = GizaUtils.readVCB(pathToSourceCode);
							targetDecodingTable = GizaUtils.readVCB(pathToTargetCode);
							
						}else{
							
							sourceDecodingTable = ParaphraseTableUtils.readDecodingTable(pathToSourceCode);
							targetDecodingTable = ParaphraseTableUtils.readDecodingTable(pathToTargetCode);
							
						}
						
						aligner.decodeAndWriteTranslationTableToFile(sourceDecodingTable, targetDecodingTable);
					
					}
						
					
				// standard method
				}else if(method.contains("ibm1") && !method.equals("freq-ibm1")){
					// Covers "ibm1" and "vbibm1": of the valid names containing "ibm1", these are
					// the two that are not "freq-ibm1".
					IBM1 aligner;
					/* 
					 *  The Variational Bayes IBM1 model takes a different parameter, namely
					 *  the initialisation for the symmetric Dirichlet
					 */
					if(method.equals("vbibm1")){
						aligner = new VBIBM1(0.001);
					}else{
						aligner = new IBM1();
					}
					
					/* 
					*  See comments of the method description above
					*  
					*/
					if(sntFormat){
						
						String pathToSNTFile = commandLine.getStringArray("file")[0];
						
						if(randTranslationInit){
							// Called before training. false selects random rather than uniform,
							// matching the true/false use in the IBM2 branch; the plain-file path
							// below has no such step.
							aligner.initialiseTranslationTable(pathToSNTFile, false);
						}
						
						if(test != null){
							aligner.runSNTExperiment(pathToSNTFile, test, iterations, format, posteriorThreshold);
							System.exit(0);
						}else if(tracking){
							aligner.runSNTExperiment(pathToSNTFile, iterations, format, posteriorThreshold);
							System.exit(0);
						}else{
							System.err.println("Starting to train the model at "+new Date());
							aligner.trainModel(pathToSNTFile, iterations, inMemory);
						}
						
						if(!onlyTables){
							aligner.alignSNTCorpus(pathToSNTFile, format, computeLogLikelihood, posteriorThreshold);
						}
					
					}else{
						
						String pathToSourceL = commandLine.getStringArray("file")[0];
						String pathToTargetL = commandLine.getStringArray("file")[1];
					
						// Plain-file training here does not read --random-init-translation-table,
						// --test-file or --track.
						aligner.trainModel(pathToSourceL, pathToTargetL, iterations, inMemory);
						
						if(!onlyTables){
							aligner.alignCorpus(pathToSourceL, pathToTargetL, format, posteriorThreshold);
						}
						
					}
					// print tables if selected
					if(printTables || onlyTables){
						
						String pathToSourceCode = commandLine.getString("sourceCode");
						String pathToTargetCode = commandLine.getString("targetCode");
						
						HashMap<Integer,String> sourceDecodingTable,targetDecodingTable;
						
						if(sntFormat){
							
							sourceDecodingTable = GizaUtils.readVCB(pathToSourceCode);
							targetDecodingTable = GizaUtils.readVCB(pathToTargetCode);
							
						}else{
							
							sourceDecodingTable = ParaphraseTableUtils.readDecodingTable(pathToSourceCode);
							targetDecodingTable = ParaphraseTableUtils.readDecodingTable(pathToTargetCode);
							
						}
						
						aligner.decodeAndWriteTranslationTableToFile(sourceDecodingTable, targetDecodingTable);
					
					}
				// IBM Model 1 with modified frequency count
				}else if(method.equals("freq-ibm1")){
					// Same control flow as the IBM1 branch, with a FrequencyIBM1 object in place
					// of the IBM1 one.
					FrequencyIBM1 aligner = new FrequencyIBM1();
					if(sntFormat){
						
						String pathToSNTFile = commandLine.getStringArray("file")[0];
						
						if(randTranslationInit){
							aligner.initialiseTranslationTable(pathToSNTFile, false);
						}
						
						if(test != null){
							aligner.runSNTExperiment(pathToSNTFile, test, iterations, format, posteriorThreshold);
							System.exit(0);
						}else if(tracking){
							aligner.runSNTExperiment(pathToSNTFile, iterations, format, posteriorThreshold);
							System.exit(0);
						}else{
							System.err.println("Starting to train IBM1 with frequencies at "+new Date());
							aligner.trainModel(pathToSNTFile, iterations, inMemory);
						}

						if(!onlyTables){
							aligner.alignSNTCorpus(pathToSNTFile, format, computeLogLikelihood, posteriorThreshold);
						}
					
					}else{
						
						String pathToSourceL = commandLine.getStringArray("file")[0];
						String pathToTargetL = commandLine.getStringArray("file")[1];
					
						aligner.trainModel(pathToSourceL, pathToTargetL, iterations, inMemory);
						
						if(!onlyTables){
							aligner.alignCorpus(pathToSourceL, pathToTargetL, format, posteriorThreshold);
						}
						
					}
					// print tables if selected
					if(printTables || onlyTables){
						
						String pathToSourceCode = commandLine.getString("sourceCode");
						String pathToTargetCode = commandLine.getString("targetCode");
						
						HashMap<Integer,String> sourceDecodingTable,targetDecodingTable;
						
						if(sntFormat){
							
							sourceDecodingTable = GizaUtils.readVCB(pathToSourceCode);
							targetDecodingTable = GizaUtils.readVCB(pathToTargetCode);
							
						}else{
							
							sourceDecodingTable = ParaphraseTableUtils.readDecodingTable(pathToSourceCode);
							targetDecodingTable = ParaphraseTableUtils.readDecodingTable(pathToTargetCode);
							
						}
						
						aligner.decodeAndWriteTranslationTableToFile(sourceDecodingTable, targetDecodingTable);
					
					}
				
				// IBM Model 2 variants
				}else if(method.contains("ibm2")){
					// Covers the seven valid names that contain "ibm2". Both "ibm2" and
					// "ibm2-annealed" fall through to the plain IBM2 class; the annealed run
					// differs only in its cooling schedule and training call.
					IBM2 aligner;
					if(method.equals("liang-ibm2")){
						aligner = new IBM2Liang(maxDistortion);
					}else if(method.startsWith("poisson")){
						aligner = new PoissonIBM2();
					}else if(method.startsWith("geometric")){
						aligner = new GeometricIBM2();
					}else if(method.equals("vbibm2")){
						aligner = new VBIBM2(0.001,1);
					}else if(method.equals("liang-vbibm2")){
						aligner = new LiangVBIBM2(0.001,1,maxDistortion);
					}
					else{
						aligner = new IBM2();
					}
					
					// The checks leave exactly one of coolingFactor and coolingConstant non-zero
					// here, so one schedule is always set. Example: --initial-temperature 0.1
					// --increase-factor 2 selects setCoolingSchedule.
					if(method.equals("ibm2-annealed")){
						
						if(coolingFactor != 0.0){
							
							aligner.setCoolingSchedule(initTemperature, coolingFactor);
							
						}else if(coolingConstant != 0){
							
							aligner.setAdditiveCoolingSchedule(initTemperature, coolingConstant);
							
						}
					}
					
				
					/* 
					*  See comments of the method description above
					*  
					*/

					if(sntFormat){
						
						String pathToSNTFile = files[0];

						System.err.print("Starting to initialize the model ");
						
						// Translation-table initialisation precedence: uniform first, then random,
						// and otherwise initialIterations rounds of IBM1 (5 by default via
						// --ibm1).
						if(unifTranslationInit){
							System.err.println("using uniform initialisation of the translation table.");
							aligner.initialiseTranslationTable(pathToSNTFile,true);
						}else if(randTranslationInit){
							System.err.println("using random initialisation of the translation table.");
							aligner.initialiseTranslationTable(pathToSNTFile, false);
						}else{
							System.err.println("using IBM model 1.");
							aligner.initializeTranslationTableWithIBM1(pathToSNTFile, initialIterations);
						}
						
						// Distortion initialisation runs after the translation table is set up,
						// whichever way that was done.
						if(randDistortionInit){
							System.err.println("Using randomly initialised distortion table instead of uniform table.");
							aligner.randomlyInitialiseDistortionTable(pathToSNTFile);
						}
						
						System.err.println("Starting to train the model at "+new Date());
						
						// With a test file, the annealed variant passes both annealIter and
						// iterations to runSNTExperimentWithAnnealing, while every other variant
						// uses runSNTExperiment; both paths exit straight after.
						if(test != null){
							if(method.equals("ibm2-annealed")){
								aligner.runSNTExperimentWithAnnealing(pathToSNTFile, test, annealIter, iterations, format, posteriorThreshold);
								System.exit(0);
							}else{
								aligner.runSNTExperiment(pathToSNTFile, test, iterations, format, posteriorThreshold);
								System.exit(0);
							}
						}else if(tracking){
							// Tracking calls the same runSNTExperiment for every IBM2 variant, the
							// annealed one included, then exits.
							aligner.runSNTExperiment(pathToSNTFile, iterations, format, posteriorThreshold);
							System.exit(0);
						}else if(method.equals("ibm2-annealed")){
							// annealIter is passed before iterations, the same order
							// runSNTExperimentWithAnnealing uses.
							aligner.trainAnnealedModel(pathToSNTFile, annealIter, iterations);
						}else{
							aligner.trainModel(pathToSNTFile, iterations,inMemory);
						}
						
						if(!onlyTables){
							aligner.alignSNTCorpus(pathToSNTFile, format, computeLogLikelihood, posteriorThreshold);
						}
										
					}else{
						
						String pathToSourceL = files[0];
						String pathToTargetL = files[1];
						
						System.err.print("Starting to initialize the model ");
						
						// The same precedence as for .snt files, read from the two plain files.
						if(unifTranslationInit || randTranslationInit){
							System.err.println("using " + (unifTranslationInit ? "uniform" : "random") + " initialisation of the translation table.");
							// Try-with-resources closes the reader once initialisation returns or
							// throws. unifTranslationInit doubles as the uniform/random flag
							// because exactly one of the two switches must be set to get here,
							// uniform winning if both are.
							try(BitextReader reader = new BitextReader(pathToSourceL, pathToTargetL)){
								aligner.initialiseTranslationTable(reader, unifTranslationInit);
							}
						}else{
							System.err.println("using IBM model 1.");
							aligner.initializeTranslationTableWithIBM1(pathToSourceL, pathToTargetL, initialIterations);
						}
						
						if(randDistortionInit){
							System.err.println("Using randomly initialised distortion table instead of uniform table.");
							// A fresh reader is opened because the first one was already closed;
							// it too is closed right after use.
							try(BitextReader reader = new BitextReader(pathToSourceL, pathToTargetL)){
								aligner.randomlyInitialiseDistortionTable(reader);
							}
						}
						
						System.err.println("Starting to train the model at "+new Date());
						
						if(method.equals("ibm2-annealed")){
							aligner.trainAnnealedModel(pathToSourceL, pathToTargetL, annealIter, iterations);
						}else{
							aligner.trainModel(pathToSourceL, pathToTargetL, iterations, inMemory);
						}
						
						if(!onlyTables){
							aligner.alignCorpus(pathToSourceL, pathToTargetL, format, posteriorThreshold);
						}
						
					}
					
					// print tables if selected
					if(printTables || onlyTables){
						
						String pathToSourceCode = commandLine.getString("sourceCode");
						String pathToTargetCode = commandLine.getString("targetCode");
						
						HashMap<Integer,String> sourceDecodingTable,targetDecodingTable;
						
						if(sntFormat){
							
							sourceDecodingTable = GizaUtils.readVCB(pathToSourceCode);
							targetDecodingTable = GizaUtils.readVCB(pathToTargetCode);
							
						}else{
							
							sourceDecodingTable = ParaphraseTableUtils.readDecodingTable(pathToSourceCode);
							targetDecodingTable = ParaphraseTableUtils.readDecodingTable(pathToTargetCode);
							
						}
						
						aligner.decodeAndWriteTranslationTableToFile(sourceDecodingTable, targetDecodingTable);
					
					}
				
				// HMM method	
				}else if(method.equals("hmm")){
					
					// For .snt input, HMM initialises its translation table with the same
					// precedence as IBM2 but has no distortion step. Plain-file input is trained
					// directly, with no initialisation call.
					HMMAligner aligner = new HMMAligner();
					
					/* 
					*  See description of IBM1 above
					*  
					*/
					if(sntFormat){
						
						
						
						String pathToSNTFile = commandLine.getStringArray("file")[0];
						
						System.err.print("Starting to initialize the model ");
						
						if(unifTranslationInit){
							System.err.println("using uniform initialisation of the translation table.");
							aligner.initialiseTranslationTable(pathToSNTFile,true);
						}else if(randTranslationInit){
							System.err.println("using random initialisation of the translation table.");
							aligner.initialiseTranslationTable(pathToSNTFile, false);
						}else{							
							System.err.println("using IBM model 1.");
							aligner.initializeTranslationTableWithIBM1(pathToSNTFile, initialIterations);
						}
						
						if(test != null){
							aligner.runSNTExperiment(pathToSNTFile, test, iterations, format, posteriorThreshold);
							System.exit(0);
						}else if(tracking){
							aligner.runSNTExperiment(pathToSNTFile, iterations, format, posteriorThreshold);
							System.exit(0);
						}else{
							System.err.println("Starting to train the model at "+new Date());
							aligner.trainModel(pathToSNTFile, iterations, inMemory);
						}
						if(!onlyTables){
							aligner.alignSNTCorpus(pathToSNTFile, format, computeLogLikelihood, posteriorThreshold);
						}
					
					}else{
						
						
						
						String pathToSourceL = commandLine.getStringArray("file")[0];
						String pathToTargetL = commandLine.getStringArray("file")[1];
					
						aligner.trainModel(pathToSourceL, pathToTargetL, iterations, inMemory);
						
						if(!onlyTables){
							aligner.alignCorpus(pathToSourceL, pathToTargetL, format, posteriorThreshold);
						}
						
					}
					// print tables if selected
					if(printTables || onlyTables){
						
						String pathToSourceCode = commandLine.getString("sourceCode");
						String pathToTargetCode = commandLine.getString("targetCode");
						
						HashMap<Integer,String> sourceDecodingTable,targetDecodingTable;
						
						if(sntFormat){
							
							sourceDecodingTable = GizaUtils.readVCB(pathToSourceCode);
							targetDecodingTable = GizaUtils.readVCB(pathToTargetCode);
							
						}else{
							
							sourceDecodingTable = ParaphraseTableUtils.readDecodingTable(pathToSourceCode);
							targetDecodingTable = ParaphraseTableUtils.readDecodingTable(pathToTargetCode);
							
						}
						
						aligner.decodeAndWriteTranslationTableToFile(sourceDecodingTable, targetDecodingTable);
					
					}
					
									
					
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before its superclass IOException. A
				// missing file prints its message and exits with status 0; any other read error
				// exits with -2.
				System.err.println(e.getMessage());
				System.exit(0);
			} catch (IOException e) {
				System.err.println("Something went wrong while reading the files.");
				System.err.println(e.getMessage());
				System.exit(-2);
			}
						
	}
	
	
	

}
