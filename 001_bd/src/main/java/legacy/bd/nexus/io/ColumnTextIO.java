package legacy.bd.nexus.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;

/**
 * Region lists as tab-separated text: a header line, then one line per region, starting with the
 * chromosome, start and end columns followed by the value's columns.
 */
public final class ColumnTextIO {

    private ColumnTextIO() {
    }

    /**
     * Reads the regions of file, each line's cells turned into a region by deColumnizer and kept
     * when filter (null keeps all) accepts it, sorted by region. A missing file reads as no regions.
     */
    public static <T> ValuedRegionList<T> loadFiltered(File file, Fun<String[], ValuedRegion<T>> deColumnizer,
                                                       Fun<ValuedRegion<T>, Boolean> filter, OrganismInfo organism) {
        List<ValuedRegion<T>> regions = new ArrayList<>();
        if (file.exists()) {
            try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                // The first line is the header and is dropped without being read. An empty file
                // reads as no regions.
                reader.readLine(); // header
                String line;
                while ((line = reader.readLine()) != null) {
                    // Blank lines, even ones holding only spaces, never reach the deColumnizer.
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    // The limit -1 keeps trailing empty cells, so a line ending in a tab still
                    // gives every column.
                    ValuedRegion<T> region = deColumnizer.eval(line.split("\t", -1));
                    if (filter == null || filter.eval(region)) {
                        regions.add(region);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Runtime failures of deColumnizer or filter are wrapped as well, so the message
                // names the file.
                throw new CompletionException(e, "Unable to read " + file.getName() + ": " + e.getMessage());
            }
        }
        // Regions are sorted after reading, so the order of lines in the file doesn't matter to
        // the builder.
        regions.sort(ValuedRegions.RegionComparator);
        ValuedRegionListBuilder<T> builder = ValuedRegionLists.create(organism);
        for (ValuedRegion<T> r : regions) {
            builder.add(r);
        }
        return builder.extract();
    }

    /** Writes list to file under header, one line per region of the cells columnizer gives. */
    public static <T> void save(File file, String[] header, ValuedRegionList<T> list, Fun<ValuedRegion<T>, String[]> columnizer) {
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))) {
            out.println(String.join("\t", header));
            for (ValuedRegion<T> r : list) {
                out.println(String.join("\t", columnizer.eval(r)));
            }
            // PrintWriter hides write errors. checkError brings them out so they reach the catch
            // below.
            if (out.checkError()) {
                throw new IOException("write failed");
            }
        } catch (IOException e) {
            throw new CompletionException(e, "Unable to save " + file.getName() + ": " + e.getMessage());
        }
    }
}
