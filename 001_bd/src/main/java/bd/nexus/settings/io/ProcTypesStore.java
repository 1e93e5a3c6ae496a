package bd.nexus.settings.io;

import bd.dbentities.core.ResourceStore;

import legacy.bd.nexcommon.settings.ProcessingType;

import scala.Option;

/**
 * Named processing types of a platform path: the resource templates and those saved by
 * administrators, with their descriptions and (for CN types) file settings names.
 */
public interface ProcTypesStore<T extends ProcessingType> {
    /**
     * Whether a setting of that name is offered for the path (a template or a saved setting).
     */
    boolean procTypeExists(String path, String name);

    /**
     * In AbstractProcTypesStore, this is the saved setting (deleted ones included), else the
     * template, else null.
     */
    T getSavedProcessingType(String path, String setting);

    /**
     * In AbstractProcTypesStore, saving also clears the deleted mark.
     */
    void saveNamedProcessingType(String path, String setting, ProcessingType type);

    /**
     * Hides the saved setting from the lists; it stays readable for samples processed with it.
     */
    void deleteNamedProcessingType(String path, String setting);

    /**
     * Removes the saved setting.
     */
    void actuallyDeleteNamedProcessingType(String path, String setting);

    String getNamedTypeDescription(String path, String setting);

    void setNamedTypeDescription(String path, String setting, String description);

    /**
     * This is empty when no name was set or when it was set to null or "".
     */
    Option<String> getFileSettingsName(String path, String setting);

    void setFileSettingsName(String path, String setting, String fileSettingsName);

    /**
     * A copy of the type, to be saved under a new name.
     */
    Option<ProcessingType> cloneProcessingType(ProcessingType source, String path);

    /**
     * A copy of the file processing type (none for none).
     */
    Option<ProcessingType> cloneFileProcessingType(ProcessingType fileProcessingType, ResourceStore rs);
}
