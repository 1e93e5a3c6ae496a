package bd.nexus.datatype;

import bd.domainentities.core.Project;
import bd.nexus.settings.Params;
import bd.nexus.settings.io.ProcessingTypeXml;

import java.util.Collections;
import java.util.List;

import scala.collection.JavaConverters;

import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;

/**
 * How files of one data type are loaded: the type's name is the data type, its id the name of the
 * file setting ("default" unless an administrator saved another), its parameters and steps the
 * loading settings.
 */
public class FileProcessingType extends ProcessingType {
    public static final String XML_TAG = "fileProcessingType";
    public static final String DEFAULT_SETTING = "default";

    public FileProcessingType(String dataType, ParamValues params, List<StepAdapter<?>> steps) {
        // The data type is passed as the name and the setting always starts as "default".
        super(DEFAULT_SETTING, dataType, params, steps);
    }

    public FileProcessingType(String dataType, ParamValues params) {
        this(dataType, params, Collections.emptyList());
    }

    protected FileProcessingType(FileProcessingType other) {
        super(other);
    }

    @Override
    public FileProcessingType cloneType() {
        return new FileProcessingType(this);
    }

    /**
     * A parameter whose value is one of the given (resource) files; the first one by default.
     */
    protected static ParamValue choiceOf(String name, scala.collection.immutable.List<String> values) {
        // The Scala list becomes an array so it can be passed as the choices varargs.
        String[] choices = JavaConverters.seqAsJavaListConverter(values).asJava().toArray(new String[0]);
        // With no values the default falls back to an empty string, so an empty list does not
        // throw.
        return Params.choice(name, choices.length > 0 ? choices[0] : "", (Object[]) choices);
    }

    /**
     * The creator that loads files of this data type into samples of the project.
     */
    public DNASampleCreator getDNASampleCreator(String manufacturer, String platform, String organism, String build,
                                                String user, String host, Project project) {
        return new DefaultDNASampleCreator(this, manufacturer, platform, organism, build, user, host, project);
    }

    public String toXml() {
        return ProcessingTypeXml.toXml(this, XML_TAG);
    }

    /**
     * Same data type, setting name and values.
     */
    @Override
    public boolean equals(Object o) {
        // Two types are equal only when they serialize to the same XML. Each call serializes both
        // sides.
        return o instanceof FileProcessingType && toXml().equals(((FileProcessingType) o).toXml());
    }

    @Override
    public int hashCode() {
        // This hashes the same XML as equals, so the two stay consistent.
        return toXml().hashCode();
    }
}
