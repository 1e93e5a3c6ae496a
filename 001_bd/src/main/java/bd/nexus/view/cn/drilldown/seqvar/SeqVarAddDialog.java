package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;

import java.awt.Dialog;
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Modal dialog to add a sequence variant event.
 */
public class SeqVarAddDialog extends JDialog {
    private final SampleDrillDownViewCreator creator;

    /**
     * Modal dialog to add a sequence variant.
     *
     * @param creator the receiver of the added sequence variant event
     * @param parent the parent component (this is a modal dialog)
     * @param sequenceTrackCache used for validation to ensure valid REF sequence for parameters entered
     * @param seqVarPositions current sequence variant positions
     */
    public SeqVarAddDialog(SampleDrillDownViewCreator creator, JComponent parent, SequenceTrackCache sequenceTrackCache, List<IAEPosition> seqVarPositions) {
        // Application-modal blocks all other windows until Add or Cancel hides the dialog; the
        // parent must already sit in a Window.
        super((Window) parent.getTopLevelAncestor(), "Add Sequence Variant", Dialog.ModalityType.APPLICATION_MODAL);
        setResizable(false);

        this.creator = creator;

        OrganismInfo organism = creator.getOrganism();

        SeqVarAddView view = new SeqVarAddView(organism.chromosomes());
        // The model is built from the view and the controller attaches listeners to both, so they
        // must be created in this order.
        SeqVarAddModel model = new SeqVarAddModel(view);
        SeqVarAddController controller = new SeqVarAddController(organism, this, view, model, sequenceTrackCache, seqVarPositions);

        getContentPane().add(view);
        view.layoutComponents();
        // Run once before pack so the initial errors and genotype choices are in place before the
        // first display.
        controller.updateInputValidation();

        pack();
        setLocationRelativeTo(parent);
    }

    void addSeqVarEvent(IAEVariant variant, boolean isNewPosition) {
        creator.addSeqVarEvent(variant, isNewPosition);
    }

}
