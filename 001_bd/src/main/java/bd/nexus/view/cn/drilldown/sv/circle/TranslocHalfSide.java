package bd.nexus.view.cn.drilldown.sv.circle;

/**
 * The sides of a translocation half adjacent to the first break and second
 * break respectively.
 */
enum TranslocHalfSide {
    /**
     * Side next to the first break.
     */
    SIDE_ADJ_BND_1,
    SIDE_ADJ_BND_2;
}
