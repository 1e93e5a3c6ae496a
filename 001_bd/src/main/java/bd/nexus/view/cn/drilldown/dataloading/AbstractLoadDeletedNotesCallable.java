/*
 * Loads a sample's deleted annotation records as a genome of Notes for the drill-down view. Each
 * nested subclass chooses one source from DNASampleData (deleted copy-number or SNP notes, variant
 * interpretations or audit logs) and a matching conversion. call takes that optional data and
 * turns it into a region list of Note arrays with SampleDataConverter, then logs the region count.
 * It maps each value through the conversion and wraps the result in a mutable ValuedGenome for the
 * organism.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import bd.collections.genome.GenomeData;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Note;
import bd.domainentities.core.Sample;
import bd.nexus.SampleDataConverter;
import bd.nexus.view.cn.drilldown.Notes;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Fun;

import scala.Option;

public abstract class AbstractLoadDeletedNotesCallable
    extends AbstractLoadSampleEventsCallable<ValuedGenome<Notes>> {

    /**
     * Converts each region's Note array to Notes. The nested subclasses pass a note,
     * variant-interpretation or audit conversion that matches their source.
     */
    private final Fun<Note[], Notes> notesTransform;

    AbstractLoadDeletedNotesCallable(
        Sample sample,
        String callLabel,
        DNASampleData dnaData,
        OrganismInfo organism,
        Fun<Note[], Notes> notesTransform) {
        // The sample's name is kept only for the log line written by logLoad.
        super(sample.name(), callLabel, dnaData, organism);
        this.notesTransform = notesTransform;
    }

    @Override
    public boolean isDataMissing() {
        // call should run only when this is false, because every getData override dereferences
        // dnaData.
        return dnaData == null;
    }

    @Override
    public ValuedGenome<Notes> call() {
        return new ValuedGenome<>(
            organism, getNotesVR().transform(notesTransform)).asMutable();
    }
    
    
    /**
     * Picks which optional deleted-record data of the sample to load. It may be an empty Option,
     * which is passed to SampleDataConverter as is.
     */
    protected abstract Option<GenomeData> getData(DNASampleData dnaData);

    
    private ValuedRegionList<Note[]> getNotesVR() {
        Option<GenomeData> data = getData(dnaData);
        ValuedRegionList<Note[]> notesVR = SampleDataConverter.notes(organism, data);
        // Logs the number of regions before their values are converted to Notes.
        logLoad(notesVR.size());
        return notesVR;
    }
    
    
    /**
     * Loads deleted copy-number notes with the plain note conversion.
     */
    public static class CnNotesCallable extends AbstractLoadDeletedNotesCallable {
        public CnNotesCallable(Sample sample, DNASampleData dnaData, OrganismInfo organism) {
            super(sample, "deleted notes", dnaData, organism, Notes::transformFromEntityArrayNotes);
        }

        @Override
        protected Option<GenomeData> getData(DNASampleData dnaData) {
            return dnaData.deletedCNNotes();
        }
    }
    
    
    /**
     * Loads deleted SNP notes with the same conversion as the copy-number notes.
     */
    public static class SnpNotesCallable extends AbstractLoadDeletedNotesCallable {
        public SnpNotesCallable(Sample sample, DNASampleData dnaData, OrganismInfo organism) {
            super(sample, "deleted snp notes", dnaData, organism, Notes::transformFromEntityArrayNotes);
        }

        @Override
        protected Option<GenomeData> getData(DNASampleData dnaData) {
            return dnaData.deletedSNPNotes();
        }
    }
    
    
    /**
     * Loads deleted copy-number variant interpretations. Its constructor is package-private, so
     * only this package can create it.
     */
    public static class CnVariantInterpretationCallable extends AbstractLoadDeletedNotesCallable {
        CnVariantInterpretationCallable(Sample sample, DNASampleData dnaData, OrganismInfo organism) {
            super(sample, "deleted variant interpretations", dnaData, organism,
                Notes::transformFromEntityArrayVariantInterp);
        }

        @Override
        protected Option<GenomeData> getData(DNASampleData dnaData) {
            return dnaData.deletedCNVariantInterp();
        }
    }
    
    
    /**
     * SNP counterpart of CnVariantInterpretationCallable, also constructible only within this
     * package.
     */
    public static class SnpVariantInterpretationCallable extends AbstractLoadDeletedNotesCallable {
        SnpVariantInterpretationCallable(Sample sample, DNASampleData dnaData, OrganismInfo organism) {
            super(sample, "deleted snp variant interpretations", dnaData, organism,
                Notes::transformFromEntityArrayVariantInterp);
        }

        @Override
        protected Option<GenomeData> getData(DNASampleData dnaData) {
            return dnaData.deletedSNPVariantInterp();
        }
    }

    
    /**
     * Loads deleted copy-number audit logs with the audit conversion.
     */
    public static class CnAuditLogsCallable extends AbstractLoadDeletedNotesCallable {
        public CnAuditLogsCallable(Sample sample, DNASampleData dnaData, OrganismInfo organism) {
            super(sample, "deleted cn audit logs", dnaData, organism, Notes::transformFromEntityArrayAudit);
        }

        @Override
        protected Option<GenomeData> getData(DNASampleData dnaData) {
            return dnaData.deletedCNAuditLogs();
        }
    }

    
    /**
     * SNP counterpart of CnAuditLogsCallable, using the same audit conversion.
     */
    public static class SnpAuditLogsCallable extends AbstractLoadDeletedNotesCallable {
        public SnpAuditLogsCallable(Sample sample, DNASampleData dnaData, OrganismInfo organism) {
            super(sample, "deleted snp audit logs", dnaData, organism, Notes::transformFromEntityArrayAudit);
        }

        @Override
        protected Option<GenomeData> getData(DNASampleData dnaData) {
            return dnaData.deletedSNPAuditLogs();
        }
    }
}
