/*
 * Builds the JavaFX basic-details pane for a sequence-variant call. getElementFor renders the
 * seqvar columns itself and defers every other column to AbstractBasicDetailsPane. Consequences
 * become a row of coloured labels with a tooltip, while transcript id, ClinVar and COSMIC values
 * can become hyperlinks. Clicking one of those links hands off to the Swing event thread, which
 * asks SelectableTablePanel for a seqvar popup for this call. The event-type section shows the
 * consequence and the transcript id, named and coloured from the call's value.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SelectableTablePanel;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarConsequenceCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.tracks.SeqVarTrack;
import bd.uiutil.AsyncCalculation;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Paint;

import javax.swing.SwingUtilities;

import org.jdesktop.swingx.color.ColorUtil;

class SeqVarBasicDetailsPane
        extends AbstractBasicDetailsPane<CallDetails>
{

    /**
     * Everything is passed to the parent; details, sampleCallModel, callDataController, window and
     * rowIndex, read below, are not declared in this class.
     */
    SeqVarBasicDetailsPane(List<ColumnIdentifier> columns,
                           int rowIndex,
                           CallDetails details,
                           CallDataController callDataController,
                           SampleCallModel sampleCallModel,
                           SampleTypeModel sampleTypeModel,
                           Window window,
                           VariantDetailsEditListener editListener,
                           EdtJfxBridge edtJfxBridge,
                           AsyncCalculation parentOfOriginCalculation)
    {
        super(columns,
                rowIndex,
                details,
                callDataController,
                sampleCallModel,
                sampleTypeModel,
                window,
                editListener,
                edtJfxBridge,
                parentOfOriginCalculation);
    }

    @Override
    Node getElementFor(ColumnIdentifier colId) {
        switch (colId) {
            // These six columns start as plain text from SampleCallModel. COSMIC, ClinVar and
            // transcript id may then be turned into links by makeSeqvarLabel.
            case SV_COSMIC:
            case SV_CLINVAR:
            case SV_GENOTYPE:
            case SV_TRANSCRIPTS_ID:
            case SV_TOTAL_DEPTH:
            case SV_TRANSCRIPTS_HGVSC:
                return makeSeqvarLabel(colId);
            case SV_TRANSCRIPTS_CONSEQUENCE:
                HBox consequencePane = new HBox();
                // Ellipses in JavaFX do not use word breaks. So, set a max width
                // after which truncation begins.
                consequencePane.setMaxWidth(200);
                // This branch needs details.primaryTranscript to be set. A transcript with no
                // consequence yields an empty, tooltip-less box.
                IAETranscript transcript = details.primaryTranscript;
                if (transcript.hasConsequence()) {
                    SeqVarConsequenceCellRenderer.CellValue val =
                            new SeqVarConsequenceCellRenderer.CellValue(transcript.getConsequence());
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < val.getRenderTuples().size(); i++) {
                        SeqVarConsequenceCellRenderer.RenderTuple t = val.getRenderTuples().get(i);
                        String consText = t.getRenderConsequence();
                        // The label drops " variant" from each term while the tooltip keeps the
                        // full text, so "splice region variant" is shown as "splice region".
                        String consToDisplay = consText.replace(" variant", "");
                        String colorHex = t.getRenderColorHex(false);
                        Label consLabel = new Label(consToDisplay);
                        // Only the first two terms (i = 0 and 1) keep their full width. Later
                        // terms may shrink and ellipsize once the 200-pixel cap is hit.
                        if (i < 2) {
                            // This makes sure that the first few tokens can be
                            // displayed in their entirety and that the rightmost parts
                            // fade out.
                            consLabel.setMinWidth(Double.NEGATIVE_INFINITY);
                        }
                        // A separator goes before every term but the first, both in the tooltip
                        // text and as its own uncoloured label. Three terms therefore read "A, B,
                        // C".
                        if (i != 0) {
                            builder.append(", ");
                            consequencePane.getChildren().add(new Label(", "));
                        }
                        builder.append(consText);
                        // Each term takes the colour its render tuple reports for the false
                        // variant of getRenderColorHex.
                        consLabel.setTextFill(Paint.valueOf(colorHex));
                        consequencePane.getChildren().add(consLabel);
                    }
                    // The tooltip holds the joined, unshortened terms, so text cut off in the box
                    // can still be read.
                    Tooltip.install(consequencePane, new Tooltip(builder.toString()));
                }
                return consequencePane;
            default:
                // Every column not listed above, including the basic call fields, is rendered by
                // the parent.
                return super.getElementFor(colId);
        }
    }

    @Override
    public List<Node> getEventTypeFields() {
        // The consequence comes first, then the transcript id; each call builds fresh nodes
        // through getElementFor.
        List<Node> nodes = new ArrayList<>();
        nodes.add(getElementFor(ColumnIdentifier.SV_TRANSCRIPTS_CONSEQUENCE));
        nodes.add(getElementFor(ColumnIdentifier.SV_TRANSCRIPTS_ID));
        return nodes;
    }

    @Override
    String getEventTypeName() {
        // The name comes from the call's string value and the colour below from its numeric value,
        // both read from details.
        return details.strValue();
    }

    @Override
    Color getEventTypeColor() {
        return SeqVarTrack.getSeqvarEventColor(details.value);
    }

    /**
     * The local check limits popups to the three linkable columns. For any other column it returns
     * false without asking SelectableTablePanel.
     */
    private boolean shouldDisplaySeqVarPopup(ColumnIdentifier colId, IAEVariant sequenceVariant) {
        return (colId == ColumnIdentifier.SV_TRANSCRIPTS_ID
                        || colId == ColumnIdentifier.SV_CLINVAR
                        || colId == ColumnIdentifier.SV_COSMIC)
                && SelectableTablePanel.shouldDisplaySeqVarPopup(colId, sequenceVariant);
    }

    private Node makeSeqvarLabel(ColumnIdentifier colId) {
        // A null value renders as an empty label rather than the text "null".
        Object val = SampleCallModel.getSeqVarColumnValue(colId, details, sampleCallModel.organism);
        if (val == null) {
            return new Label();
        }
        Labeled label = new Label(val.toString());
        Node node = label;
        // Only COSMIC, transcript id and ClinVar can pass this check, so the switch handles every
        // column that reaches it. Without a popup, the plain label is returned.
        if (shouldDisplaySeqVarPopup(colId, details.sequenceVariant)){
            switch (colId) {
                case SV_COSMIC:
                    // The hyperlink replaces the label but keeps its text.
                    label = new Hyperlink(label.getText());
                    setSeqVarPopup(label, colId);
                    node = label;
                    break;
                case SV_TRANSCRIPTS_ID:
                    IAETranscript transcript = details.primaryTranscript;
                    // Link colour follows the interest level computed from the primary transcript,
                    // converted to a hex string for JavaFX.
                    Color color = SeqVarPopupCellRenderer.colorOf(SeqVarInterestLevels.calcInterestLevel(transcript));
                    label = new Hyperlink(label.getText());
                    label.setTextFill(Paint.valueOf(ColorUtil.toHexString(color)));

                    // This makes sure that the transcript accession id can always
                    // be shown in its entire breadth. The other columns should
                    // ellipsize themselves.
                    label.setMinWidth(Double.NEGATIVE_INFINITY);
                    setSeqVarPopup(label, colId);
                    node = label;
                    break;
                case SV_CLINVAR:
                    // ClinVar replaces the single label with a FlowPane of up to two links, each
                    // wired to the same popup.
                    SeqVarPopupCellRenderer.ClinVarCellValue clinvarValue =
                            new SeqVarPopupCellRenderer.ClinVarCellValue(details.sequenceVariant);
                    FlowPane flowPane = new FlowPane();
                    if (clinvarValue.includeAuthorative()) {
                        Hyperlink authorativeLabel = new Hyperlink(clinvarValue.getAuthorativeText());
                        authorativeLabel.setTextFill(Paint.valueOf(clinvarValue.getAuthorativeColor(false)));
                        setSeqVarPopup(authorativeLabel, colId);
                        flowPane.getChildren().addAll(authorativeLabel);
                    }
                    // When the authorative part is shown, the significance text follows it in
                    // brackets, as in "X (Y)"; otherwise it stands alone.
                    String significantText = clinvarValue.includeAuthorative() ?
                            "(" + clinvarValue.getSignificantText() + ")" :
                            clinvarValue.getSignificantText();
                    Hyperlink significantLabel = new Hyperlink(significantText);
                    significantLabel.setTextFill(Paint.valueOf(clinvarValue.getSignificantColor(false)));
                    setSeqVarPopup(significantLabel, colId);
                    flowPane.getChildren().add(significantLabel);
                    node = flowPane;
                    break;
            }
        }
        return node;
    }

    private void setSeqVarPopup(Node node, ColumnIdentifier colId) {
        // The click arrives on the JavaFX thread, so the popup call is queued onto the Swing event
        // thread with SwingUtilities.invokeLater. Each click passes the same details, column,
        // controller, window and row index.
        node.setOnMouseClicked(evt -> SwingUtilities.invokeLater(() -> SelectableTablePanel.addSeqVarPopup(
                    details, colId, callDataController, window, rowIndex)));
    }
}
