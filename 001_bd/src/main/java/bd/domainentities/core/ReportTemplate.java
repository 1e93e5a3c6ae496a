package bd.domainentities.core;

import scala.collection.Seq;

import java.io.File;
import java.util.UUID;

/**
 * A Word report template of a sample type as the administrator edits it: its id, name, tags and
 * the template file to upload (null for a template already stored).
 */
public class ReportTemplate {
    private final UUID id;
    private final String displayName;
    /**
     * Null for a template that is already stored; only a new or replaced file is uploaded. The
     * constructor stores every value as given, without checks.
     */
    private final File template;
    private final Seq<String> tags;

    public ReportTemplate(UUID id, String displayName, File template, Seq<String> tags) {
        this.id = id;
        this.displayName = displayName;
        this.template = template;
        this.tags = tags;
    }

    public UUID id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public File template() {
        return template;
    }

    public Seq<String> tags() {
        return tags;
    }
}
