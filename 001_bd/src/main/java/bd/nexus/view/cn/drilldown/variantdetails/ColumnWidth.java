/*
 * Fixed column widths in pixels, read through getValue; DEFAULT is 120, and the smallest is
 * INHERITANCE at 35.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

enum ColumnWidth {
    DEFAULT(120),
    GENE(90),
    INHERITANCE(35),
    BOOLEAN(40),
    REGION_SYMBOL(40)
    ;

    private final double value;

    ColumnWidth(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
