package mainUtils;

import java.util.Iterator;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;

/**
 * Checks the command line of main.Aligner and prints its help.
 */
public class InputChecker {

	/**
	 * Ends the program with the help and JSAP's error messages when the command line could not be
	 * parsed.
	 * 
	 * @param commandLine the result of parsing the command line
	 * @param commandLineParser the parser that produced it
	 * @param usage the command that starts the program
	 */
	public static void CheckCommandLineInput(JSAPResult commandLine, JSAP commandLineParser, String usage) {
		if (!commandLine.success()) {
			printHelp(commandLineParser, usage);
			for (Iterator<?> errors = commandLine.getErrorMessageIterator(); errors.hasNext();) {
				System.err.println("Error: " + errors.next());
			}
			System.exit(0);
		}
	}

	/**
	 * Prints the usage line and the help of every option.
	 * 
	 * @param commandLineParser the parser holding the options
	 * @param usage the command that starts the program
	 */
	public static void printHelp(JSAP commandLineParser, String usage) {
		System.err.println("Usage: " + usage + " " + commandLineParser.getUsage());
		System.err.println();
		System.err.println(commandLineParser.getHelp());
	}
}
