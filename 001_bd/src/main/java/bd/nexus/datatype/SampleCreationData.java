package bd.nexus.datatype;

import bd.domainentities.core.SampleType;
import bd.nexus.platform.ClientURI;

import java.io.File;

import scala.Option;

/**
 * The inputs of one sample to create: its CN (array or raw) file, SeqVar file, BAM, SV file,
 * gender, sample type, SV data type and, when the user gave one, its name. Any file may be absent
 * (null).
 */
public class SampleCreationData {
    private final File cnFile;
    private final ClientURI seqVarFile;
    private final ClientURI bamFile;
    private final File svFile;
    private final String gender;
    private final String sampleType;
    private final String svDataType;
    private final Option<String> sampleName;

    /**
     * The constructor keeps sampleName as given, null included. fromRow and fromCollections always
     * pass an Option.
     */
    public SampleCreationData(File cnFile, ClientURI seqVarFile, ClientURI bamFile, File svFile, String gender,
                              String sampleType, String svDataType, Option<String> sampleName) {
        this.cnFile = cnFile;
        this.seqVarFile = seqVarFile;
        this.bamFile = bamFile;
        this.svFile = svFile;
        this.gender = gender;
        this.sampleType = sampleType;
        this.svDataType = svDataType;
        this.sampleName = sampleName;
    }

    public static SampleCreationData fromRow(File cnFile, ClientURI seqVarFile, ClientURI bamFile, File svFile,
                                             String gender, String sampleType, String svDataType,
                                             Option<String> sampleName) {
        // A null name becomes an empty Option, so sampleName() is never null for rows built here.
        return new SampleCreationData(cnFile, seqVarFile, bamFile, svFile, gender, sampleType, svDataType,
                sampleName == null ? Option.empty() : sampleName);
    }

    /**
     * One row per CN file entry (an entry may be null); the other arrays are indexed alike. Names
     * are taken from sampleNames when it has an entry for the row.
     */
    public static SampleCreationData[] fromCollections(File[] cnFiles, File[] seqVarFiles, File[] bamFiles,
                                                       File[] svFiles, String[] genders, SampleType sampleType,
                                                       String dataType, String[] sampleNames) {
        // The row count follows cnFiles. The other arrays may be shorter or null, and any missing
        // entry becomes null.
        SampleCreationData[] rows = new SampleCreationData[cnFiles.length];
        for (int i = 0; i < rows.length; i++) {
            // sampleNames must not be null. A shorter array leaves later rows unnamed, and
            // Option.apply turns a null entry into an empty Option.
            rows[i] = new SampleCreationData(
                    cnFiles[i],
                    uri(at(seqVarFiles, i)),
                    uri(at(bamFiles, i)),
                    at(svFiles, i),
                    at(genders, i),
                    sampleType.name(),
                    sampleType.getSvDataType(),
                    i < sampleNames.length ? Option.apply(sampleNames[i]) : Option.empty());
        }
        return rows;
    }

    private static <T> T at(T[] values, int i) {
        // A null array or an index past its end gives null instead of an exception.
        return values != null && i < values.length ? values[i] : null;
    }

    private static ClientURI uri(File f) {
        // SeqVar and BAM files are held as ClientURI, while CN and SV files stay as File.
        return f == null ? null : new ClientURI(f.toURI());
    }

    public File cnFile() {
        return cnFile;
    }

    public ClientURI seqVarFile() {
        return seqVarFile;
    }

    public ClientURI bamFile() {
        return bamFile;
    }

    public File svFile() {
        return svFile;
    }

    public String gender() {
        return gender;
    }

    public String sampleType() {
        return sampleType;
    }

    public String svDataType() {
        return svDataType;
    }

    public Option<String> sampleName() {
        return sampleName;
    }

    /**
     * Only a BAM is given: the sample's CN data comes from processing the BAM.
     */
    public boolean isBamOnly() {
        // Only the four file slots are checked; gender and types play no part.
        return bamFile != null && cnFile == null && seqVarFile == null && svFile == null;
    }
}
