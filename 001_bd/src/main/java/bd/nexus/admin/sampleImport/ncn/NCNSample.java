/*
 * Represents one sample directory. The constructor loads its descriptor and fixes the paths of the
 * call, segment and probe files, and the read methods turn those files into GenomeData grouped by
 * chromosome. Text call files go through readCalls, which drops rows with a filter chosen for each
 * kind of call and maps each remaining row to integer positions plus a value; IVG segment files go
 * through readSegments. Copy-number calls, SNP calls and segments have their coordinates shifted
 * by positionAdjustmentFunction, while variant calls keep theirs unchanged.
 * readClassificationAndNotes matches calls that have already been read against regions from a
 * notes file and builds classification and note tracks row for row.
 */
package bd.nexus.admin.sampleImport.ncn;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeData$;
import bd.collections.genome.GenomeDataBuilder;
import bd.collections.primitive.IntFormat;
import bd.collections.primitive.StringFormat;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.CompoundTuple;
import bd.collections.tbl.Header;
import bd.collections.tbl.SingletonTuple;
import bd.collections.tbl.Tbl;
import bd.collections.tbl.TblIterator;
import bd.collections.tbl.Tuple;
import bd.collections.tbl.Tuple$;
import bd.collections.tbl.io.TabbedTblIO;
import bd.dbentities.core.IData$;
import bd.dbentities.io.ivg.IvgDataStream;
import bd.dbentities.io.ivg.IvgDataStream$;
import bd.domainentities.core.DNASampleData$;
import bd.domainentities.core.Note;
import bd.nexus.EventRegionHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.ExtraSampleInfo;
import legacy.bd.nexus.io.ColumnTextIO;
import legacy.bd.nexus.io.indexed.GenomeIO;
import legacy.bd.nexus.ui.sampledrilldown.CallInfo;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Fun;
import legacy.bd.util.Pair;

import scala.Function1;
import scala.collection.JavaConversions;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;

/**
 * <p>
 * Contains information on a single NCN sample directory.
 * </p>
 *
 */
public class NCNSample
{
    private File                 sampleDir;
    /**
     * Parsed from descriptor.set; supplies the processing type, name, factors and extra columns.
     */
    private DataDescriptor       dataDescriptor;
    private ExtraSampleInfo      extraInfo;
    // Data files inside the sample directory.
    private File                 cnCallsFile;
    private File                 cnSegmentsFile;
    private File                 snpSegementsFile;
    private File                 snpCallsFile;
    private File                 seqVarFile;
    private File                 probesFile;
    /**
     * snps.ivg. Whether it exists also decides if readClassificationTypes reads the zygosity
     * notes.
     */
    private File                 snpProbesFile;
    // Present once the sample has been processed.
    private File                 settingsFile;
    /**
     * Taken from the descriptor's Gender factor; readSNPCalls uses it to drop ChrX calls for male
     * samples.
     */
    private Gender               gender;

    private static final String  TXT          = ".txt";
    private static final String  IVG          = ".ivg";

    /**
     * Column names expected in a calls text file, paired by position with the formats below:
     * chromosome as text, then integer start, end and value.
     */
    private static final List    CALL_HEADER_NAMES  = Arrays.asList(new String[] {"Chromosome", "Start", "End", "Value"});
    private static final List    HEADER_TYPE_FORMATS = Arrays.asList(new TypeFormat[] {new StringFormat(), new IntFormat(),
                                                                     new IntFormat(), new IntFormat()});
    
    /**
     * Header used to parse the calls text files, since each file's own header line is skipped.
     */
    private static final Header  CALL_HEADER  = new Header(JavaConversions.asScalaBuffer(CALL_HEADER_NAMES).toIndexedSeq(), JavaConversions.asScalaBuffer(HEADER_TYPE_FORMATS).toIndexedSeq());
    
    

    /**
     * Turns a row of chromosome, start, end and value into positions plus value. A start of 0 is
     * raised to 1, and the end is reduced by one. For example, a start of 0 and an end of 1000
     * become 1 and 999, while a start of 500 and an end of 1000 become 500 and 999.
     */
    private static final Function1<Tuple,Tuple> positionAdjustmentFunction = new AbstractFunction1<Tuple,Tuple>()
    {
        @Override
        public Tuple apply(Tuple tuple)
        {
            double start = tuple.d(1);
            double end = tuple.d(2) - 1;
            if (start == 0) {
                // Nexus requires starts to be 1 or more
                start = 1;
            }
            // convertDoubleToInt builds the position part from the two doubles, and column 3 is
            // kept as an int value.
            return new CompoundTuple(EventRegionHelper.convertDoubleToInt(start, end),new SingletonTuple(tuple.i(3)));
        }
    };

    /**
     * Converts the positions without adjusting them.
     */
    private static final Function1<Tuple,Tuple> positionTransformFunction = new AbstractFunction1<Tuple,Tuple>()
    {
        @Override
        public Tuple apply(Tuple tuple)
        {
            return new CompoundTuple(EventRegionHelper.convertDoubleToInt(tuple.d(1), tuple.d(2)),new SingletonTuple(tuple.i(3)));
        }
    };

    /**
     * Directory for generated temporary files, taken from the JVM's java.io.tmpdir property when
     * the sample is created.
     */
    private String              tempDir = System.getProperty("java.io.tmpdir");

    /**
     * Only the descriptor is read here. The data files are just located, so a missing file shows
     * up later, when its read method or exists check runs.
     */
    NCNSample(File sampleDir)
        throws IOException
    {
        this.sampleDir = sampleDir;

        File descriptorFile = new File(sampleDir, "descriptor.set");
        NCNSampleDescriptorLoader helper = new NCNSampleDescriptorLoader();
        dataDescriptor = helper.loadDescriptor(sampleDir, descriptorFile);
        settingsFile = new File(sampleDir, "settings.xml");
        extraInfo = new ExtraSampleInfo(dataDescriptor.extraColumns);
        cnCallsFile = new File(sampleDir, "calls" + TXT);
        snpCallsFile = new File(sampleDir, "zygosity" + TXT);
        seqVarFile = new File(sampleDir, "calls" + "-mutation" + TXT);
        probesFile = new File(sampleDir, "probes" + IVG);
        snpProbesFile = new File(sampleDir, "snps" + IVG);
        cnSegmentsFile = new File(sampleDir, "segments" + IVG);
        snpSegementsFile = new File(sampleDir, "snpsegments" + IVG);
        gender = Gender.gender(dataDescriptor.factors.get("Gender"));
    }

    public String getProcessingType()
    {
        return dataDescriptor.processingType;
    }

    public String getName()
    {
        return dataDescriptor.name;
    }

    public Map<String,String> getFactors()
    {
        return dataDescriptor.factors;
    }

    public Gender gender()
    {
        return gender;
    }

    ExtraSampleInfo getExtraSampleInfo()
    {
        return extraInfo;
    }

    /**
     * A sample counts as processed once settings.xml exists in its directory.
     */
    public boolean isProcessed()
    {
        return settingsFile.exists();
    }

    File getSettingsFile()
    {
        return settingsFile;
    }

    /**
     * Shared reader for calls text files. It discards the first line, parses the rest with
     * CALL_HEADER, keeps the rows the filter accepts and maps them into GenomeData.
     */
    private GenomeData readCalls(File callsFile, Function1<Tuple,Object> filter, Function1<Tuple,Tuple> mapper)
        throws IOException
    {
        BufferedReader reader = new BufferedReader(new FileReader(callsFile));
        try {
            // Skips the file's own header line, because CALL_HEADER supplies the column layout
            // instead.
            reader.readLine();
            TblIterator tblIter = TabbedTblIO.read(CALL_HEADER, reader);
            GenomeData calls = GenomeData.create(tblIter.filter(filter),mapper);
            return calls;
        } finally {
            // The reader is closed whether parsing succeeds or throws.
            if (reader != null)
                reader.close();
        }
    }

    public GenomeData readCNCalls()
        throws IOException
    {
        final Function1<Tuple,Object> filter = new AbstractFunction1<Tuple,Object>()
                                                {
                                                    @Override
                                                    public Object apply(Tuple tuple)
                                                    {
                                                        // Keeps only rows whose last column, the value, is
                                                        // non-zero, so copy-number calls with value 0 are
                                                        // dropped.
                                                        return tuple.i(tuple.length() - 1) != 0;
                                                    }
                                                };
        return readCalls(cnCallsFile, filter, positionAdjustmentFunction);
    }

    GenomeData readSNPCalls()
        throws IOException
    {
        final Function1<Tuple,Object> filter = new AbstractFunction1<Tuple,Object>()
                                                {
                                                    @Override
                                                    public Object apply(Tuple tuple)
                                                    {
                                                        // For male samples, every ChrX row is dropped; the
                                                        // chromosome name is compared without regard to
                                                        // case.
                                                        if (Gender.Male == gender && "ChrX".equalsIgnoreCase(tuple.s(0)))
                                                            return false;

                                                        // Skip the values 2 and 0
                                                        return tuple.i(3) != 2 && tuple.i(3) != 0;
                                                    }
                                                };
        // A sample without zygosity.txt yields empty data rather than an error.
        if (snpCallsFile.exists()) {
            return readCalls(snpCallsFile, filter, positionAdjustmentFunction);
        } else {
            return GenomeData.empty();
        }
    }

    GenomeData readVariantCalls()
        throws IOException
    {
        final Function1<Tuple,Object> filter = new AbstractFunction1<Tuple,Object>()
                                                {
                                                    @Override
                                                    public Object apply(Tuple tuple)
                                                    {
                                                        return true;
                                                    }
                                                };
        // Variant positions go through positionTransformFunction, so their start and end are not
        // shifted. There is no existence check here, so a missing calls-mutation.txt surfaces as
        // an IOException from the FileReader.
        return readCalls(seqVarFile, filter, positionTransformFunction);
    }

    boolean hasProbes()
    {
        return probesFile.exists();
    }

    public boolean hasSNPProbesFile()
    {
        return snpProbesFile.exists();
    }

    File getProbesFile()
    {
        return probesFile;
    }

    /**
     * Reads one named table from an IVG file into GenomeData. Chromosome numbers are translated
     * into names through org, and rows then go through positionAdjustmentFunction. A missing file
     * gives empty data.
     */
    private GenomeData readSegments(File segFile, String name, final OrganismInfo org)
        throws IOException
    {
        if (segFile.exists()) {
            Function1<Object,String> chromMapper = new AbstractFunction1<Object,String>()
                                                    {
                                                        @Override
                                                        public String apply(Object chrn)
                                                        {
                                                            // The stream passes chromosome numbers as boxed
                                                            // Integers, which the cast relies on.
                                                            Integer n = (Integer)chrn;
                                                            return org.getChromosomeByNumber(n);
                                                        }
                                                    };
            IvgDataStream stream = IvgDataStream$.MODULE$.readAll(segFile.getPath(),name);
            try {
                TblIterator tableIterator = stream.getTableIterator(chromMapper,0);
                return GenomeData$.MODULE$.create(tableIterator,positionAdjustmentFunction);
            } finally {
                // The stream is closed in finally, after GenomeData.create has run.
                stream.close();
            }
        } else {
            return GenomeData.empty();
        }
    }

    GenomeData readCNSegements(OrganismInfo org) 
        throws IOException
    {
        return readSegments(cnSegmentsFile, "segments", org);
    }

    GenomeData readSNPSegments(OrganismInfo org)
        throws IOException
    {
        return readSegments(snpSegementsFile, "snpsegments",org);
    }

    /**
     * Returns an empty Optional if there are no SNP probes.
     */
    Optional<File> generateCompatibleSNPProbesFile(OrganismInfo organismInfo)
        throws IOException,DataCheckException
    {
        try {
            File compatibleFile = null;
            // Reads the SNP probe values from the snps table of snps.ivg.
            ValuedGenome<ChannelVal> snpProbes = GenomeIO.readChannelVal(snpProbesFile,"snps",organismInfo);

            // A copy is written only for a non-empty probe set; otherwise compatibleFile stays
            // null and the method returns an empty Optional.
            if (snpProbes.size() > 0) {
                // The copy goes into the temp directory under the sample name followed by
                // snps.ivg; for example, a sample named S1 gets S1snps.ivg. It is deleted when the
                // JVM exits.
                compatibleFile = tempFile(getName() + "snps" + IVG);
                compatibleFile.deleteOnExit();

                // Rewrites the probes under the SNP_PROBES data type.
                GenomeIO.writeChannelVal(compatibleFile,DNASampleData$.MODULE$.SNP_PROBES(),snpProbes);
            }
    
            return Optional.ofNullable(compatibleFile);
        } catch (CompletionException ce) {
            // A CompletionException from the read or the write is reported as a DataCheckException
            // that carries its message.
            throw new DataCheckException("Error loading SNP probes: " + ce.getMessage());
        }
    }

    private File tempFile(String name)
    {
        return new File(tempDir,name);
    }

    /**
     * Rebuilds a notes region list, raising each start of 0 to 1 and reducing each end by one.
     * This is the same shift applied to calls, so notes regions use the same coordinates as the
     * call regions they are matched against.
     */
    private ValuedRegionList<CallInfo> convertCallInfoList(OrganismInfo organismInfo, ValuedRegionList<CallInfo> ncnBased)
    {
        ValuedRegionListBuilder<CallInfo> builder = ValuedRegionLists.create(organismInfo);
        for (ValuedRegion<CallInfo> region : ncnBased) {
            CallInfo value = region.getValue();
            double start = region.start() != 0 ? region.start() : 1; // Non-zero start
            builder.add(ValuedRegions.create(organismInfo,region.chromosome(),start,region.end()-1,value));
        }
        return builder.extract();
    }

    /**
     * Reads in a list of regions with classifications and classification notes and matches them to regions calls.
     * 
     * @param name - the name of the file 'call notes' or 'zygosity notes'
     */
    Pair<GenomeData,GenomeData> readClassificationAndNotes(String name, OrganismInfo organismInfo, GenomeData calls, Map<String,String> eventClassificationMap)
        throws DataCheckException
    {
        try {
            // Loads the file '<name>.txt' from the sample directory as a list of CallInfo regions.
            ValuedRegionList<CallInfo> callInfoValuedRegionList = ColumnTextIO.loadFiltered(new File(sampleDir,name+TXT),(Fun)CallInfo.deColumnizer(organismInfo),null,organismInfo);
            callInfoValuedRegionList = convertCallInfoList(organismInfo,callInfoValuedRegionList);
            GenomeDataBuilder classifications = new GenomeDataBuilder(DNASampleData$.MODULE$.stringHeader());
            GenomeDataBuilder notes = new GenomeDataBuilder(DNASampleData$.MODULE$.stringHeader());
    
            // One empty CallInfo is reused as the value of every search key.
            CallInfo callInfo = new CallInfo();
    
            // For each chromosome
            for (Map.Entry<String,Tbl> chrEnties : JavaConversions.asJavaMap(calls.chroms()).entrySet()) {
                String chr = chrEnties.getKey();
                scala.collection.Iterator<Tuple> tupleIter = chrEnties.getValue().iterator().iter();
                // For each tuple
                while (tupleIter.hasNext()) {
                    Tuple tuple = tupleIter.next();
                    int start = tuple.i(0);
                    int end = tuple.i(1);
    
                    String classificationVal = "";
                    String notesVal = "";
    
                    // Searches for a notes region matching this call's chromosome, start and end
                    // under RegionComparator. A binary search is only valid if the notes list is
                    // ordered consistently with that comparator.
                    int index = callInfoValuedRegionList
                                    .binarySearch(ValuedRegions.create(organismInfo,chr,start,end,callInfo),ValuedRegions.RegionComparator);
    
                    // On a match, the notes region's own coordinates replace the call's, the
                    // classification is renamed when eventClassificationMap has an entry for it,
                    // and the notes text is wrapped as an imported note. Without a match, both
                    // values stay empty strings.
                    if (index >= 0) {
                        ChromosomeRegion region = callInfoValuedRegionList.get(index).getRegion();
                        start = (int)region.start();
                        end = (int)(region.end());
    
                        classificationVal = callInfoValuedRegionList.get(index).getValue().classification;
                        // If we have a mapping for this particular event classification type then change it otherwise leave it as is.
                        classificationVal = eventClassificationMap.get(classificationVal) != null ? eventClassificationMap.get(classificationVal) : classificationVal;

                        notesVal = createNoteString(callInfoValuedRegionList.get(index).getValue().notes);
                    }
                    // Each call produces one classification row and one notes row with the same
                    // positions, so both tracks have as many rows as calls.
                    classifications.add(chr,createTuple(start,end,classificationVal));
                    notes.add(chr,createTuple(start,end,notesVal));
                }
            }
            return Pair.create(classifications.extract(),notes.extract());
        } catch (CompletionException ce) {
            throw new DataCheckException("Error reading classification and notes: " + ce.getMessage());
        }
    }

    /**
     * Builds a three-column tuple of start, end and value.
     */
    private Tuple createTuple(int start, int end, String value)
    {
        List tuple = new ArrayList();
        tuple.add(start);
        tuple.add(end);
        tuple.add(value);
        return Tuple$.MODULE$.apply((Seq)JavaConversions.asScalaBuffer(tuple).toIndexedSeq());
    }

    /**
     * Wraps the text in a single Note built from "Imported", the current time, the text and the
     * plain-text version, then returns the string form of the IData built from that one-element
     * list.
     */
    private String createNoteString(String text)
    {
        List<scala.collection.immutable.Map<String,String>> notes = new ArrayList();
        notes.add(Note.toMap(new Note("Imported",Calendar.getInstance().getTime(),text,Note.PLAINTEXT_VERSION())));
        return IData$.MODULE$.apply(JavaConversions.asScalaBuffer(notes).toIndexedSeq()).toString();
    }

    /**
     * Collects the distinct classification names in one notes file and skips null or
     * whitespace-only ones; the value is stored untrimmed.
     */
    private Set<String> readClassificationTypes(File file, OrganismInfo organismInfo)
    {
        ValuedRegionList<CallInfo> callInfoValuedRegionList = ColumnTextIO.loadFiltered(file,(Fun)CallInfo.deColumnizer(organismInfo),null,organismInfo);
        Set<String> classificationTypes = new HashSet<String>();
        for (ValuedRegion<CallInfo> callInfo : callInfoValuedRegionList) {
            String classification = callInfo.getValue().classification;
            if (classification != null && !"".equals(classification.trim()))
                classificationTypes.add(callInfo.getValue().classification);
        }
        return classificationTypes;
    }

    /**
     * Combines the classification names from "call notes.txt" with those from "zygosity
     * notes.txt", but reads the latter only when the sample has a SNP probes file. A missing notes
     * file contributes nothing.
     */
    Set<String> readClassificationTypes(OrganismInfo organismInfo)
    {
        File cnNotes = new File(sampleDir,"call notes"+TXT);
        File snpNotes = new File(sampleDir,"zygosity notes"+TXT);
        Set<String> classificationTypes = new HashSet<String>();
        if (cnNotes.exists())
            classificationTypes.addAll(readClassificationTypes(cnNotes,organismInfo));
        if (hasSNPProbesFile() && snpNotes.exists()) 
            classificationTypes.addAll(readClassificationTypes(snpNotes,organismInfo));
        return classificationTypes;
    }

    Optional<NCNSeqVarType> getSeqVariants()
    {
        // Delegates to NCNSeqVarTypeFactory, which works from the sample directory.
        return NCNSeqVarTypeFactory.createNCNSeqVarType(sampleDir);
    }

    URI getSampleURI()
    {
        return sampleDir.toURI();
    }
}
