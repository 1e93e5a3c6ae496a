/*
 * Loads a project directory into memory. The constructor reads species and build from
 * organism.txt, then walks the Samples subdirectory, creates an NCNSample for each accepted sample
 * directory, groups the samples by processing type, and collects every factor name it sees. All
 * loading happens in the constructor, so the getters are ready once it returns. Both the getters
 * and loadClassificationTypes work from the per-type grouping. The event classification map starts
 * empty and changes only through its setter.
 */
package bd.nexus.admin.sampleImport.ncn;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.data.Sample;
import legacy.bd.util.CompletionException;

public class NCNProject
{
    private File                         projectDir;
    /**
     * Maps each processing type to the samples of that type, in the order the Samples directory
     * listing returned them.
     */
    private HashMap<String,List<NCNSample>> dataTypeSampleNameMap;
    private String                       species;
    private String                       build;
    /**
     * Union of the factor names, meaning the keys of each sample's factor map, across all loaded
     * samples.
     */
    private Set<String>                  factorSet;
    /**
     * Maps a classification name to the name that replaces it; empty until
     * setEventClassificationMap is called.
     */
    private Map<String,String>           eventClassificationMap;

    /**
     * Loads the NCN project from disk. In the process loads the samples and organism info.
     */
    public NCNProject(File projectDir, ProgressDone progress)
    {
        this.projectDir = projectDir;
        // Starts as the shared immutable empty map, so getEventClassificationMap returns a
        // non-null map even if the setter is never called; callers must replace the map rather
        // than put entries into it.
        eventClassificationMap = Collections.EMPTY_MAP;
        // Organism info is read before the samples. An IOException in either step ends
        // construction with a CompletionException, which must be unchecked because the constructor
        // declares no throws clause.
        loadOrganismInfo();
        loadSamples(progress);
    }

    private void loadOrganismInfo()
    {
        try {
            Properties p = new Properties();
            File organismFile = new File(projectDir,"organism.txt");
            // organism.txt is read as a Java properties file with the keys species and build; a
            // missing key leaves the matching field null.
            InputStream in = new BufferedInputStream(new FileInputStream(organismFile));
            p.load(in);
            in.close();
            String s = p.getProperty("species");
            species = s;
            s = p.getProperty("build");
            build = s;
        } catch (IOException ioe) {
            throw new CompletionException(ioe,"Unable to load project.");
        }
    }

    private void loadSamples(ProgressDone progress)
    {
        try {
            // Both collections are created fresh on each load, so nothing carries over from an
            // earlier call.
            dataTypeSampleNameMap = new HashMap<String,List<NCNSample>>();
            factorSet = new HashSet<String>();
            ArrayList<String> wrongFiles = new ArrayList<String>();
            File samplesDir = new File(projectDir,"Samples");
            String[] sampleNames = samplesDir.list();
            new ArrayList<NCNSample>();
            // The loop also stops early when progress reports cancellation, and the map then holds
            // only the samples read so far.
            for(int i=0;i<sampleNames.length && !progress.isCancelled(); i++) {
                String sample = sampleNames[i];
                File sampleDir = new File(samplesDir,sample);
                if (sampleDir.isDirectory()) {
                    // Only directories that Sample.isSampleDirectrory accepts become samples;
                    // other directories are recorded in wrongFiles together with a reason.
                    if (Sample.isSampleDirectrory(sampleDir)) {
                        NCNSample ncnSample = new NCNSample(sampleDir);
                        factorSet.addAll(ncnSample.getFactors().keySet());
                        addToDataTypeMap(ncnSample);
                    } else {
                        wrongFiles.add(sample +" - not a sample directory");
                    }
                } else {
                    // .DS_Store entries are skipped without a note, while any other plain file is
                    // recorded by name.
                    if (!".DS_Store".equalsIgnoreCase(sample)) {
                        wrongFiles.add(sample);
                    }
                }
                // Reports the fraction of entries handled before this one. For example, with 4
                // entries it reports 0, 0.25, 0.5 and 0.75.
                progress.setProgress((double)i / (double)sampleNames.length);

            }
        } catch (IOException ioe) {
            throw new CompletionException(ioe,"Unable to load samples.");
        } finally {
            // setDone runs in finally, so the progress indicator finishes after a normal load, a
            // cancellation or a load error.
            progress.setDone(true);
        }
    }

    /**
     * Appends the sample to the list for its processing type and creates that list the first time
     * the type is seen.
     */
    private void addToDataTypeMap(NCNSample sample)
    {
        String dataType = sample.getProcessingType();
        List<NCNSample> samples = dataTypeSampleNameMap.get(dataType);
        if (samples == null) {
            samples = new ArrayList<NCNSample>();
            dataTypeSampleNameMap.put(dataType,samples);
        }
        samples.add(sample);
    }

    public Set<String> getDataTypes()
    {
        // Returns the HashMap's live key set, not a copy.
        return dataTypeSampleNameMap.keySet();
    }

    public List<NCNSample> getSamples(String dataType)
    {
        // Returns null for a data type that has no samples.
        return dataTypeSampleNameMap.get(dataType);
    }

    public String getSpecies()
    {
        return species;
    }

    public String getBuild()
    {
        return build;
    }

    public Set<String> getFactorSet()
    {
        return factorSet;
    }

    /**
     * Collects the distinct non-blank classification names from the notes files of each sample
     * whose processing type is in selectedDataTypes; samples of other types are not read.
     */
    public Set<String> loadClassificationTypes(OrganismInfo organismInfo, List<String> selectedDataTypes)
    {
        Set<String> classificationTypes = new HashSet<String>();
        for (Map.Entry<String,List<NCNSample>> entry : dataTypeSampleNameMap.entrySet()) {
            for (NCNSample ncnSample : entry.getValue()) {
                // Find out if this data type is in our list of selected data types. If not, don't bother reading it.
                if (selectedDataTypes.contains(ncnSample.getProcessingType()))
                    classificationTypes.addAll(ncnSample.readClassificationTypes(organismInfo));
            }
        }
        return classificationTypes;
    }

    public void setEventClassificationMap(Map<String,String> eventClassificationMap)
    {
        this.eventClassificationMap = eventClassificationMap;
    }

    public Map<String,String> getEventClassificationMap()
    {
        return eventClassificationMap;
    }
}
