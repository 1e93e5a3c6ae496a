/*
 * Reads a tab-separated sample descriptor and builds a DataDescriptor from it. The first line
 * holds the processing type and optional key/value pairs, the second the column headers, and the
 * third the sample's values; later lines are not read. Headers are split into factor, extra and
 * processing-parameter columns, and parameters that are file tags have relative paths resolved
 * against the sample directory.
 */
package bd.nexus.admin.sampleImport.ncn;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import legacy.bd.io.TabbedIO;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.io.DataDescriptorLoader;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;

public class NCNSampleDescriptorLoader {
    
    
    /**
     * Throws CompletionException when any of the three lines is missing, the first cell is neither
     * type label, the name column is absent or the sample name cell is empty; try-with-resources
     * closes the reader on every path.
     */
    public DataDescriptor loadDescriptor(File sampleDir, File descriptorFile) throws IOException {
        DataDescriptor dataDescriptor = null;
        
        try (LineNumberReader reader = new LineNumberReader(new FileReader(descriptorFile))) {
        
        String line = reader.readLine();
        if (line == null) {
            throw new CompletionException("Bad formatted descriptor in directory " + sampleDir.getPath());
        }
        
        String[] colNames = TabbedIO.split(line);
        
        if (colNames.length<2 || (!"File Type:".equals(colNames[0]) && !"Data Type:".equals(colNames[0]))) {
            throw new CompletionException("Bad formatted descriptor in directory "+sampleDir.getPath());
        }
        
        String processingType = colNames[1];
        
        Map<String,String> aux = new HashMap<>();
        // After the label and type, the remaining cells are read as key/value pairs: "Data
        // Type:\tAffy\tScanner\tX1\tLot" gives {Scanner=X1}, and the unpaired trailing "Lot" is
        // dropped.
        for (int i=3;i<colNames.length;i+=2) {
            aux.put(colNames[i-1], colNames[i]);
        }
        
        
        line = reader.readLine();
        if (line == null) {
            throw new CompletionException("Bad formatted descriptor in directory "+sampleDir.getPath());
        }
        
        colNames = TabbedIO.split(line);
        Map<String, Integer> index = Maps.indexMap(colNames);
        
        String nameColumn = "Sample Name";
        
        if (!index.containsKey(nameColumn))
            throw new CompletionException("Not found expected column named "+nameColumn);
        
        int dataLoc = index.get(nameColumn);
        
        // Removing the name column keeps it out of the classification below, so it never becomes a
        // processing parameter.
        index.remove(nameColumn);
        
        Map<String, Integer> factorIndex = new HashMap<>();
        Map<String, Integer> processingParametersIndex = new HashMap<>();
        Map<String, Integer> extraParamIndex = new HashMap<>();
        
        // Headers with an empty name are skipped, and the "Factor:" and "Extra:" prefixes are
        // stripped. For ImaGene data the "Exp Channel" column is stored under the "File"
        // parameter.
        for (String key: index.keySet()) {
            if (key.length() > 0) {
                if (key.startsWith("Factor:")) {
                    String shortKey = key.substring("Factor:".length());
                    factorIndex.put(shortKey, index.get(key));
                } else if (key.startsWith("Extra:")) {
                    String shortKey = key.substring("Extra:".length());
                    extraParamIndex.put(getNewExtraColKey(shortKey), index.get(key));
                } else if (processingType.equals("ImaGene") && "Exp Channel".equals(key)) {
                    processingParametersIndex.put("File", index.get(key));
                } else {
                    processingParametersIndex.put(key, index.get(key));
                }
            }
        }
        
                
        // Only parameters that DataDescriptorLoader reports as file tags go through path
        // resolution in checkFiles.
        Set<String> includedFileKeys = DataDescriptorLoader.getFileTags(processingParametersIndex.keySet());
        
        // only the first sample row is read
        line = reader.readLine();
        if (line == null) {
            throw new CompletionException("Bad formatted descriptor in directory "+sampleDir.getPath());
        }
        
        String[] values = TabbedIO.split(line);
        if (values.length == 0 || values[dataLoc].length() == 0) {
            throw new CompletionException("Bad formatted descriptor in directory "+sampleDir.getPath());
        }

        // Extra columns are composed with "0" as the fallback, while factors and processing
        // parameters use an empty string.
        dataDescriptor = new DataDescriptor(
                values[dataLoc], Maps.compose(factorIndex,values,""), processingType, aux, 
                checkFiles(includedFileKeys, Maps.compose(processingParametersIndex,values,""), sampleDir),
                Maps.compose(extraParamIndex,values,"0"));
        
        return dataDescriptor;
        }
    }
    
    /**
     * Renames legacy copy-number labels without regard to case: "amplification" and "Multiple
     * gains" both become "Two or more copy gain". Null, empty or unrecognised keys are returned
     * unchanged.
     */
    private String getNewExtraColKey(String key) {
        if (key != null && !"".equals(key)) {
            if (key.equalsIgnoreCase("Multiple losses")) {
                return "Two copy loss";
            } else if (key.equalsIgnoreCase("One loss")) {
                return "One copy loss";
            } else if (key.equalsIgnoreCase("Multiple gains") ||
                       key.equalsIgnoreCase("Amplification")) {
                return "Two or more copy gain";
            } else if (key.equalsIgnoreCase("One gain")) {
                return "One copy gain";
            }
        }
        
        return key;
    }
    
    /**
     * Rewrites the file-tag entries of the given map in place and returns that same map.
     */
    private Map<String, String> checkFiles(Set<String> keys, Map<String, String> values, File baseFile) {
        for (String k:keys)
            values.put(k, extractFile(values.get(k), baseFile));
        
        return values;
    }
    
    /**
     * Empty values and absolute paths are returned as given. A relative path is joined to the
     * sample directory only if that file exists, so "probes.txt" under /data/s1 becomes
     * /data/s1/probes.txt; otherwise the original text is kept.
     */
    private String extractFile(String value, File baseFile) {
        if (value.length() == 0)
            return value;
        
        if (new File(value).isAbsolute())
            return value;
        
        File rel = new File(baseFile, value);
        
        if (rel.exists())
            return rel.getPath();
        else
            return value;
        
    }

}
