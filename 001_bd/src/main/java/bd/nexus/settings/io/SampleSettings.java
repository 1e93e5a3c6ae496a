package bd.nexus.settings.io;

import bd.dbentities.core.Path;
import bd.domainentities.core.DNASampleData;

import scala.Option;

/**
 * The processing settings a sample was (or is to be) processed with, kept as XML with the sample's
 * DNA data under {@code dna:settings:<kind>}.
 */
public final class SampleSettings {
    public static final String DNA = "dna";
    public static final String FILE = "file";
    public static final String SEQVAR = "seqvar";

    private SampleSettings() {
    }

    /**
     * Each kind has its own document, so DNA, file and seqvar settings are read and written
     * independently.
     */
    private static Path path(String kind) {
        return Path.of(DNASampleData.DNA_DATA_PATH(), "settings", kind);
    }

    /**
     * This is empty when that kind was never written for the sample.
     */
    public static Option<String> read(DNASampleData dnaData, String kind) {
        return dnaData.dataStore().getDocument(path(kind));
    }

    public static void write(DNASampleData dnaData, String kind, String xml) {
        dnaData.dataStore().putDocument(path(kind), xml);
    }
}
