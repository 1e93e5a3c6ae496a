/*
 * Extends the generic linked-sample filter content creator for CnLinkedSampleFilter nodes,
 * changing only the OMIM checkbox hook so that no such checkbox is offered.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.CnLinkedSampleFilter;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.HashMap;
import java.util.Optional;

import javax.swing.JCheckBox;

public class CnLinkedSampleFilterContentCreator extends LinkedSampleFilterContentCreator<CnLinkedSampleFilter>{
    CnLinkedSampleFilterContentCreator(PrefTree prefTree, CnLinkedSampleFilter node, NodeBypassController bypassController) {
        super(prefTree, node, bypassController);
    }

    /**
     * The inheritance checkbox map is read nowhere here and left unchanged, so no OMIM option is
     * tied to those checkboxes.
     */
    @Override
    Optional<JCheckBox> makeOptionalOmimCheckbox(HashMap<String, JCheckBox> inheritanceCheckBoxes) {
        //no OMIM checkbox for this node, so an empty Optional is returned
        return Optional.empty();
    }
}
