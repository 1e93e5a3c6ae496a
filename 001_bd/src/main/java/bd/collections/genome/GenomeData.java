package bd.collections.genome;

public class GenomeData {
}
