/*
 * Each constant links a stored table key, a value kind and the SampleVGs getter of the genome the
 * table comes from. convert walks that genome chromosome by chromosome and writes one row of
 * start, end and value per region, with the value shaped by the constant's Kind. store then sends
 * the finished table to the matching DNASampleData method. Copy number and zygosity calls are
 * stored with the organism's autosome size. Zygosity calls also need copy number calls, so callers
 * pass the map of every table saved in the same batch.
 */
package bd.nexus.view.cn.drilldown;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.collections.primitive.DoubleFormat;
import bd.collections.primitive.IntFormat;
import bd.collections.primitive.StringFormat;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.ArrayTuple;
import bd.collections.tbl.Header;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Note;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.view.cn.drilldown.dataloading.SampleVGs;

import java.util.Map;
import java.util.function.Function;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

import scala.Option;

/**
 * One stored table of the sample's events: which loaded genome it is saved from, how its values
 * are written (rows of start, end and value per chromosome) and where it is stored.
 */
public enum PersistConverter {
    CN_CALLS(DNASampleData.CALLS(), Kind.INT, SampleVGs::getCalls, false),
    CN_CLASSIFICATIONS(DNASampleData.CN_CLASSIFICATIONS, Kind.CLASSIFIER, SampleVGs::getClassifications, false),
    CN_PRECLASSIFICATIONS(DNASampleData.CN_PRECLASSIFICATIONS, Kind.STRING, SampleVGs::getPreclassifications, false),
    CN_NOTES(DNASampleData.CN_NOTES, Kind.NOTES, SampleVGs::getNotes, false),
    CN_VARIANT_INTERPRETATION(DNASampleData.CN_VARIANT_INTERPRETATION, Kind.HTML_NOTES, SampleVGs::getVariantInterpretation, false),
    CN_AUDIT_LOGS(DNASampleData.CN_AUDIT_LOGS, Kind.NOTES, SampleVGs::getAuditLogs, false),
    CN_RELEVANT_GENES(DNASampleData.CN_RELEVANT_GENES, Kind.STRING, SampleVGs::getRelevantGenes, false),
    CN_MARKED_EVENTS(DNASampleData.CN_MARKED_EVENTS, Kind.BOOLEAN, SampleVGs::getMarkedEvents, false),
    CN_ACMG_INTERPRETATION(DNASampleData.CN_ACMG_INTERPRETATION, Kind.ACMG, SampleVGs::getAcmgScoringValues, false),
    CN_VCF_FILTER_TAGS(DNASampleData.CN_VCF_FILTER_TAGS, Kind.STRING, SampleVGs::getCnVcfFilterTags, false),
    ABERRANT_CN_FRACTIONS(DNASampleData.ABERRANT_CN_FRACTIONS, Kind.DOUBLE, SampleVGs::getAberrantCellFractions, false),
    MOSAIC_CALLS(DNASampleData.MOSAIC_CALLS, Kind.INT, SampleVGs::getMosaics, false),
    CONFIDENCE_SCORES(DNASampleData.CONFIDENCE_SCORES, Kind.DOUBLE, SampleVGs::getConfidenceScores, false),

    SNP_CALLS(DNASampleData.SNP_CALLS, Kind.INT, SampleVGs::getSnpCalls, false),
    SNP_CLASSIFICATIONS(DNASampleData.SNP_CLASSIFICATIONS, Kind.CLASSIFIER, SampleVGs::getSnpClassifications, false),
    SNP_PRECLASSIFICATIONS(DNASampleData.SNP_PRECLASSIFICATIONS, Kind.STRING, SampleVGs::getSnpPreclassifications, false),
    SNP_NOTES(DNASampleData.SNP_NOTES, Kind.NOTES, SampleVGs::getSnpNotes, false),
    SNP_VARIANT_INTERPRETATION(DNASampleData.SNP_VARIANT_INTERPRETATION, Kind.HTML_NOTES, SampleVGs::getSnpVariantInterpretation, false),
    SNP_AUDIT_LOGS(DNASampleData.SNP_AUDIT_LOGS, Kind.NOTES, SampleVGs::getSnpAuditLogs, false),
    SNP_RELEVANT_GENES(DNASampleData.SNP_RELEVANT_GENES, Kind.STRING, SampleVGs::getSnpRelevantGenes, false),
    SNP_MARKED_EVENTS(DNASampleData.SNP_MARKED_EVENTS, Kind.BOOLEAN, SampleVGs::getSnpMarkedEvents, false),
    ABERRANT_SNP_FRACTIONS(DNASampleData.ABERRANT_SNP_FRACTIONS, Kind.DOUBLE, SampleVGs::getSnpAberrantCellFractions, false),
    SNP_MOSAIC_CALLS(DNASampleData.SNP_MOSAIC_CALLS, Kind.INT, SampleVGs::getSnpMosaics, false),

    /**
     * Deleted tables reuse the keys of their live tables; the deleted flag keeps them apart, both
     * in store and in tableName.
     */
    DELETED_CN_CALLS(DNASampleData.CALLS(), Kind.INT, SampleVGs::getDeletedCalls, true),
    DELETED_CN_NOTES(DNASampleData.CN_NOTES, Kind.NOTES, SampleVGs::getDeletedNotes, true),
    DELETED_CN_AUDIT_LOGS(DNASampleData.CN_AUDIT_LOGS, Kind.NOTES, SampleVGs::getDeletedAuditLogs, true),
    DELETED_CN_VARIANT_INTERPRETATION(DNASampleData.CN_VARIANT_INTERPRETATION, Kind.HTML_NOTES, SampleVGs::getDeletedVariantInterp, true),
    DELETED_SNP_CALLS(DNASampleData.SNP_CALLS, Kind.INT, SampleVGs::getDeletedSnpCalls, true),
    DELETED_SNP_NOTES(DNASampleData.SNP_NOTES, Kind.NOTES, SampleVGs::getDeletedSnpNotes, true),
    DELETED_SNP_AUDIT_LOGS(DNASampleData.SNP_AUDIT_LOGS, Kind.NOTES, SampleVGs::getDeletedSnpAuditLogs, true),
    DELETED_SNP_VARIANT_INTERPRETATION(DNASampleData.SNP_VARIANT_INTERPRETATION, Kind.HTML_NOTES, SampleVGs::getDeletedSnpVariantInterp, true);

    /** How the values of a table are written. */
    private enum Kind {
        INT(new IntFormat()) {
            Object write(Object v) {
                // Values must be Numbers; a fractional value is truncated, so 2.7 is written as 2.
                return ((Number) v).intValue();
            }
        },
        DOUBLE(new DoubleFormat()) {
            Object write(Object v) {
                // A missing fraction or score becomes NaN, so the row still has a value cell.
                return v == null ? Double.NaN : ((Number) v).doubleValue();
            }
        },
        BOOLEAN(new IntFormat()) {
            Object write(Object v) {
                // Only Boolean.TRUE writes 1; false or null writes 0, kept in an int column.
                return Boolean.TRUE.equals(v) ? 1 : 0;
            }
        },
        STRING(new StringFormat()) {
            Object write(Object v) {
                // A null value becomes the empty string rather than the text "null".
                return v == null ? "" : v.toString();
            }
        },
        CLASSIFIER(new StringFormat()) {
            Object write(Object v) {
                // A null classifier and a classifier without a label both write the empty string.
                return v == null || ((Classifier) v).label == null ? "" : ((Classifier) v).label;
            }
        },
        NOTES(new StringFormat()) {
            Object write(Object v) {
                // The notes are turned into Note objects marked with the plain-text version and
                // joined into one string. Null notes give an empty array in convertNotes.
                return Note.formatNotes(PersistenceManager.convertNotes((Notes) v, Note.PLAINTEXT_VERSION()));
            }
        },
        HTML_NOTES(new StringFormat()) {
            // Same as NOTES, but the notes are marked with the supported HTML version so their
            // markup is kept.
            Object write(Object v) {
                return Note.formatNotes(PersistenceManager.convertNotes((Notes) v, Note.SUPPORTED_HTML_VERSION()));
            }
        },
        ACMG(new StringFormat()) {
            Object write(Object v) {
                // Each interpretation is written as its JSON text; a region without one writes the
                // empty string.
                return v == null ? "" : ((AcmgInterpretation) v).toJson();
            }
        };

        final Header header;

        /**
         * Every kind shares the start and end int columns; only the format of the value column
         * differs.
         */
        Kind(TypeFormat valueFormat) {
            header = new Header(new String[]{"start", "end", "value"},
                    new TypeFormat[]{new IntFormat(), new IntFormat(), valueFormat});
        }

        abstract Object write(Object value);
    }

    private final String key;
    private final Kind kind;
    /**
     * The getter on SampleVGs that yields the genome this table is written from.
     */
    private final Function<SampleVGs, ValuedGenome<?>> genome;
    /**
     * Set only for the tables of deleted events, which all go through storeDeleted.
     */
    private final boolean deleted;

    PersistConverter(String key, Kind kind, Function<SampleVGs, ValuedGenome<?>> genome, boolean deleted) {
        this.key = key;
        this.kind = kind;
        this.genome = genome;
        this.deleted = deleted;
    }

    /** The loaded genome this table is saved from; null when the sample has none. */
    public ValuedGenome<?> genome(SampleVGs vgs) {
        // May return null; PersistenceManager skips a table whose genome is null.
        return genome.apply(vgs);
    }

    /** The table of a genome: per chromosome with regions, rows of start, end and value. */
    public GenomeData convert(ValuedGenome<?> vg) {
        return convertRegions(vg);
    }

    /**
     * The generic helper binds T to the region value type, which the wildcard parameter of convert
     * cannot name.
     */
    private <T> GenomeData convertRegions(ValuedGenome<T> vg) {
        GenomeDataBuilder builder = new GenomeDataBuilder(kind.header);
        for (Map.Entry<Integer, ValuedRegionList<T>> chrom : vg.getChromToRegion()) {
            // Region lists are keyed by chromosome number, but the table is keyed by the
            // organism's chromosome name.
            String chromName = vg.getOrganism().getChromosomeByNumber(chrom.getKey());
            for (ValuedRegion<T> r : chrom.getValue()) {
                // Start and end are cast to int to fit the IntFormat columns of the header.
                builder.add(chromName, new ArrayTuple((int) r.start(), (int) r.end(), kind.write(r.getValue())));
            }
        }
        return builder.extract();
    }

    /**
     * Stores the table. Calls also update the sample's event counts; zygosity calls are counted
     * against the copy number calls (those being saved with them, else the stored ones).
     */
    public void store(DNASampleData dnaData, GenomeData data, Map<PersistConverter, GenomeData> savedWith,
                      double autosomeSize) {
        // This check comes first, so DELETED_CN_CALLS, which shares its key with CN_CALLS, never
        // reaches storeCalls.
        if (deleted) {
            dnaData.storeDeleted(key, data);
            return;
        }
        switch (this) {
            case CN_CALLS:
                dnaData.storeCalls(data, autosomeSize);
                break;
            case SNP_CALLS:
                // Copy number calls from the same batch are preferred, so both call sets match.
                // Otherwise the stored calls are used, or an empty table if none are stored.
                GenomeData cnCalls = savedWith.get(CN_CALLS);
                if (cnCalls == null) {
                    Option<GenomeData> stored = dnaData.calls();
                    cnCalls = stored.isDefined() ? stored.get() : GenomeData.empty();
                }
                dnaData.storeSNPCalls(data, cnCalls, autosomeSize);
                break;
            case CN_CLASSIFICATIONS:
                dnaData.storeCNClassifications(data);
                break;
            case SNP_CLASSIFICATIONS:
                dnaData.storeSNPClassifications(data);
                break;
            case CN_NOTES:
                dnaData.storeCNNotes(data);
                break;
            case SNP_NOTES:
                dnaData.storeSNPNotes(data);
                break;
            // Any other live table, such as preclassifications, marked events or fractions, is
            // stored as a plain event table under its key.
            default:
                dnaData.storeEventTable(key, data);
        }
    }

    /** The name the table is stored under (with "deleted-" for deleted events). */
    public String tableName() {
        // For example, the deleted copy number notes are stored under DNASampleData.DELETED, a
        // hyphen, and the CN_NOTES key.
        return deleted ? DNASampleData.DELETED + "-" + key : key;
    }
}
