package bd.nexus.view.cn.drilldown.sv.circle;

import lombok.Value;

/**
 * A region of the plot through which the mouse location can be interpreted, given by a radial region
 * (translocation ring, chromosome ring or unspecified) and, for the chromosome ring, an angular chromosome index.
 */
@Value
final class MouseSector {
    enum Radial {
        UNSPECIFIED,
        TRANSLOC,
        CHROMOSOME
    }

    private final Radial radial;

    // fields below only apply to the 'chromosome' radial-sector
    private final int angular;
}
