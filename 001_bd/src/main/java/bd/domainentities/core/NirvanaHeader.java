package bd.domainentities.core;

import bd.dbentities.io.iae.gson.IAEDataSource;
import scala.collection.Seq;

/**
 * What the annotator wrote about itself in the header of a sample's variant annotations: its
 * version, the version of its data and the data sources it used. Empty (annotator "") when the
 * annotations had no header.
 */
public class NirvanaHeader {
    private final String annotator;
    private final String dataVersion;
    private final Seq<IAEDataSource> dataSources;

    /**
     * Nothing is checked. Values are kept as given, including the empty annotator used when the
     * annotations had no header.
     */
    public NirvanaHeader(String annotator, String dataVersion, Seq<IAEDataSource> dataSources) {
        this.annotator = annotator;
        this.dataVersion = dataVersion;
        this.dataSources = dataSources;
    }

    public String annotator() {
        return annotator;
    }

    public String dataVersion() {
        return dataVersion;
    }

    public Seq<IAEDataSource> dataSources() {
        return dataSources;
    }
}
