package bd.domainentities.regions;

public final class RegionList$ {
    public static final RegionList$ MODULE$ = new RegionList$();
}
