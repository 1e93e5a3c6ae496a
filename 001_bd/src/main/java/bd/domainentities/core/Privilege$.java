/*
 * Holds the one copy of each privilege and the lookup from a server name to it. Privilege's static
 * methods forward here, and only these fields create Privilege objects. So every accessor and
 * withName hand back the same instance, which lets callers compare privileges by identity.
 */
package bd.domainentities.core;

/**
 * Companion of {@link Privilege}: the fixed set of privileges.
 */
public final class Privilege$ {
    public static final Privilege$ MODULE$ = new Privilege$();

    /**
     * Instance initializers run in textual order, so these thirteen fields must stay above all;
     * moving all above them would fill the array with nulls.
     */
    private final Privilege admin_operations = new Privilege("admin_operations", "Admin Operations");
    private final Privilege upload_samples = new Privilege("upload_samples", "Upload Samples");
    private final Privilege process_samples = new Privilege("process_samples", "Process Samples");
    private final Privilege delete_samples = new Privilege("delete_samples", "Delete Samples");
    private final Privilege edit_events = new Privilege("edit_events", "Edit Events");
    private final Privilege edit_notes = new Privilege("edit_notes", "Edit Notes");
    /**
     * The stored name and the label differ here: the server lists edit_factors, while the user
     * sees Edit Sample Attributes.
     */
    private final Privilege edit_factors = new Privilege("edit_factors", "Edit Sample Attributes");
    private final Privilege edit_variant_interpretation = new Privilege("edit_variant_interpretation", "Edit Variant Interpretation");
    private final Privilege edit_sample_view = new Privilege("edit_sample_view", "Edit Sample View");
    private final Privilege lock_samples = new Privilege("lock_samples", "Lock Samples");
    private final Privilege submit_to_kb = new Privilege("submit_to_kb", "Submit to Knowledge Base");
    private final Privilege approve_kb_submissions = new Privilege("approve_kb_submissions", "Approve Knowledge Base Submissions");
    private final Privilege delete_kb_entries = new Privilege("delete_kb_entries", "Delete Knowledge Base Entries");

    private final Privilege[] all = {
            admin_operations, upload_samples, process_samples, delete_samples, edit_events, edit_notes,
            edit_factors, edit_variant_interpretation, edit_sample_view, lock_samples, submit_to_kb,
            approve_kb_submissions, delete_kb_entries
    };

    private Privilege$() {
    }

    public Privilege admin_operations() {
        return admin_operations;
    }

    public Privilege approve_kb_submissions() {
        return approve_kb_submissions;
    }

    public Privilege delete_kb_entries() {
        return delete_kb_entries;
    }

    public Privilege delete_samples() {
        return delete_samples;
    }

    public Privilege edit_events() {
        return edit_events;
    }

    public Privilege edit_factors() {
        return edit_factors;
    }

    public Privilege edit_notes() {
        return edit_notes;
    }

    public Privilege edit_sample_view() {
        return edit_sample_view;
    }

    public Privilege edit_variant_interpretation() {
        return edit_variant_interpretation;
    }

    public Privilege lock_samples() {
        return lock_samples;
    }

    public Privilege process_samples() {
        return process_samples;
    }

    public Privilege submit_to_kb() {
        return submit_to_kb;
    }

    public Privilege upload_samples() {
        return upload_samples;
    }

    /** Every privilege, in the order the user editor lists them. */
    public Privilege[] availablePrivileges() {
        // Returns a copy, so a caller that reorders or overwrites the returned array cannot change
        // the shared array that withName scans.
        return all.clone();
    }

    /**
     * Scans for an exact, case-sensitive name; a null or unknown name matches nothing and gives
     * null, which NexusUser$.privileges uses to drop names it does not know. For example,
     * withName("edit_notes") is the edit_notes instance, while withName("Edit Notes") is null.
     */
    public Privilege withName(String name) {
        for (Privilege p : all) {
            if (p.name().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
