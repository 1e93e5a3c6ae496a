/*
 * Holds one report template: its id, its tag set and, when it was chosen from disk, the template
 * file. The two tag queries look for the prefix "E:" and for the exact tag "T:Guideline Variants".
 */
package bd.nexus.admin;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class TemplateReportModel extends BasicReport {
    /**
     * Shared name-only instance whose id, tags and template stay null.
     */
    static final TemplateReportModel EMPTY_REPORT_TYPE = new TemplateReportModel("Cancer Report - Agilent 180K design");

    private UUID id;
    private Set<String> tags;
    private File template;

    /**
     * The name is the file's base name, so report.docx gives report, and each call gets a fresh
     * random id.
     */
    TemplateReportModel(File template, Set<String> tags) {
        super(FilenameUtils.getBaseName(template.getName()));
        this.template = template;
        this.tags = tags;
        this.id = UUID.randomUUID();
    }

    TemplateReportModel(UUID id, String templateName, List<String> tags) {
        super(templateName);
        this.id = id;
        this.tags = new HashSet<>(tags);
    }

    private TemplateReportModel(String name) {
        super(name);
    }

    public boolean hasEventTags() {
        return tags.stream().anyMatch((tag) -> tag.startsWith("E:"));
    }

    public boolean hasGuidelineVariantsTag() {
        return tags.stream().anyMatch((tag) -> tag.equals("T:Guideline Variants"));
    }

    Set<String> getTags() {
        return tags;
    }

    File getTemplate() {
        return template;
    }

    public UUID getId() {
        return id;
    }
}
