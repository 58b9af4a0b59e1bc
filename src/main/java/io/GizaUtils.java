package io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the files of GIZA++.
 */
public class GizaUtils {

	/**
	 * Reads a GIZA++ vocabulary file, one word a line as "id word count".
	 * 
	 * @param pathToVCBFile path to the .vcb file
	 * @return the word of each id
	 * @throws IOException if the file cannot be read
	 */
	public static HashMap<Integer, String> readVCB(String pathToVCBFile) throws IOException {
		HashMap<Integer, String> decodingTable = new HashMap<Integer, String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(pathToVCBFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = BitextReader.tokenize(line);
				if (fields.length >= 2) {
					decodingTable.put(Integer.parseInt(fields[0]), fields[1]);
				}
			}
		}
		return decodingTable;
	}
}
