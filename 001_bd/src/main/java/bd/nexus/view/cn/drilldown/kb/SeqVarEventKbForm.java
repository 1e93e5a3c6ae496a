/*
 * Holds the JavaFX nodes that show a sequence variant's gene, alleles, transcript and protein ids,
 * HGVS notations and consequences. setGene and setSeqVarData fill these nodes.
 * buildConstitutionalView or buildOncologyView then places the same nodes into a new GridPane with
 * a layout for that test type. A JavaFX node has only one parent, so placing the nodes in a second
 * grid removes them from the first; each form therefore serves one view.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.dbentities.SeqVarConsequence;
import bd.dbentities.SeqVarConstants;
import bd.kb.domain.SeqVarData;
import bd.nexus.view.GeneBaseInfo;
import bd.nexus.view.cn.drilldown.variantdetails.AlleleDetailsPane;

import java.util.Iterator;

import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;

import legacy.bd.ui.BrowserControl;

import scala.Option;

class SeqVarEventKbForm {

    private final Pane geneLabel = new Pane();
    private final Pane refLabel = new Pane();
    private final Pane altLabel = new Pane();
    private final Label transcriptIdLabel = new Label();
    private final Label proteinIdLabel = new Label();
    private final Label hgvsCLabel = new Label();
    private final Label hgvsPLabel = new Label();
    private final TextFlow consequencesPane = new TextFlow();

    private final GeneBaseInfo geneBaseInfo;

    SeqVarEventKbForm(GeneBaseInfo geneBaseInfo) {
        this.geneBaseInfo = geneBaseInfo;
    }

    /**
     * A non-null gene becomes a zero-padding link. Clicking it opens the default gene base prefix
     * joined with the gene text, and the prefix is read at click time rather than when the link is
     * made. A null gene shows the label N/A instead.
     */
    void setGene(String gene) {
        if (gene != null) {
            Hyperlink link = new Hyperlink(gene);
            link.setPadding(new Insets(0, 0, 0, 0));
            link.setOnAction(event -> {
                String geneLinkPrefix = geneBaseInfo.getDefaultGeneBase();
                BrowserControl.displayURL(geneLinkPrefix + link.getText());
            });
            geneLabel.getChildren().add(link);
        }
        else
            geneLabel.getChildren().add(new Label("N/A"));
    }

    /**
     * Null or empty ids and HGVS strings show N/A. The HGVS labels also get a tooltip with the
     * same text, so a clipped value can still be read in full.
     */
    void setSeqVarData(SeqVarData seqVarData) {
        refLabel.getChildren().add(AlleleDetailsPane.getSequencePane(seqVarData.getRef(), 20));
        altLabel.getChildren().add(AlleleDetailsPane.getSequencePane(seqVarData.getAlt(), 20));
        transcriptIdLabel.setText(getDisplayStringOrNA(seqVarData.getTranscriptId()));
        proteinIdLabel.setText(getDisplayStringOrNA(seqVarData.getProteinId()));
        String hgvsCtext = getDisplayStringOrNA(seqVarData.getHgvs_c());
        hgvsCLabel.setText(hgvsCtext);
        hgvsCLabel.setTooltip(new Tooltip(hgvsCtext));
        String hgvsPtext = getDisplayStringOrNA(seqVarData.getHgvs_p());
        hgvsPLabel.setText(hgvsPtext);
        hgvsPLabel.setTooltip(new Tooltip(hgvsPtext));

        // Each raw consequence is replaced by its display name when SeqVarConstants recognises it,
        // and is kept as given otherwise.
        Iterator<String> consIterator = seqVarData.getConsequences().iterator();
        while (consIterator.hasNext()) {
            String cons = consIterator.next();
            Option<SeqVarConsequence> optCons = SeqVarConstants.getSeqVarConsequence(cons);
            if (optCons.isDefined())
                cons = optCons.get().getDisplayName();

            // Calling hasNext after next tells whether this is the last item, so every label but
            // the last ends in a comma: [a, b] gives "a, " then "b".
            String consDisplay = consIterator.hasNext() ? cons + ", " : cons;

            consequencesPane.getChildren().add(new Label(consDisplay));
        }
    }

    /**
     * Maps null and the empty string to N/A and returns any other value unchanged.
     */
    private static String getDisplayStringOrNA(String val) {
        return ((val == null || val.isEmpty()) ? "N/A" : val);
    }

    GridPane buildConstitutionalView() {
        GridPane pane = new GridPane();
        pane.setHgap(8);
        pane.setVgap(4);
        // Setting the minimum width to the preferred size keeps the ids from shrinking into an
        // ellipsis when the grid narrows.
        transcriptIdLabel.setMinWidth(Region.USE_PREF_SIZE);
        proteinIdLabel.setMinWidth(Region.USE_PREF_SIZE);

        // Captions go in column 0 and values in column 1. Ref, alt and consequences span columns 1
        // and 2, while each HGVS label sits in column 2 beside its id.
        pane.add(makeFittedLabel("Gene:"), 0, 0, 1, 1);
        pane.add(geneLabel, 1, 0, 1, 1);
        pane.add(makeFittedLabel("Ref:"), 0, 1);
        pane.add(refLabel, 1, 1, 2, 1);
        pane.add(makeFittedLabel("Alt:"), 0, 2);
        pane.add(altLabel, 1, 2, 2, 1);
        pane.add(makeFittedLabel("Transcript ID:"), 0, 3);
        pane.add(transcriptIdLabel, 1, 3);
        pane.add(hgvsCLabel, 2, 3);
        pane.add(makeFittedLabel("Protein ID:"), 0, 4);
        pane.add(proteinIdLabel, 1, 4);
        pane.add(hgvsPLabel, 2, 4);
        pane.add(makeFittedLabel("Consequences:"), 0, 5);
        pane.add(consequencesPane, 1, 5, 2, 1);
        return pane;
    }

    GridPane buildOncologyView() {
        GridPane pane = new GridPane();
        pane.setHgap(8);
        pane.setVgap(6);
        pane.setPadding(new Insets(0, 0, 10, 0));
        transcriptIdLabel.setMinWidth(Region.USE_PREF_SIZE);
        proteinIdLabel.setMinWidth(Region.USE_PREF_SIZE);

        // Unlike the constitutional layout, there is no gene row here: ids and HGVS fill columns 0
        // to 2 of rows 0 and 1, and consequences span columns 1 to 4 on row 2.
        pane.add(makeFittedLabel("Transcript ID:"), 0, 0);
        pane.add(transcriptIdLabel, 1, 0);
        pane.add(hgvsCLabel, 2, 0);
        pane.add(makeFittedLabel("Protein ID:"), 0, 1);
        pane.add(proteinIdLabel, 1, 1);
        pane.add(hgvsPLabel, 2, 1);
        pane.add(makeFittedLabel("Consequences:"), 0, 2);
        pane.add(consequencesPane, 1, 2, 4, 1);

        // Ref and alt sit to the right, in columns 3 and 4 of the first two rows.
        pane.add(makeFittedLabel("Ref:"), 3, 0);
        pane.add(refLabel, 4, 0);
        pane.add(makeFittedLabel("Alt:"), 3, 1);
        pane.add(altLabel, 4, 1);

        ColumnConstraints sometimesGrowC = new ColumnConstraints();
        sometimesGrowC.setHgrow(Priority.SOMETIMES);
        ColumnConstraints pctWidthC = new ColumnConstraints();
        pctWidthC.setPercentWidth(49);

        // The five constraints match columns 0 to 4 in order: columns 1 and 2 may grow, and the
        // allele column 4 takes 49 percent of the grid width.
        pane.getColumnConstraints().addAll(new ColumnConstraints(), sometimesGrowC, sometimesGrowC, new ColumnConstraints(), pctWidthC);
        return pane;
    }

    /**
     * The minimum width equals the preferred width, so the caption text is never cut short.
     */
    private Label makeFittedLabel(String text) {
        Label label = new Label(text);
        label.setMinWidth(Region.USE_PREF_SIZE);
        return label;
    }

}
