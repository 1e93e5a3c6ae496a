/*
 * Mutable holder of an event's annotations; Lombok generates accessors, equality and a
 * six-argument constructor in field order.
 */
package bd.nexus.view.sv.callmodel;

import bd.nexus.view.cn.drilldown.Notes;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SvEventExtension {
    private Notes notes;
    private Notes audit;
    private String classification;
    private String preclassification;
    private boolean marked;
    private Notes variantInterpretation;
}
