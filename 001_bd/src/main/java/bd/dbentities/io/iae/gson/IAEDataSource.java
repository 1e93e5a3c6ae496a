package bd.dbentities.io.iae.gson;

/**
 * One annotation data source named in the annotator's header ("dataSources"): its name,
 * version, description and release date.
 */
public class IAEDataSource {

    private String name;
    private String version;
    private String description;
    /**
     * Kept as the text given in the JSON; it is never parsed as a date here.
     */
    private String releaseDate;

    public IAEDataSource() {
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getReleaseDate() {
        return releaseDate;
    }
}
