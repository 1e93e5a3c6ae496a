/*
 * Wraps a stored methylation reference entity together with its parsed RefHeader, and answers
 * builder version, genome species and build, probe count, average standard deviation and the
 * samples used from that header. The header is either handed in directly after a reference is
 * created or parsed from the entity's stored header JSON, read according to the entity's file
 * format version string. EMPTY_METH_REF is a sentinel built with a null entity and a null header
 * that overrides every getter on both so that none of them is dereferenced, returning blanks,
 * zeros, nulls or an empty list.
 */
package bd.nexus.admin.meth;

import bd.domainentities.core.MethCnReference;
import bd.nexus.admin.references.AbstractCnRefModel;
import bd.nexus.methcn.RefFileFormat;
import bd.nexus.methcn.RefFileReader;
import bd.nexus.methcn.RefHeader;
import bd.nexus.methcn.RefSampleStats;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Class to provide a neat wrapper model for the {@code MethCnReference} dbentity in order to simplify
 * querying its associated {@code RefHeader} metadata collated in the control panel.
 */
class MethCnReferenceModel extends AbstractCnRefModel<MethCnReference>{

    /**
     * Null only in the EMPTY_METH_REF sentinel, whose overrides keep every getter from reaching
     * it.
     */
    private final RefHeader header;

    MethCnReferenceModel(MethCnReference ref, RefHeader header) {
        super(ref);
        this.header = header;
    }

    /**
     * Parses the header immediately, so a reference with unreadable header data fails here rather
     * than when it is first displayed.
     */
    MethCnReferenceModel(MethCnReference ref) {
        this(ref, parseHeaderFromRefData(ref));
    }

    /**
     * The format is taken from the entity's version string first, because the reader needs it to
     * read the JSON; an IOException becomes an unchecked IllegalStateException that names the
     * reference.
     */
    private static RefHeader parseHeaderFromRefData(MethCnReference ref) {
        String formatString = ref.getFileFormatVer();
        RefFileFormat format = RefFileFormat.fromHeaderLine(formatString);

        RefFileReader refReader = new RefFileReader();
        String headerJson = ref.getHeaderJson();
        try {
            return refReader.readHeader(headerJson, format);
        } catch (IOException ioe) {
            //this really shouldn't happen
            throw new IllegalStateException("Could not parse header data for methylation reference " + ref.getName());
        }
    }

    @Override
    public String getBuilderVersion() {
        return header.getProductVersion();
    }

    @Override
    public int getBuilderBuildNumber() {
        return header.getBuildNumber();
    }

    @Override
    public String getSpecies() {
        return header.getConfig().getGenomeSpecies();
    }

    @Override
    public String getBuild() {
        return header.getConfig().getGenomeBuild();
    }

    /**
     * Boxed so that a missing value can be null, which the manager panel shows as "N/A".
     */
    public Integer getProbeLocusCount() {
        return header.getStats().getProbeLocusCount();
    }

    public Double getAverageStdDev() {
        return header.getStats().getAvgStdDev();
    }

    public List<RefSampleStats> getSamplesUsed() {
        return header.getStats().getSamples();
    }

    /**
     * Passes null to the base constructor, so every base getter that would touch the entity or
     * header is overridden here. The null probe count and standard deviation make the panel print
     * "N/A", and the empty sample list leaves the table without rows.
     */
    static final MethCnReferenceModel EMPTY_METH_REF = new MethCnReferenceModel(null, null) {
        @Override
        public String getName() {
            return "";
        }

        @Override
        public String getUploader() {
            return "";
        }

        @Override
        public Integer getNumberInUse() {
            return 0;
        }

        @Override
        public String getUploadedTimeStr() {
            return "";
        }

        @Override
        public String getSpecies() {
            return "";
        }

        @Override
        public String getBuild() {
            return "";
        }

        @Override
        public String getBuilderVersion() {
            return "";
        }

        @Override
        public int getBuilderBuildNumber() {
            return 0;
        }

        @Override
        public String getFileFormatVersion() {
            return "";
        }

        @Override
        public Boolean getInactive() {
            return false;
        }

        @Override
        public Integer getProbeLocusCount() {
            return null;
        }

        @Override
        public Double getAverageStdDev() {
            return null;
        }

        @Override
        public List<RefSampleStats> getSamplesUsed() {
            return Collections.emptyList();
        }
    };

}
