/*
 * Creates the constitutional and oncology reference editor panes, editable or read-only as
 * requested, each under a "References:" label, so subclasses can override how they are built.
 */
package bd.uiutil.fxcomponents;

import bd.nexus.view.cn.drilldown.kb.ConstitPubMedInfoEditorPane;
import bd.nexus.view.cn.drilldown.kb.OncoPubMedInfoEditorPane;

import javafx.scene.control.Label;

public class PubMedInfoEditorDelegate {
    
    public ConstitPubMedInfoEditorPane createConstitutionalPubMedPane(Boolean editable) {
        return new ConstitPubMedInfoEditorPane(editable, new Label("References:"));
    }

    public OncoPubMedInfoEditorPane createOncologyPubMedPane(Boolean editable) {
        return new OncoPubMedInfoEditorPane(editable, new Label("References:"));
    }

}
