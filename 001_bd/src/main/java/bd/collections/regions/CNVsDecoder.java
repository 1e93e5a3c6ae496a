package bd.collections.regions;

public class CNVsDecoder {
}
