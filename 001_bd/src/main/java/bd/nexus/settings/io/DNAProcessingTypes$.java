package bd.nexus.settings.io;

import bd.common.io.Outputable;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;

import java.util.Collections;
import java.util.Map;

import legacy.bd.nexcommon.settings.ProcessingType;

import scala.Option;

/**
 * The CN processing settings of platforms, keyed by platform path (see
 * {@code NexusResources.pathToPlatform}): templates from the platform's resource folder and
 * settings saved by administrators in the logged-in user's system store, each with the file
 * (data loading) settings it uses.
 */
public final class DNAProcessingTypes$ extends AbstractProcTypesStore<DNAProcessingType> {
    /**
     * This is the single shared instance that the DNAProcessingTypes forwarders use.
     */
    public static final DNAProcessingTypes$ MODULE$ = new DNAProcessingTypes$();

    private DNAProcessingTypes$() {
    }

    @Override
    protected DataStore systemStore() {
        // The user is looked up on every call, so the store follows whoever is logged in at that
        // moment.
        return NexusUser.user().systemDataStore();
    }

    @Override
    protected ResourceStore resourceStore() {
        return NexusUser.user().resourceStore();
    }

    @Override
    protected String resourceFolder(String platformPath) {
        // The platform path is itself the resource folder of the templates.
        return platformPath;
    }

    @Override
    protected DNAProcessingType newTemplate(String path, String setting) {
        return new DNAProcessingType(setting);
    }

    @Override
    protected String xmlTag() {
        return DNAProcessingType.XML_TAG;
    }

    /**
     * Templates and saved settings of the platform.
     */
    public String[] listDNAProcessingTypes(String platformPath) {
        return listAllSettings(platformPath);
    }

    /**
     * The setting with the file settings name saved for it; null if the platform has no such
     * setting.
     */
    @Override
    public DNAProcessingType getSavedProcessingType(String platformPath, String setting) {
        DNAProcessingType type = super.getSavedProcessingType(platformPath, setting);
        if (type == null) {
            return null;
        }
        // The name is overwritten only when a non-empty one was saved. Otherwise the value
        // restored from the XML or the template stays.
        Option<String> fileSettings = getFileSettingsName(platformPath, setting);
        if (fileSettings.isDefined()) {
            type.setFileSettingsName(fileSettings.get());
        }
        return type;
    }

    /**
     * The file processing type saved with the setting, if one was.
     */
    public Option<FileProcessingType> getSavedFileProcessingTypeOption(String platformPath, String setting) {
        Option<String> xml = readSaved(platformPath, setting, FILE_PROC_TYPE);
        if (xml.isEmpty()) {
            return Option.empty();
        }
        // The root element's name attribute picks the data type whose file processing type the XML
        // is restored into. An unknown data type throws.
        String dataType = ProcessingTypeXml.parse(xml.get()).getAttribute("name");
        return Option.apply(ProcessingTypeXml.restore(FileProcessingTypes.getFileProcessingTypeOrThrow(dataType), xml.get()));
    }

    public FileProcessingType getSavedFileProcessingTypeOrNull(String platformPath, String setting) {
        Option<FileProcessingType> type = getSavedFileProcessingTypeOption(platformPath, setting);
        return type.isDefined() ? type.get() : null;
    }

    /**
     * The file processing type to load with: the one saved with the setting, else the data type's
     * file setting the processing type names (from the resources), else the data type's default;
     * throws if the data type has none.
     */
    public FileProcessingType getSavedFileProcessingTypeOrDefaultOrThrow(String dataType, String platformPath, String setting,
                                                                        DNAProcessingType dnaProcessingType, ResourceStore rs) {
        Option<FileProcessingType> saved = getSavedFileProcessingTypeOption(platformPath, setting);
        if (saved.isDefined()) {
            return saved.get();
        }
        // Without a processing type, the lookup by file settings name is skipped.
        Option<String> fileSettings = dnaProcessingType == null ? Option.empty() : dnaProcessingType.getFileSettingsName();
        if (fileSettings.isDefined()) {
            // For example, data type "D" and file settings "S" give the resource
            // "FileTypes/D/S.xml". If that resource is missing, the default is used without an
            // error.
            Option<Outputable> xml = rs.stream("FileTypes/" + dataType + "/" + fileSettings.get() + XML);
            if (xml.isDefined()) {
                FileProcessingType type = ProcessingTypeXml.restore(FileProcessingTypes.getFileProcessingTypeOrThrow(dataType), read(xml.get()));
                // The id is the file settings name, whatever id the XML held.
                type.setId(fileSettings.get());
                return type;
            }
        }
        return FileProcessingTypes.getDefaultFileProcessingTypeOrThrow(dataType, rs);
    }

    public void saveNamedFileProcTypeForPlat(String platformPath, String setting, ProcessingType fileProcessingType) {
        writeSaved(platformPath, setting, FILE_PROC_TYPE, ProcessingTypeXml.toXml(fileProcessingType, FileProcessingType.XML_TAG));
    }

    /**
     * The settings the sample was processed (or is to be processed) with.
     */
    public Option<DNAProcessingType> getDNAProcessingType(Sample sample) {
        Option<String> xml = SampleSettings.read(sample.dnaData(), SampleSettings.DNA);
        if (xml.isEmpty()) {
            return Option.empty();
        }
        // The name comes from the sample's DNA data, not from the stored XML. The values are
        // restored over fresh DNAProcessingType defaults.
        String setting = sample.dnaData().getProcessingSettingName();
        return Option.apply(ProcessingTypeXml.restore(new DNAProcessingType(setting), xml.get()));
    }

    /**
     * Keeps the settings with the sample and names them as its processing setting.
     */
    public void storeDNASettings(DNASampleData dnaData, ProcessingType type) {
        // The XML is written first, and then the sample's processing setting attribute is set to
        // the type's id.
        SampleSettings.write(dnaData, SampleSettings.DNA, ProcessingTypeXml.toXml(type, DNAProcessingType.XML_TAG));
        dnaData.setAttribute(DNASampleData.PROCESSING_SETTING(), type.getId());
    }

    /**
     * The sample's zygosity (B-allele) thresholds: those of its processing settings; none without.
     */
    public Map<String, String> getZygosityThresholds(DNASampleData dnaData, DNAProcessingType type) {
        // A null type gives an empty, immutable map.
        return type == null ? Collections.emptyMap() : type.getZygosityThresholds();
    }
}
