/*
 * Reads a whole text file into one string, optionally dropping its first line.
 */
package com.melvivia.flosdk.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class FileUtils {

    public static String readFile(String filename, boolean allLines) {
        return readFile(new File(filename), allLines);
    }

    /**
     * A missing file gives an empty string. Each kept line ends with a newline, so a file of lines
     * h, a, b read without all lines gives "a\nb\n". On a read error the reader is closed and the
     * lines read so far are returned.
     */
    public static String readFile(File file, boolean allLines) {
        StringBuilder fileContents = new StringBuilder();
        BufferedReader br = null;
        try {
            if (!file.exists())
                return "";

            br = new BufferedReader(new FileReader(file));
            String line;
            boolean firstLine = true;
            while ((line = br.readLine()) != null) {
                // Skip the header line unless all lines are wanted
                if (firstLine && !allLines) {
                    firstLine = false;
                    continue;
                }
                fileContents.append(line).append("\n");
            }
            br.close();
        } catch (Exception e) {
            try {
                if (br != null) br.close();
            } catch (Exception closeError) {
            }
        }
        return fileContents.toString();
    }
}
