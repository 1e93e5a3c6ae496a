/*
 * Turns the rows of a sample directory's "mutation notes.txt" into IAEPosition objects. Each
 * position holds one variant and one empty sample. The variant type is found by looking up the
 * row's chromosome, start and end in the sequence variant calls given to setSeqVarCalls, which
 * must be called before getPositions. Rows are read through a lazy iterator over the tab-separated
 * file. EventTypeMapper caches one chromosome's calls at a time, so lookups cost least when rows
 * are grouped by chromosome.
 */
package bd.nexus.admin.sampleImport.ncn;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.collections.tbl.TblIterator;
import bd.collections.tbl.Tuple;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.bd.util.CompletionException;

import scala.collection.JavaConversions;

/**
 * This reads a mutation notes file.
 */
public class NCNMAFVarType implements NCNSeqVarType {
    private File sampleDir;
    /**
     * Created by setSeqVarCalls and named after the sample directory, so lookup errors name the
     * sample.
     */
    private EventTypeMapper eventMapper;
    /**
     * Column name to column index, taken from the header row on each read; a duplicated header
     * name keeps its last index.
     */
    private Map<String, Integer> headerIndices;

    NCNMAFVarType(File sampleDir) {
        this.sampleDir = sampleDir;
    }

    @Override
    public void setSeqVarCalls(GenomeData calls) {
        this.eventMapper = new EventTypeMapper(calls, sampleDir.getName());
    }

    @Override
    public String getDataType() {
        return "NCN MAF";
    }

    @Override
    public String getProcessingTypeName() {
        return "MAF";
    }

    @Override
    public List<IAEPosition> getPositions() {
        List<IAEPosition> result = new ArrayList<IAEPosition>();
        // The file is read again on every call, and each row gives exactly one position.
        for (Iterator<Map<String, String>> iterator = readMutationNotes(); iterator.hasNext();) {
            result.add(mapToPosition(iterator.next()));
        }
        return result;
    }

    /**
     * NCN start/stop positions are doubles.
     * Return as an integer by truncating decimal point.
     * @param pos The NCN position value
     * @return The integer representation.
     */
    private int positionToInt(String pos) {
        // Parses as a double and truncates toward zero, so "12345.0" and "12345.9" both give
        // 12345.
        Double d = Double.parseDouble(pos);
        return d.intValue();
    }

    private IAEPosition mapToPosition(Map<String, String> map) {
        IAEPosition position = new IAEPosition();
        IAEVariant variant = new IAEVariant();
        // Reference_Allele and Dbsnp_Rs are not read as columns; they exist only when they appear
        // in the Annotations column, otherwise they are null.
        variant.setRefAllele(map.get("Reference_Allele"));
        position.setVariants(new ArrayList<IAEVariant>(Collections.singletonList(variant)));
        String chromosome = map.get("Chromosome");
        position.setChromosome(chromosome);
        int start = positionToInt(map.get("Start"));
        int end = positionToInt(map.get("End"));
        // A reversed range is collapsed onto its end. Start 101 with end 100 becomes 100 to 100,
        // and the call lookup then needs a call with both start and end 100.
        if(start > end) start = end;
        position.setPosition(start);
        variant.setBegin(start);
        variant.setEnd(end);
        String variantType = eventMapper.mapNCNEventToVariantType(chromosome, start, end);
        variant.setVariantType(variantType);
        String dbSnp = map.get("Dbsnp_Rs");
        if(dbSnp != null) {
            ArrayList<String> dbSnpList = new ArrayList<String>(1);
            dbSnpList.add(dbSnp);
            variant.setDbsnp(dbSnpList);
        }

        ArrayList<IAESample> samples = new ArrayList<IAESample>(1);
        samples.add(new IAESample());
        position.setSamples(samples);
        return position;
    }

    private Iterator<Map<String, String>> readMutationNotes() {
        File mutationNotesFile = new File(sampleDir, "mutation notes.txt");
        // A missing file, or an IOException while opening it or reading the header, gives an empty
        // iterator and so no positions.
        if (mutationNotesFile.exists()) {
            try {
                final BufferedReader reader = new BufferedReader(new FileReader(mutationNotesFile));
                String header = reader.readLine();
                String[] headers = header.split("\t");
                headerIndices = new HashMap<String, Integer>();
                for(int i = 0; i < headers.length; i++)
                    headerIndices.put(headers[i], i);
                return new Iterator<Map<String, String>>() {
                    String currentLine;

                    public boolean hasNext() {
                        try {
                            // hasNext reads the next line ahead and next only parses it. Calling
                            // hasNext twice skips a row, and next without hasNext reparses the
                            // previous row. The reader is closed at normal end of file, when
                            // readLine returns null.
                            currentLine = reader.readLine();
                            if (currentLine == null) {
                                try {reader.close();} catch (IOException ioe) {System.err.println("close failed");}
                            }
                            return currentLine != null;

                        } catch (EOFException eof) {
                            try {reader.close();} catch (IOException ioe) {System.err.println("close failed");}
                            return false;
                        } catch (IOException ioe) {
                            throw new CompletionException(ioe);
                        }
                    }

                    public Map<String, String> next() {
                        String[] values = currentLine.split("\t");
                        Map<String, String> result = new HashMap<String, String>();
                        // The header must name Chromosome, Start, End, Annotations and Effect. A
                        // missing name makes the index lookup return null and the unboxing fail.
                        result.put("Chromosome", values[headerIndices.get("Chromosome")]);
                        result.put("Start", values[headerIndices.get("Start")]);
                        result.put("End", values[headerIndices.get("End")]);
                        // Annotations are added after Chromosome, Start and End, so an annotation
                        // with one of those names replaces the column value. Effect is added last
                        // and wins over any annotation named Effect.
                        result.putAll(parseAnnotations(values[headerIndices.get("Annotations")]));
                        result.put("Effect", values[headerIndices.get("Effect")]);
                        return result;
                    }
                };
            } catch (IOException ioe) {
                return Collections.<Map<String,String>>emptyIterator();

            }
        }
        return Collections.<Map<String,String>>emptyIterator();
    }

    /**
     * Splits on commas, then on "=", and drops the first and last character of each value. For
     * example, Dbsnp_Rs="rs123" gives Dbsnp_Rs mapped to rs123. Every item needs an "=" followed
     * by a value of at least two characters.
     */
    private Map<String, String> parseAnnotations(String keyToValues) {
        Map<String, String> result = new HashMap<String, String>();
        String[] items = keyToValues.split(",");
        for (String item : items) {
            String[] nameValue = item.split("=");
            String value = nameValue[1].substring(1, nameValue[1].length() - 1);
            result.put(nameValue[0], value);
        }
        return result;
    }

    /**
     * Mapper for NCN Event types to NCN NX variant types.
     * Events are expected to be ordered by start position on a given chromosome.
     */
    private static class EventTypeMapper {
        /**
         * Indexed by event code: 0 is Unknown, 1 SNV, 2 Insertion, 3 Deletion, 4 Inversion and 5
         * MNV. A negative code maps to an empty type.
         */
        private static final String[] NCN_EVENTS_TO_NX_VARIANTS =
                {"Unknown", "SNV", "Insertion", "Deletion", "Inversion", "MNV"};

        private GenomeData seqVarCalls;
        /**
         * Starts empty, so the first lookup for a named chromosome loads its arrays; later lookups
         * reload only when the chromosome changes.
         */
        private String currentChromosome = "";
        private int[] currentStarts;
        private int[] currentEnds;
        private int[] currentEvents;
        private String sampleName;

        EventTypeMapper(GenomeData seqVarCalls, String sampleName) {
            this.seqVarCalls = seqVarCalls;
            this.sampleName = sampleName;
        }

        /**
         * Caches the start, end and event columns of one chromosome. Arrays.binarySearch needs
         * currentStarts sorted ascending, and when starts repeat the event whose end matches is used. A
         * chromosome absent from the calls fails on get().
         */
        private void updateArrays(String chromosome) {
            Tbl tbl = seqVarCalls.chroms().get(chromosome).get();
            int rows = tbl.rowCount();
            currentStarts = new int[rows];
            currentEnds = new int[rows];
            currentEvents = new int[rows];

            TblIterator tblIterator = tbl.iterator();
            // Each tuple's columns 0, 1 and 2 are read as the call's start, end and event code.
            Iterator<Tuple> tupleIterator = JavaConversions.asJavaIterator(tblIterator.iter());
            for(int i = 0; i < rows; i++) {
                Tuple ti = tupleIterator.next();
                this.currentStarts[i] = ti.i(0);
                this.currentEnds[i] = ti.i(1);
                this.currentEvents[i] = ti.i(2);
            }
            this.currentChromosome = chromosome;
        }

        /**
         * Map NCN event to NCN NX variant.
         * @param chromosome The event's chromosome.
         * @param start The event's start position.
         * @param end The event's end position.
         * @return The NCN NX variant type that corresponds to the NCN event type.
         */
        String mapNCNEventToVariantType(String chromosome, int start, int end) {
            if(!currentChromosome.equals(chromosome)) {
                updateArrays(chromosome);
            }
            // binarySearch can land on any of several equal starts, so the index first moves back
            // to the first of them. It then moves forward over equal starts until the end matches.
            // For starts [10,20,20,20] and ends [15,25,30,40], a lookup of (20,30) backs up to
            // index 1, then steps to index 2, where the end is 30.
            int startInd = Arrays.binarySearch(currentStarts, start);
            while(startInd > 0 && this.currentStarts[startInd - 1] == start) startInd--;
            while(startInd >= 0 && startInd < this.currentStarts.length - 1
                    && this.currentEnds[startInd] != end && this.currentStarts[startInd + 1] == start) startInd++;
            // A negative index means no call has this start. If a start matched but no end did,
            // the search stops on the last row with that start and fails the end check here.
            if(startInd < 0 || this.currentEnds[startInd] != end) {
                throw new IllegalStateException("Position " + start + " doesn't exist for " + sampleName);
            }

            int event = this.currentEvents[startInd];
            return event >= 0? NCN_EVENTS_TO_NX_VARIANTS[event]: "";
        }
    }

}
