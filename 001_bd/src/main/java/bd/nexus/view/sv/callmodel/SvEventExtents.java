/*
 * Immutable Lombok value pairing the regions where an event starts and ends.
 */
package bd.nexus.view.sv.callmodel;

import legacy.bd.cgh.ChromosomeRegion;
import lombok.Value;

@Value
public class SvEventExtents {
    ChromosomeRegion startRegion;
    ChromosomeRegion endRegion;
}
