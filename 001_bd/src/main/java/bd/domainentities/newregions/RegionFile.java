package bd.domainentities.newregions;

public class RegionFile {
}
