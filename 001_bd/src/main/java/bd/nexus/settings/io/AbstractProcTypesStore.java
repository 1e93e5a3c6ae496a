/*
 * Implements ProcTypesStore over two stores: read-only templates in a ResourceStore and user-saved
 * settings in a system DataStore. Subclasses supply both stores, map a settings path to its
 * resource folder, make a default instance and name the XML tag. Lookups try the saved entry first
 * and fall back to the template. Deletion is a soft flag that the listings honour but
 * getSavedProcessingType does not. Each saved setting is a group of text documents under one Path,
 * and actuallyDeleteNamedProcessingType passes that Path to the store's delete.
 */
package bd.nexus.settings.io;

import bd.common.io.Outputable;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.dbentities.core.ResourceStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import legacy.bd.nexcommon.settings.ProcessingType;

import scala.Option;

/**
 * Keeps processing types of '/'-separated paths: templates are the {@code <setting>.xml} files of
 * the path's resource folder; saved settings live in the system store under
 * {@code proctypes:<path segments>:<setting>} with the entries type (XML), description,
 * fileSettings, fileProcType (XML) and deleted.
 */
public abstract class AbstractProcTypesStore<T extends ProcessingType> implements ProcTypesStore<T> {
    protected static final String XML = ".xml";
    private static final String TYPE = "type";
    private static final String DESCRIPTION = "description";
    private static final String FILE_SETTINGS = "fileSettings";
    protected static final String FILE_PROC_TYPE = "fileProcType";
    private static final String DELETED = "deleted";

    protected abstract DataStore systemStore();

    protected abstract ResourceStore resourceStore();

    /**
     * The resource folder holding the path's templates.
     */
    protected abstract String resourceFolder(String path);

    /**
     * An instance with default values for the path, to read stored values into.
     */
    protected abstract T newTemplate(String path, String setting);

    protected abstract String xmlTag();

    private Path folderPath(String path) {
        // Empty segments are skipped, so leading, trailing or doubled slashes add no levels: a//b/
        // and a/b give the same Path, proctypes then a then b.
        Path p = Path.of("proctypes");
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                p = p.child(segment);
            }
        }
        return p;
    }

    protected Path settingPath(String path, String setting) {
        return folderPath(path).child(setting);
    }

    protected Option<String> readSaved(String path, String setting, String entry) {
        return systemStore().getDocument(settingPath(path, setting).child(entry));
    }

    protected void writeSaved(String path, String setting, String entry, String text) {
        systemStore().putDocument(settingPath(path, setting).child(entry), text);
    }

    private boolean isDeleted(String path, String setting) {
        Option<String> d = readSaved(path, setting, DELETED);
        // The text is trimmed and parsed case-insensitively, so only "true" in any case marks
        // deletion; a missing entry or any other text counts as not deleted.
        return d.isDefined() && Boolean.parseBoolean(d.get().trim());
    }

    /**
     * The template names of the path: its resource XML file names without ".xml".
     */
    public String[] listResourceSettingsOnPath(String path) {
        List<String> names = new ArrayList<>();
        // Files without the .xml ending are ignored; x.xml yields the name x.
        for (String f : resourceStore().getFileNamesArray(resourceFolder(path))) {
            if (f.endsWith(XML)) {
                names.add(f.substring(0, f.length() - XML.length()));
            }
        }
        // A null comparator sorts the names in natural String order.
        names.sort(null);
        return names.toArray(new String[0]);
    }

    /**
     * The saved, not deleted settings of the path.
     */
    public String[] listSavedSettings(String path) {
        List<String> names = new ArrayList<>();
        for (String setting : systemStore().list(folderPath(path))) {
            // A setting counts as saved only if its type entry exists, so a folder holding just a
            // description or file-settings entry is not listed. Names come back in the store's
            // order, unsorted.
            if (readSaved(path, setting, TYPE).isDefined() && !isDeleted(path, setting)) {
                names.add(setting);
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * Templates, then saved settings not named like a template.
     */
    public String[] listAllSettings(String path) {
        // The LinkedHashSet keeps the templates first, in sorted order, and drops any saved name
        // that matches a template.
        Set<String> all = new LinkedHashSet<>(Arrays.asList(listResourceSettingsOnPath(path)));
        all.addAll(Arrays.asList(listSavedSettings(path)));
        return all.toArray(new String[0]);
    }

    @Override
    public boolean procTypeExists(String path, String name) {
        // A soft-deleted saved setting is not found here unless a template has the same name.
        return Arrays.asList(listAllSettings(path)).contains(name);
    }

    private Option<String> templateXml(String path, String setting) {
        Option<Outputable> out = resourceStore().stream(resourceFolder(path) + "/" + setting + XML);
        return out.isDefined() ? Option.apply(read(out.get())) : Option.empty();
    }

    /**
     * The saved setting (deleted ones included), else the template; null if neither exists.
     */
    @Override
    public T getSavedProcessingType(String path, String setting) {
        Option<String> xml = readSaved(path, setting, TYPE);
        // Saved XML takes precedence over the template, even when the saved setting is marked
        // deleted.
        if (xml.isEmpty()) {
            xml = templateXml(path, setting);
        }
        if (xml.isEmpty()) {
            return null;
        }
        // The XML is read onto a fresh default instance from newTemplate. The id is set
        // afterwards, so it is the requested name whatever the XML holds.
        T type = ProcessingTypeXml.restore(newTemplate(path, setting), xml.get());
        type.setId(setting);
        return type;
    }

    @Override
    public void saveNamedProcessingType(String path, String setting, ProcessingType type) {
        writeSaved(path, setting, TYPE, ProcessingTypeXml.toXml(type, xmlTag()));
        // Writing false clears an earlier soft delete, so saving under a deleted name brings that
        // setting back.
        writeSaved(path, setting, DELETED, "false");
    }

    @Override
    public void deleteNamedProcessingType(String path, String setting) {
        // Only sets the flag; the type and other entries stay, and getSavedProcessingType still
        // returns the setting.
        writeSaved(path, setting, DELETED, "true");
    }

    @Override
    public void actuallyDeleteNamedProcessingType(String path, String setting) {
        systemStore().delete(settingPath(path, setting));
    }

    /**
     * The saved description, else the template's description attribute, else "".
     */
    @Override
    public String getNamedTypeDescription(String path, String setting) {
        Option<String> saved = readSaved(path, setting, DESCRIPTION);
        if (saved.isDefined()) {
            return saved.get();
        }
        Option<String> xml = templateXml(path, setting);
        // With no saved description and no template, the result is the empty string.
        return xml.isDefined() ? ProcessingTypeXml.parse(xml.get()).getAttribute(DESCRIPTION) : "";
    }

    @Override
    public void setNamedTypeDescription(String path, String setting, String description) {
        // Null is stored as the empty string, which is then returned as the saved description
        // instead of falling back to the template.
        writeSaved(path, setting, DESCRIPTION, description == null ? "" : description);
    }

    @Override
    public Option<String> getFileSettingsName(String path, String setting) {
        Option<String> saved = readSaved(path, setting, FILE_SETTINGS);
        // An empty saved name counts as unset, which matches how setFileSettingsName stores null.
        return saved.isDefined() && !saved.get().isEmpty() ? saved : Option.empty();
    }

    @Override
    public void setFileSettingsName(String path, String setting, String fileSettingsName) {
        // Null is stored as the empty string, which getFileSettingsName reads back as no file
        // settings.
        writeSaved(path, setting, FILE_SETTINGS, fileSettingsName == null ? "" : fileSettingsName);
    }

    @Override
    public Option<ProcessingType> cloneProcessingType(ProcessingType source, String path) {
        return Option.apply(source.cloneType());
    }

    @Override
    public Option<ProcessingType> cloneFileProcessingType(ProcessingType fileProcessingType, ResourceStore rs) {
        return fileProcessingType == null ? Option.empty() : Option.apply(fileProcessingType.cloneType());
    }

    protected static String read(Outputable out) {
        // Rejoins the lines with '\n', so any line endings become '\n', and a non-empty input
        // always ends with one. I/O failures are rethrown as UncheckedIOException.
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = out.toStreamable().reader()) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return sb.toString();
    }
}
