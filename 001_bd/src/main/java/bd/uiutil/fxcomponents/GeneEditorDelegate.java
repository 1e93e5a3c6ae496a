/*
 * Builds a constitutional or oncology gene editor pane and remembers the last one built, so
 * getGenes can report its genes as one string. A create method must run before getGenes, since the
 * field is null until then.
 */
package bd.uiutil.fxcomponents;

import bd.kb.domain.GeneInfo;
import bd.nexus.view.cn.drilldown.kb.AbstractGeneEditorPane;
import bd.nexus.view.cn.drilldown.kb.ConstitGeneEditorPane;
import bd.nexus.view.cn.drilldown.kb.OncoGeneEditorPane;

import java.util.stream.Collectors;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * A delegate that creates a gene editor pane of the given type and reports
 * the names of the genes it holds.
 */
public class GeneEditorDelegate {

    private AbstractGeneEditorPane<? extends GeneInfo> geneEditorPane;

    public ConstitGeneEditorPane createConstitutionalGeneEditorPane(Boolean editable,
            OrganismInfo organism) {
        ConstitGeneEditorPane result = new ConstitGeneEditorPane(editable, organism);
        setGeneEditorPane(result);
        return result;
    }

    public OncoGeneEditorPane createOncologyGeneEditorPane(Boolean editable,
            OrganismInfo organism) {
        OncoGeneEditorPane result = new OncoGeneEditorPane(editable, organism);
        setGeneEditorPane(result);
        return result;
    }

    /**
     * Package-private so subclasses that build their own pane subclasses can register them.
     */
    void setGeneEditorPane(AbstractGeneEditorPane<? extends GeneInfo> genePane) {
        geneEditorPane = genePane;
    }

    public String getGenes() {
        // Names are joined with ";": genes A and B give "A;B", and an empty pane gives "".
        return geneEditorPane.getElements().stream().map(GeneInfo::getName).collect(
            Collectors.joining(";"));
    }
}
