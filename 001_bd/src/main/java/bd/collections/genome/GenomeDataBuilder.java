package bd.collections.genome;

public class GenomeDataBuilder {
}
