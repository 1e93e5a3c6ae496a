package bd.collections.genome;

public final class GenomeData$ {
    public static final GenomeData$ MODULE$ = new GenomeData$();
}
