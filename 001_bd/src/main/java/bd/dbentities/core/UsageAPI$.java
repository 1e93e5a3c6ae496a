package bd.dbentities.core;

/**
 * Companion of {@link UsageAPI}: sample class and operation names of usage records, and the
 * nonce of exported usage file checksums.
 */
public final class UsageAPI$ {
    /**
     * The single shared instance.
     */
    public static final UsageAPI$ MODULE$ = new UsageAPI$();

    private UsageAPI$() {
    }

    /** Mixed into the SHA-1 checksum heading an exported usage file, so edits are detected. */
    public String CHECKSUM_NONCE() {
        return "nexus-usage-records-v1";
    }

    /**
     * The class that samples of a type without a class are counted as.
     */
    public String ARRAY_ONLY() {
        return "ARRAY_ONLY";
    }

    /**
     * The operation name stored for a sample deletion.
     */
    public String DELETED() {
        return "DELETED";
    }
}
