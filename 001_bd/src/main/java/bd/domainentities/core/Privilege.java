/*
 * A single right, with its server name and its display label. The static methods forward to the
 * shared instances in Privilege$.MODULE$, so code can write Privilege.edit_notes() without
 * touching the companion.
 */
package bd.domainentities.core;

/**
 * A right an administrator grants to a user. The instances are fixed; compare them with ==.
 */
public final class Privilege {
    /**
     * equals and hashCode are not overridden, so list lookups such as the contains in
     * checkPermissions compare by identity and rely on withName handing back the shared instances.
     */
    private final String name;
    private final String displayName;

    /**
     * Package-private, so no new privileges can be made outside this package.
     */
    Privilege(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /** The name stored on the server. */
    public String name() {
        return name;
    }

    /** The English label (also the translation key). */
    public String displayName() {
        return displayName;
    }

    /**
     * Returns the server name, not the label, so string output and logs show edit_factors rather
     * than Edit Sample Attributes.
     */
    @Override
    public String toString() {
        return name;
    }

    public static Privilege admin_operations() {
        return Privilege$.MODULE$.admin_operations();
    }

    public static Privilege approve_kb_submissions() {
        return Privilege$.MODULE$.approve_kb_submissions();
    }

    public static Privilege delete_kb_entries() {
        return Privilege$.MODULE$.delete_kb_entries();
    }

    public static Privilege delete_samples() {
        return Privilege$.MODULE$.delete_samples();
    }

    public static Privilege edit_events() {
        return Privilege$.MODULE$.edit_events();
    }

    public static Privilege edit_factors() {
        return Privilege$.MODULE$.edit_factors();
    }

    public static Privilege edit_notes() {
        return Privilege$.MODULE$.edit_notes();
    }

    public static Privilege edit_sample_view() {
        return Privilege$.MODULE$.edit_sample_view();
    }

    public static Privilege edit_variant_interpretation() {
        return Privilege$.MODULE$.edit_variant_interpretation();
    }

    public static Privilege lock_samples() {
        return Privilege$.MODULE$.lock_samples();
    }

    public static Privilege process_samples() {
        return Privilege$.MODULE$.process_samples();
    }

    public static Privilege submit_to_kb() {
        return Privilege$.MODULE$.submit_to_kb();
    }

    public static Privilege upload_samples() {
        return Privilege$.MODULE$.upload_samples();
    }

    /**
     * Each call gets a fresh array from the companion, so the caller may sort or edit it freely.
     */
    public static Privilege[] availablePrivileges() {
        return Privilege$.MODULE$.availablePrivileges();
    }

    /** The privilege stored under name, null if there is none. */
    public static Privilege withName(String name) {
        return Privilege$.MODULE$.withName(name);
    }
}
