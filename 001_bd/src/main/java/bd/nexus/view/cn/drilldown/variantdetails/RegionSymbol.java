/*
 * Lists the annotation categories a region can carry, each with a short display symbol, a
 * coloring, a numeric sort value, a description and an optional delimiter used to pull a gene name
 * out of an annotation string.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

enum RegionSymbol {

    /**
     * Sort values are grouped by hundreds per source, and NONE has the largest at 1000. Symbols
     * repeat across entries, such as P for four of them, so a symbol alone does not identify the
     * entry.
     */
    OMIM_MORBID("M", ColumnColoring.RED, 101, "OMIM Morbid", "="),
    OMIM("O", ColumnColoring.BLUE, 102, "OMIM Gene"),
    HAPLO_PATH("P", ColumnColoring.RED, 201, "Pathogenic"),
    HAPLO_LIKELY_PATH("LP", ColumnColoring.ORANGE, 202, "Likely Pathogenic"),
    HAPLO_BENIGN("B", ColumnColoring.BLUE, 203, "Benign"),
    TRIPLO_PATH("P", ColumnColoring.RED, 301, "Pathogenic"),
    TRIPLO_LIKELY_PATH("LP", ColumnColoring.ORANGE, 302, "Likely Pathogenic"),
    TRIPLO_BENIGN("B", ColumnColoring.BLUE, 303, "Benign"),
    DDG2P_CONF_MONO("CM", ColumnColoring.RED, 401, "Confirmed Monoallelic", "="),
    DDG2P_CONF_BI("CB", ColumnColoring.RED, 402, "Confirmed Biallelic", "="),
    DDG2P_UNCONF_MONO("UM", ColumnColoring.RED, 403, "Unconfirmed Monoallelic", "="),
    DDG2P_UNCONF_BI("UB", ColumnColoring.RED, 404, "Unconfirmed Biallelic", "="),
    CIVIC("C", ColumnColoring.RED, 501, "CIViC", "="),
    IMPRINTED_PATERNAL("P", ColumnColoring.BLUE, 601, "Imprinted Paternal", "_"),
    IMPRINTED_MATERNAL("M", ColumnColoring.PINK, 602, "Imprinted Maternal", "_"),
    IMPRINTED_ISOFORM_DEPENDENT("ID", ColumnColoring.BLACK, 603, "Imprinted Isoform Dependent", "_"),
    IMPRINTED_UNKNOWN("U", ColumnColoring.PURPLE, 604, "Imprinted Unknown", "_"),
    IMPRINTED_RANDOM("R", ColumnColoring.BLACK, 605, "Imprinted Random", "_"),
    IMPRINTED_PROVISIONAL("V", ColumnColoring.BLACK, 606, "Imprinted Provisional", "_"),
    IMPRINTED_PREDICTED("D", ColumnColoring.BLACK, 607, "Imprinted Predicted", "_"),
    OMIM_PHENOTYPES("P", ColumnColoring.NONE, 701, "Phenotypes"),
    NONE("", ColumnColoring.NONE, 1000, "");

    private final String symbol;

    private final ColumnColoring coloring;

    private final int sortValue;

    private final String meaning;

    /**
     * Not final because the four-argument constructor never assigns it, leaving it null for
     * entries declared without a delimiter.
     */
    private String delimiter;

    /**
     * With no delimiter, the whole annotation must equal the gene name; otherwise only the text
     * before the first delimiter is compared, so ABC=xyz with = matches ABC. split takes a regex,
     * and = and _ carry no special regex meaning.
     */
    boolean containsGene(String annotation, String geneName) {
        String gene = delimiter == null ? annotation : annotation.split(delimiter)[0];
        return gene.equals(geneName);
    }

    RegionSymbol(String symbol, ColumnColoring coloring, int sortValue, String meaning, String delimiter) {
        this.symbol = symbol;
        this.coloring = coloring;
        this.sortValue = sortValue;
        this.meaning = meaning;
        this.delimiter = delimiter;
    }

    RegionSymbol(String symbol, ColumnColoring coloring, int sortValue, String meaning) {
        this.symbol = symbol;
        this.coloring = coloring;
        this.sortValue = sortValue;
        this.meaning = meaning;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public ColumnColoring getColoring() {
        return this.coloring;
    }

    public int getSortValue() {
        return this.sortValue;
    }

    public String getMeaning() {
        return this.meaning;
    }

    public String getDelimiter() {
        return this.delimiter;
    }
}
