/*
 * Converts per-chromosome tables to tab-separated text and back, and moves that text through a
 * DataStore. write emits the column header once, then every row prefixed by its chromosome name.
 * read rebuilds one Header by instantiating each column format from its class name, then feeds
 * every line to a GenomeDataBuilder. store and retrieve wrap these around putDocument and stream,
 * and rows flattens all chromosomes. Escaping keeps tabs and line breaks inside cells from
 * splitting lines.
 */
package bd.domainentities.core;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.Header;
import bd.collections.tbl.Tbl;
import bd.collections.tbl.Tuple;
import bd.common.io.Outputable;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import scala.Option;
import scala.collection.JavaConversions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stores per-chromosome tables ({@link GenomeData}) as tab-separated text: a line "#names" with
 * the column names, a line "#formats" with the class of each column's {@link TypeFormat}, then one
 * line per row: the chromosome name followed by the row's cells.
 */
final class GenomeDataIO {
    private static final String NAMES = "#names";
    private static final String FORMATS = "#formats";

    private GenomeDataIO() {
    }

    static String write(GenomeData data) {
        StringWriter out = new StringWriter();
        // Only the first table's header is written, and read applies that one Header to every
        // line, so all chromosomes must share the same columns.
        boolean headerWritten = false;
        for (Map.Entry<String, Tbl> chrom : JavaConversions.mapAsJavaMap(data.chroms()).entrySet()) {
            Tbl tbl = chrom.getValue();
            Header header = tbl.header();
            if (!headerWritten) {
                StringBuilder names = new StringBuilder(NAMES);
                StringBuilder formats = new StringBuilder(FORMATS);
                for (int c = 0; c < header.length(); c++) {
                    names.append('\t').append(header.name(c));
                    // read recreates each format from this class name through its no-argument
                    // constructor, so every column format needs one.
                    formats.append('\t').append(header.format(c).getClass().getName());
                }
                out.append(names).append('\n').append(formats).append('\n');
                headerWritten = true;
            }
            for (int r = 0; r < tbl.rowCount(); r++) {
                out.append(chrom.getKey());
                for (String cell : header.write(tbl.row(r))) {
                    out.append('\t').append(escape(cell));
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    static GenomeData read(BufferedReader in) {
        try {
            String namesLine = in.readLine();
            // Data with no chromosomes writes an empty string, which ends up here and reads back
            // as empty GenomeData.
            if (namesLine == null) {
                return GenomeData.empty();
            }
            // Skips the tag and its tab: for "#names\tstart\tend\tvalue", substring(7) leaves
            // three names. The -1 limit keeps trailing empty names.
            String[] names = namesLine.substring(NAMES.length() + 1).split("\t", -1);
            // A names line is always followed by a formats line, so a missing second line is not
            // handled.
            String[] formatNames = in.readLine().substring(FORMATS.length() + 1).split("\t", -1);
            TypeFormat[] formats = new TypeFormat[formatNames.length];
            for (int i = 0; i < formats.length; i++) {
                formats[i] = (TypeFormat) Class.forName(formatNames[i]).getDeclaredConstructor().newInstance();
            }
            Header header = new Header(names, formats);
            GenomeDataBuilder builder = new GenomeDataBuilder(header);
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // The -1 limit keeps trailing empty cells: "chr1\t100\t250\t" gives four parts,
                // the chromosome and cells "100", "250" and "".
                String[] parts = line.split("\t", -1);
                String[] cells = new String[parts.length - 1];
                for (int i = 1; i < parts.length; i++) {
                    cells[i - 1] = unescape(parts[i]);
                }
                builder.add(parts[0], header.read(cells));
            }
            return builder.extract();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            // Covers a stored class name that cannot be loaded and a format with no usable
            // no-argument constructor.
            throw new IllegalStateException("Unknown column format in stored table", e);
        }
    }

    static void store(DataStore ds, Path path, GenomeData data) {
        ds.putDocument(path, write(data));
    }

    static Option<GenomeData> retrieve(DataStore ds, Path path) {
        Option<Outputable> out = ds.stream(path);
        // A missing entry gives None, which tells it apart from a stored table that is empty.
        if (out.isEmpty()) {
            return Option.empty();
        }
        try (BufferedReader r = out.get().toStreamable().reader()) {
            return Option.apply(read(r));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The rows of all chromosomes, in stored order. */
    static List<Tuple> rows(GenomeData data) {
        List<Tuple> rows = new ArrayList<>();
        for (Tbl tbl : JavaConversions.mapAsJavaMap(data.chroms()).values()) {
            for (int r = 0; r < tbl.rowCount(); r++) {
                rows.add(tbl.row(r));
            }
        }
        return rows;
    }

    /** Cells may hold tabs and line breaks (notes); they are written escaped. */
    private static String escape(String cell) {
        // Backslashes are doubled first; if they were not, the backslashes added for tab and line
        // breaks would be doubled too. A literal backslash followed by t becomes two backslashes
        // and t, which unescape reads back as backslash and t.
        return cell.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String cell) {
        StringBuilder sb = new StringBuilder(cell.length());
        for (int i = 0; i < cell.length(); i++) {
            char c = cell.charAt(i);
            // A lone trailing backslash is kept as is. Any escaped character other than t, n or r
            // is taken literally, which is how a doubled backslash comes back as one.
            if (c == '\\' && i + 1 < cell.length()) {
                char n = cell.charAt(++i);
                sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
