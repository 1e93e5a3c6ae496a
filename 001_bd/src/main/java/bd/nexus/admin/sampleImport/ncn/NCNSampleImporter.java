/*
 * Imports one processed NCN sample into a clinical project and reports the outcome as an error
 * message, where null means success. All copy-number, SNP and probe data are read from the sample
 * first. The sample and its DNA data are then created, staged, filled and marked processed, with
 * sequence variants added for the NGS array sample class. If a step fails after the DNA data
 * record exists, the staged sample is unstaged and deleted, so no partial sample remains.
 */
package bd.nexus.admin.sampleImport.ncn;

import bd.collections.genome.GenomeData;
import bd.dbentities.io.PathExistsException;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.domainentities.SampleClass;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.DbURI;
import bd.domainentities.core.EventClassificationSummary$;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SeqVarData;
import bd.domainentities.core.WorkflowStage;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.sampleImport.VariantsSaver;
import bd.nexus.platform.ClientURI;
import bd.nexus.platform.PlatformURIMapper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Pair;

import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.collection.immutable.HashMap;

final class NCNSampleImporter {
    
    /**
     * Returns null on success. An unprocessed sample, an existing sample, an IOException or
     * DataCheckException, or a CompletionException raised while creating or filling the sample is
     * turned into the returned message.
     */
    static String importSample(Project clinicalProject, NCNSample ncnSample, SampleTypeModel sampleTypeModel, String dataType, OrganismInfo organismInfo, String user, String hostname, Map<String, String> eventClassificationMap) {
            
        String errorMsg = 
                !ncnSample.isProcessed()?
                "Sample is unprocessed.":
                null;

        if (errorMsg == null) {
            try {
                // load data to import
                String name = ncnSample.getName();
                Map<String, String> factors = ncnSample.getFactors();
                Float quality = ncnSample.getExtraSampleInfo().getQuality();
                GenomeData cnSegs = ncnSample.readCNSegements(organismInfo);
                GenomeData cnCalls = ncnSample.readCNCalls();
                // The classification and note readers take the calls that were already read, so
                // calls must be loaded before them.
                Pair<GenomeData, GenomeData> cnClassificationsAndNotes = ncnSample.readClassificationAndNotes("call notes", organismInfo, cnCalls, eventClassificationMap);
                File probesFile = ncnSample.getProbesFile();
                GenomeData snpSegs = ncnSample.readSNPSegments(organismInfo);
                GenomeData snpCalls = ncnSample.readSNPCalls();
                Pair<GenomeData, GenomeData> snpClassificationsAndNotes = ncnSample.readClassificationAndNotes("zygosity notes", organismInfo, snpCalls, eventClassificationMap);
                Optional<File> snpProbesFile = 
                        ncnSample.hasSNPProbesFile()?
                        ncnSample.generateCompatibleSNPProbesFile(organismInfo):
                        Optional.empty();

                // create sample
                boolean success = false;
                // This flag is set only after the DNA data record exists. The finally block uses
                // it to decide whether a failed import must be rolled back.
                boolean dnaSampleCreated = false;
                Sample sample = clinicalProject.sample(name);

                try {
                    // If the sample already exists, the PathExistsException arrives before
                    // dnaSampleCreated is set, so the existing sample is not deleted.
                    sample.create(sampleTypeModel.getLabel());

                    DNASampleData dnaSampleData = sample.dnaData();

                    dnaSampleData.create(dataType,"","", organismInfo.species(), organismInfo.build(), user);
                    dnaSampleCreated = true;

                    // The sample is staged before any data is stored. The finally block later
                    // unstages it, keeping the changes on success and discarding them on failure.
                    sample.stage(user, hostname);

                    // Load sample info
                    sample.updateFactors(JavaConversions.asScalaMap(categorizeFactors(factors, sampleTypeModel)));
                    dnaSampleData.storeSegments(cnSegs);
                    dnaSampleData.storeCalls(cnCalls,organismInfo.autosomeSize());

                    dnaSampleData.storeCNClassifications(cnClassificationsAndNotes.first);
                    dnaSampleData.storeCNNotes(cnClassificationsAndNotes.second);
                    dnaSampleData.storeNCNSetting(ncnSample.getSettingsFile());

                    if(ncnSample.hasProbes()){
                        dnaSampleData.storeProbes(DNASampleData.PROBES(), probesFile);
                    }

                    // SNP segments, calls, classifications and notes are stored only when
                    // non-empty, so a sample without SNP results gets no empty SNP records.
                    if(snpSegs.size() > 0){
                        dnaSampleData.storeSNPSegments(snpSegs);
                    }

                    if(snpCalls.size() > 0){
                        // SNP calls are stored together with the copy-number calls and the
                        // autosome size.
                        dnaSampleData.storeSNPCalls(snpCalls, cnCalls, organismInfo.autosomeSize());
                    }

                    if(snpClassificationsAndNotes.first.size() > 0){
                        dnaSampleData.storeSNPClassifications(snpClassificationsAndNotes.first);
                    }
                    
                    if(snpClassificationsAndNotes.second.size() > 0){
                        dnaSampleData.storeSNPNotes(snpClassificationsAndNotes.second);
                    }
                    
                    snpProbesFile.ifPresent(file -> dnaSampleData.storeProbes(DNASampleData.SNP_PROBES(),file));

                    //Store seqvar data
                    Optional<NCNSeqVarType> variantsOpt = ncnSample.getSeqVariants();
                    
                    // Sequence variants are imported only when a mutation descriptor was
                    // recognised and the sample type belongs to the NGS array class.
                    if (variantsOpt.isPresent() && sampleTypeModel.getSampleClass().equals(SampleClass.NGS_ARRAY())) {
                        NCNSeqVarType variants = variantsOpt.get();
                        variants.setSeqVarCalls(ncnSample.readVariantCalls());
                        List<IAEPosition> positions = variants.getPositions();
                        
                        SeqVarData seqVarData = dnaSampleData.seqvarData();

                        //Maps the sample URI from the descriptor file to a DbURI.
                        DbURI fakeUri = PlatformURIMapper.dbUri(new ClientURI(ncnSample.getSampleURI()));

                        seqVarData.create(fakeUri, variants.getDataType(), 
                                variants.getProcessingTypeName());

                        VariantsSaver variantsSaver = new VariantsSaver(seqVarData);
                        variantsSaver.saveSeqVarPositions(positions);
                        
                        // Every imported variant starts unclassified: three positions holding 2, 1
                        // and 4 variants give the summary {UNCLASSIFIED=7}.
                        int nVariants = positions.stream().mapToInt(
                                position -> position.getVariants().size()).sum();
                        scala.collection.immutable.HashMap<String, Object> svClassifSummary =
                                new scala.collection.immutable.HashMap<>();
                        svClassifSummary = svClassifSummary.$plus(
                                new Tuple2<String, Object>(
                                        EventClassificationSummary$.MODULE$.UNCLASSIFIED(),
                                        nVariants));
                        seqVarData.storeClassificationsSummaryMap(svClassifSummary);
                    }
                    
                    // Marking the sample processed is the last store, so a sample shows as
                    // processed only when every earlier step succeeded.
                    markCreationCompleted(sample.dnaData(), quality);
                        
                    success = true;
                } catch (PathExistsException e) {
                    errorMsg = "Sample already exists.";

                } catch (CompletionException e) {
                    errorMsg = e.getMessage();

                } finally {
                    // On success the stage is released and the data kept. On failure after the DNA
                    // data was created, the sample is unstaged with its changes discarded and then
                    // deleted. Runtime exceptions that are not caught also pass through here and
                    // trigger the same rollback before they propagate.
                    if (success && sample.dnaData().exists())
                        sample.unStage(false);
                    else if (dnaSampleCreated && ! success) {
                        if (sample.isStaged())
                            sample.unStage(true);
                        sample.delete();
                    }
                }

            } catch (IOException | DataCheckException ex) {
                errorMsg = ex.getMessage();
            }
        }

        return errorMsg;


    }
    
    /**
     * Replaces each factor value with the sample type's label that matches it ignoring case, so
     * "male" becomes "Male" if that label exists. Values with no match are kept as given.
     */
    private static Map<String, String> categorizeFactors(Map<String, String> originalMap, SampleTypeModel sampleTypeModel) {
        
        Map<String, String> resultedMap = new java.util.HashMap<>(originalMap.size()*2);
        
        for (String key:originalMap.keySet()) {
            String value = originalMap.get(key);
            
            for (String canonicalValue:sampleTypeModel.getFactorLabels(key)) 
                if (value.equalsIgnoreCase(canonicalValue)) {
                    value = canonicalValue;
                    break;
                }
            
            resultedMap.put(key, value);
        }
        
        return resultedMap;
    }
    
    /**
     * Writes the processed status, the not-reviewed workflow stage, and one server timestamp
     * shared by creation end, processing start and processing end. Quality is added only when it
     * is known.
     */
    private static void markCreationCompleted(DNASampleData dnaSampleData,Float quality) {
        Map<String, String> attributes = new java.util.HashMap<>();
        attributes.put(DNASampleData.STATUS(), DNASampleData.PROCESSED());
        attributes.put(DNASampleData.WF_STAGE(), WorkflowStage.NOT_REVIEWED());
        String serverTimeStamp = Long.toString(dnaSampleData.serverTimeStamp());
        attributes.put(DNASampleData.CREATION_END_TIMESTAMP(), serverTimeStamp);
        attributes.put(DNASampleData.PROC_START_TIMESTAMP(), serverTimeStamp);
        attributes.put(DNASampleData.PROC_END_TIMESTAMP(), serverTimeStamp);
        if (quality != null)
            attributes.put(DNASampleData.QUALITY(), Float.toString(quality));
        
        // The attributes are converted to an immutable Scala map by appending them to an empty
        // one, which is the form updateAttributes takes.
        HashMap<String,String> sattributes = new HashMap<>();
        dnaSampleData.updateAttributes(sattributes.$plus$plus(JavaConversions.asScalaMap(attributes)));
    }
    
}
