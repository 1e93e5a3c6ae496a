package bd.domainentities.newregions;

public class RegionList {
}
