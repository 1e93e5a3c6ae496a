package bd.dbentities;

/**
 * The access key pair the server hands out for reading s3:// inputs ({@code queryS3Credentials()}).
 */
public class S3Credentials {
    /**
     * Both fields are set once by the constructor and are not checked for null or empty.
     */
    private final String id;
    private final String key;

    public S3Credentials(String id, String key) {
        this.id = id;
        this.key = key;
    }

    /** The access key id. */
    public String id() {
        return id;
    }

    /** The secret access key. */
    public String key() {
        return key;
    }
}
