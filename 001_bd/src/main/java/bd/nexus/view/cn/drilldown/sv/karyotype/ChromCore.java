/*
 * Adapts the shared chromosome visual element for the karyotype pair panels, always passing false
 * for its flag.
 */
package bd.nexus.view.cn.drilldown.sv.karyotype;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.nexus.ui.ChromosomeVisualElement;

class ChromCore extends ChromosomeVisualElement {

    ChromCore(ChromosomeInfo chromosome) {
        super(chromosome, false);
    }
}
