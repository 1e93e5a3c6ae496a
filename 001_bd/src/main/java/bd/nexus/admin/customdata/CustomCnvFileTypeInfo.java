package bd.nexus.admin.customdata;

import bd.domainentities.CustomFileType;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Project;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.CustomFileProcessingTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.mutable.Map;

/**
 * Holds a CustomFileType and the number of sample types and samples it's currently associated with
 */
class CustomCnvFileTypeInfo {
    // number of SampleTypes and Samples associated with customFileType
    final CustomFileType customFileType;
    /**
     * Counts are fixed when the row is built. A row rebuilt after an edit carries 0 for both.
     */
    final int customNumberSampleTypes;
    final int numberSamples;

    CustomCnvFileTypeInfo(CustomFileType fileType, int nSampleTypes, int nSamples) {
        customFileType = fileType;
        customNumberSampleTypes = nSampleTypes;
        numberSamples = nSamples;
    }

    /**
     * Wraps a Java HashMap as a mutable Scala Map.
     */
    private static <A, B> Map<A, B> asMutableScalMap(HashMap<A, B> javaMap){
        return JavaConversions.mapAsScalaMap(javaMap);
    }

    // Private, helper function for other static function create(All)
    private static CustomCnvFileTypeInfo create(CustomFileType fileType, Project project){
        int nSampleTypes = 0;
        int nSamples = 0;
        for(SampleTypeModel stModel : SampleTypeModel.loadedSamplTypesArray()){
            String ft = stModel.getDataType();
            if(ft != null && !ft.isEmpty()){
                String manufacturer = stModel.getManufacturer();
                if(CustomFileProcessingTypes.CUSTOM_MANUFACTURER().equals(manufacturer) &&
                        ft.equals(fileType.name()))
                    ++nSampleTypes;
            }
            // Samples are looked up only once at least one sample type matches. Each later pass
            // repeats the same query, so the last result is kept.
            if(nSampleTypes > 0){
                // Create strongly-typed Scala Map objects
                HashMap<String, String> someDnaAttributes = new HashMap<>();
                someDnaAttributes.put(DNASampleData.MANUFACTURER(),CustomFileProcessingTypes.CUSTOM_MANUFACTURER());
                someDnaAttributes.put(DNASampleData.DATATYPE(), fileType.name());

                // An empty map is passed for the first attribute set; only the DNA attributes
                // (manufacturer and data type) are used for matching.
                nSamples = project.sampleNamesWithValues(
                        CustomCnvFileTypeInfo.<String,String>asMutableScalMap(new HashMap<String,String>()),
                        CustomCnvFileTypeInfo.<String,String>asMutableScalMap(someDnaAttributes),
                        Option.<String>empty()).size();
            }
        }
        return new CustomCnvFileTypeInfo(fileType, nSampleTypes, nSamples);
    }

    // Static function returns a list CustomCnvFileTypeInfo instances to initialize CustomCnvFileTypeTableModel
    static List<CustomCnvFileTypeInfo> createAll(CustomFileType[] allTypes, Project project){
        List<CustomCnvFileTypeInfo> result = new ArrayList<>(allTypes.length);
        for(CustomFileType fileType : allTypes){
            result.add(create(fileType, project)); // invokes create() shown above
        }
        return result;
    }
}
