/*
 * Supplies the store hooks of AbstractProcTypesStore for SeqVar settings and adds entry points
 * taking organism, build and data type, which are turned into a settings path. Built-in data types
 * are the sorted entry names of the build's SeqVar resource folder; getDataTypes appends the
 * custom VCF file type names held in the system store. The private path method picks the path form
 * by checking the built-in list, and the inherited methods then read templates and saved settings
 * for that path. The static methods forward to SNVProcessingTypes$.MODULE$.
 */
package bd.nexus.settings;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.Sample;
import bd.domainentities.customvcf.CustomVcfFileType;
import bd.domainentities.customvcf.CustomVcfFileTypeStore;
import bd.nexus.SNVProcessingType;
import bd.nexus.datatype.CustomVcfProcessingTypes;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.io.AbstractProcTypesStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.bd.nexcommon.settings.ProcessingType;

import scala.collection.JavaConverters;
import scala.collection.Seq;

/**
 * SeqVar processing settings by organism, build and SeqVar data type. Built-in data types are the
 * folders of {@code Organisms/<org>/<build>/SeqVar}, each holding its templates; custom VCF file
 * types have saved settings only. Settings paths are "org/build/dataType", or
 * "org/build/Custom/dataType" for custom types.
 */
public class SNVProcessingTypes extends AbstractProcTypesStore<SNVProcessingType> {
    private static final String SEQVAR = "SeqVar";

    private final DataStore systemDataStore;
    private final ResourceStore resourceStore;

    public SNVProcessingTypes(DataStore systemDataStore, ResourceStore resourceStore) {
        this.systemDataStore = systemDataStore;
        this.resourceStore = resourceStore;
    }

    @Override
    protected DataStore systemStore() {
        return systemDataStore;
    }

    @Override
    protected ResourceStore resourceStore() {
        return resourceStore;
    }

    @Override
    protected String resourceFolder(String path) {
        // Three segments mean a built-in type, so org/b/T maps to Organisms/org/b/SeqVar/T. Any
        // other count is treated as a custom path whose last segment is the type, under the folder
        // named by CustomVcfProcessingTypes.CUSTOM(). Paths need at least two segments.
        String[] parts = path.split("/");
        String folder = NexusResources.ORGANISMS + "/" + parts[0] + "/" + parts[1] + "/" + SEQVAR;
        return parts.length == 3 ? folder + "/" + parts[2] : folder + "/" + CustomVcfProcessingTypes.CUSTOM() + "/" + parts[parts.length - 1];
    }

    @Override
    protected SNVProcessingType newTemplate(String path, String setting) {
        String[] parts = path.split("/");
        // The last path segment is the data type, which decides the filter step name of the new
        // type in SNVProcessingTypes$.
        return SNVProcessingTypes$.MODULE$.newProcessingType(setting, parts[parts.length - 1]);
    }

    @Override
    protected String xmlTag() {
        return SNVProcessingType.XML_TAG;
    }

    public Seq<String> getBuiltinDataTypes(String organism, String build) {
        List<String> names = new ArrayList<>(Arrays.asList(resourceStore.getFileNamesArray(
                NexusResources.ORGANISMS + "/" + organism + "/" + build + "/" + SEQVAR)));
        // A null comparator sorts the names in natural String order.
        names.sort(null);
        return JavaConverters.asScalaBufferConverter(names).asScala().toList();
    }

    /**
     * The built-in SeqVar data types of the build, then the custom VCF file types.
     */
    public Seq<String> getDataTypes(String organism, String build) {
        List<String> names = new ArrayList<>(JavaConverters.seqAsJavaListConverter(getBuiltinDataTypes(organism, build)).asJava());
        // Custom names already in the list are skipped, so the built-ins stay first, in sorted
        // order, and no name appears twice.
        for (CustomVcfFileType t : JavaConverters.seqAsJavaListConverter(new CustomVcfFileTypeStore(systemDataStore).loadAll()).asJava()) {
            if (!names.contains(t.name())) {
                names.add(t.name());
            }
        }
        return JavaConverters.asScalaBufferConverter(names).asScala().toList();
    }

    private String path(String organism, String build, String dataType) {
        // A name that is both built-in and custom resolves to the built-in path. Each call lists
        // the resource folder again.
        boolean builtin = JavaConverters.seqAsJavaListConverter(getBuiltinDataTypes(organism, build)).asJava().contains(dataType);
        return builtin ? organism + "/" + build + "/" + dataType
                : organism + "/" + build + "/" + CustomVcfProcessingTypes.CUSTOM() + "/" + dataType;
    }

    public SNVProcessingType getProcessingType(String organism, String build, String dataType, String setting) {
        // Returns null when the resolved path has neither a saved setting nor a template of that
        // name.
        return getSavedProcessingType(path(organism, build, dataType), setting);
    }

    public Seq<String> listResourceProcessingTypes(String organism, String build, String dataType) {
        return JavaConverters.asScalaBufferConverter(Arrays.asList(listResourceSettingsOnPath(path(organism, build, dataType)))).asScala().toList();
    }

    public String[] listSavedProcessingTypes(String organism, String build, String dataType) {
        return listSavedSettings(path(organism, build, dataType));
    }

    public void saveNamedProcessingType(String organism, String build, String dataType, String setting, ProcessingType type) {
        saveNamedProcessingType(path(organism, build, dataType), setting, type);
    }

    public void setNamedTypeDescription(String organism, String build, String dataType, String setting, String description) {
        setNamedTypeDescription(path(organism, build, dataType), setting, description);
    }

    public static void storeSetting(Sample sample, SNVProcessingType type) {
        SNVProcessingTypes$.MODULE$.storeSetting(sample, type);
    }

    public static String[] allowedDataTypes(String sampleClass, String[] snvDataTypesForBuild) {
        return SNVProcessingTypes$.MODULE$.allowedDataTypes(sampleClass, snvDataTypesForBuild);
    }
}
