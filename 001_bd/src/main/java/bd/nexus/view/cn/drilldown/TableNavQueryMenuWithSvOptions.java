/*
 * Extends the table navigation query menu so that its top area stacks an SV similarity options
 * panel above the inherited query options panel. Each previous-cases query change is passed first
 * to the base handling and then to that SV panel.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.admin.SampleTypeModel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * TableNavigationPanel query menu with buttons that create previous SV event query options views so that a
 * filter can be applied to query results.
 */
public class TableNavQueryMenuWithSvOptions extends TableNavQueryMenu {
    private SvPrevSimilarCasesOptPanel svSimilarityOptionsPanel;

    TableNavQueryMenuWithSvOptions(
            SimilarCasesOptions similarCasesOptions,
            SampleTypeModel sampleType) {
        super(similarCasesOptions, sampleType);
    }

    @Override
    Component getTopContent() {
        JPanel result = new JPanel(new BorderLayout());
        // The panel is created here and nowhere else, so previousCasesQueryChanged depends on
        // getTopContent having run first. Each call also replaces the field with a new panel.
        svSimilarityOptionsPanel = new SvPrevSimilarCasesOptPanel(similarCasesOptions, this);
        result.add(svSimilarityOptionsPanel, BorderLayout.NORTH);
        JPanel queryOptionsPanel = queryOptionsPanel();
        result.add(queryOptionsPanel, BorderLayout.CENTER);
        return result;
    }

    @Override
    public void previousCasesQueryChanged(
            boolean similarityChanged, boolean presentationChanged) {
        super.previousCasesQueryChanged(similarityChanged, presentationChanged);
        svSimilarityOptionsPanel.queryChanged();
    }
}
