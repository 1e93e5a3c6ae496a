/*
 * Changes how the base creator groups rows and uploads files, for two data types only. Grouping
 * keeps the base behaviour unless an ImaGene upload is exactly two rows with only the first one
 * named. In that case both rows form one group, named after the first row. After the base upload,
 * an OGM BAM data type also needs a '.bai' index next to each row's CN file, and that index is
 * uploaded too.
 */
package bd.nexus.datatype;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates samples with one CN file each. ImaGene samples may come as a pair of rows, the second
 * (unnamed) one holding the control channel file; OGM BAMs are uploaded with their index.
 */
public class DefaultDNASampleCreator extends DNASampleCreator {

    public DefaultDNASampleCreator(FileProcessingType fileProcessingType, String manufacturer, String platform,
                                   String organism, String build, String user, String host, Project project) {
        super(fileProcessingType, manufacturer, platform, organism, build, user, host, project);
    }

    @Override
    protected List<SampleGroup> group(SampleCreationData[] rows) {
        // All four conditions must hold. Three rows, or two rows that both have names, fall
        // through to the base grouping.
        if (ImaGeneFileType.NAME().equals(dataType()) && rows.length == 2
                && rows[0].sampleName().isDefined() && rows[1].sampleName().isEmpty()) {
            List<SampleGroup> pair = new ArrayList<>();
            pair.add(new SampleGroup(nameOf(rows[0]), Arrays.asList(rows)));
            return pair;
        }
        return super.group(rows);
    }

    @Override
    protected void storeCnFiles(DNASampleData dna, SampleGroup g) {
        super.storeCnFiles(dna, g);
        // This check runs after the base upload has already run, so a missing index throws at that
        // point.
        if (FileProcessingTypes.isOgmBam(dataType())) {
            for (SampleCreationData row : g.rows) {
                if (row.cnFile() != null) {
                    // The index path is the full CN path with '.bai' appended: /data/s1.bam gives
                    // /data/s1.bam.bai. It is stored under its own file name, s1.bam.bai.
                    File index = new File(row.cnFile().getPath() + ".bai");
                    if (!index.isFile()) {
                        throw new IllegalArgumentException("The BAM file is not paired with an index file (ogm.bam.bai).");
                    }
                    dna.storeFile(index.getName(), index);
                }
            }
        }
    }
}
