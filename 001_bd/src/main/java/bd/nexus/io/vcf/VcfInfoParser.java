package bd.nexus.io.vcf;

import htsjdk.variant.vcf.VCFFileReader;
import htsjdk.variant.vcf.VCFHeader;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Decodes the INFO annotations of a known annotator; the INFO IDs it decodes itself are reserved
 * and cannot be mapped to custom fields.
 */
public class VcfInfoParser {
    public enum Type {
        /** Ensembl VEP: one CSQ entry per transcript. */
        VEP("CSQ"),
        /** SnpEff: ANN plus the loss-of-function and nonsense-mediated-decay flags. */
        SNPEFF("ANN", "LOF", "NMD"),
        NONE;

        private final Set<String> reservedIDs;

        Type(String... ids) {
            // Insertion order is kept, so the first ID is the annotator's main key, the one
            // bestParserFor looks up. NONE has no IDs.
            this.reservedIDs = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(ids)));
        }

        public VcfInfoParser newParser() {
            return new VcfInfoParser(this);
        }

        /**
         * The annotator whose INFO lines the file's header declares, VEP first; NONE if neither.
         */
        public static Type bestParserFor(File vcfFile) {
            // false means the file is opened without requiring an index.
            try (VCFFileReader reader = new VCFFileReader(vcfFile, false)) {
                VCFHeader header = reader.getFileHeader();
                // NONE is left out because its empty set would make iterator().next() throw.
                for (Type t : new Type[]{VEP, SNPEFF}) {
                    // Only the main key is checked: CSQ for VEP and ANN for SnpEff. LOF or NMD
                    // lines alone do not select SNPEFF.
                    if (header.getInfoHeaderLine(t.reservedIDs.iterator().next()) != null) {
                        return t;
                    }
                }
                return NONE;
            }
        }
    }

    private final Type type;

    public VcfInfoParser(Type type) {
        this.type = type;
    }

    public Set<String> getReservedIDs() {
        return type.reservedIDs;
    }
}
