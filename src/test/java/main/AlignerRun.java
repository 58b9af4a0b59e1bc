/*
 * Starts main.Aligner in a separate JVM with the test's own class path, inside a new temporary
 * directory, and keeps its standard output and error together as one string. The constructor
 * blocks until the process ends, so lines and wrote can inspect the files the run left in that
 * directory right after construction.
 */
package main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs main.Aligner in a JVM of its own, as a user would, in an empty working directory.
 */
public class AlignerRun {

	/**
	 * The path is made absolute so that the corpus paths still resolve once the child runs in the
	 * temporary directory instead of the project root.
	 */
	public static final String RESOURCES = new File("src/test/resources").getAbsolutePath() + File.separator;
	public static final String SNT = RESOURCES + "corpus.snt";
	public static final String SOURCE = RESOURCES + "corpus.de";
	public static final String TARGET = RESOURCES + "corpus.en";

	public final File directory;
	public final String output;

	public AlignerRun(String... args) throws IOException, InterruptedException {
		directory = Files.createTempDirectory("aligner").toFile();
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "main.Aligner"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
		// All output is read before waitFor, because waiting first could stall a child that fills
		// the pipe buffer.
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
	}

	/**
	 * @return the lines of a file the run wrote
	 */
	public List<String> lines(String fileName) throws IOException {
		return Files.readAllLines(new File(directory, fileName).toPath(), StandardCharsets.UTF_8);
	}

	public boolean wrote(String fileName) {
		return new File(directory, fileName).exists();
	}
}
