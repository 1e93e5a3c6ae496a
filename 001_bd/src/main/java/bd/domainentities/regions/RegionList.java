package bd.domainentities.regions;

public class RegionList {
}
