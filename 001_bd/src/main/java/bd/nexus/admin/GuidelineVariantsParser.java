/*
 * Reads a text file into a GuidelineVariants named after the file without its extension. Lines
 * beginning with # are skipped until the first other line, which must equal "Guideline-based
 * variants" ignoring case. Each later non-blank line is kept in first-seen order, with exact
 * repeats dropped. Any IOException is rethrown with the file name added to its message.
 */
package bd.nexus.admin;

import bd.nexus.admin.guidelines.GuidelineVariants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class GuidelineVariantsParser {

    private static final String COLUMN_NAME = "Guideline-based variants";

    public static GuidelineVariants parse(File file) throws IOException {
        List<String> guidelines = new ArrayList<>();
        Set<String> set = new HashSet<>();
        // FileReader decodes with the platform default charset.
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            Iterator<String> iterator = in.lines().iterator();

            if (!validateHeader(iterator)) {
                throw new IOException("File does not contain column header: " + COLUMN_NAME);
            }

            while (iterator.hasNext()) {
                String line = iterator.next();
                // Blankness is tested on the trimmed line but the untrimmed line is stored, so
                // "abc" and "abc " are both kept, while a second "abc" is dropped by the set.
                if (!line.trim().isEmpty() && set.add(line)) {
                    guidelines.add(line);
                }
            }
        } catch (IOException e) {
            // This catch also wraps the header failure, giving "Unable to parse file x.txt:\nFile
            // does not contain column header: Guideline-based variants".
            String msg = "Unable to parse file " + file.getName() + ":\n" + e.getMessage();
            throw new IOException(msg);
        }

        return new GuidelineVariants(FilenameUtils.removeExtension(file.getName()), guidelines);
    }

    private static boolean validateHeader(Iterator<String> iterator) {
        return seekHeader(iterator).equalsIgnoreCase(COLUMN_NAME);
    }

    private static String seekHeader(Iterator<String> iterator) {
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (!line.startsWith("#")) return line;
        }
        // An empty file, or one holding only # lines, yields "", which fails the header check.
        return "";
    }
}
