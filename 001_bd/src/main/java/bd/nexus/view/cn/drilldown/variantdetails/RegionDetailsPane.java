/*
 * Lays out name and value pairs for a call's region and transcript fields in a grid of two
 * equal-width columns. Only fields that appear in both STANDARD_FIELDS and includedFields are
 * shown, in STANDARD_FIELDS order. The first column is filled top down up to half the included
 * count, rounded up, and the rest go in the second. Values come from the region itself, the
 * organism's cytoband lookup, or SampleCallModel.getSeqVarColumnValue.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import legacy.bd.cgh.model.ChromosomeInfo;

class RegionDetailsPane extends GridPane {
    /**
     * Fixes the display order; any included field not listed here is never shown.
     */
    private static final ColumnIdentifier[] STANDARD_FIELDS =
        {ColumnIdentifier.CALL_REG, ColumnIdentifier.SV_TRANSCRIPTS_CDNA_POSITION,
            ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_POSITION,
            ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_ID, ColumnIdentifier.CYTO,
            ColumnIdentifier.SV_TRANSCRIPTS_CDS_POSITION, ColumnIdentifier.SV_TRANSCRIPTS_EXONS,
            ColumnIdentifier.SV_TRANSCRIPTS_CODONS};
    private final CallDetails details;
    private final SampleCallModel sampleCallModel;
    private final List<ColumnIdentifier> includedFields;
    private static final int WIDTH_PERCENT = 50;

    RegionDetailsPane(List<ColumnIdentifier> includedFields,
                             CallDetails details, SampleCallModel sampleCallModel) {
        this.details = details;
        this.sampleCallModel = sampleCallModel;
        this.includedFields = includedFields;
        createView();
    }

    private void createView() {
        this.getStyleClass().add("region-details");

        ColumnConstraints column1 = new ColumnConstraints();
        column1.setPercentWidth(WIDTH_PERCENT);
        ColumnConstraints column2 = new ColumnConstraints();
        column2.setPercentWidth(WIDTH_PERCENT);
        this.getColumnConstraints().addAll(column1, column2);

        int rowIndex = 0;
        int colIndex = 0;
        // Computed from the size of includedFields: five included fields give three rows in the
        // first column and two in the second.
        int numRowsInFirstCol = (int) Math.ceil(includedFields.size() / 2.0);
        for (ColumnIdentifier field : STANDARD_FIELDS) {
            if (includedFields.contains(field)) {
                Label name = new Label(getNameFor(field) + ": ");
                // Keeps the name label from shrinking below its preferred size when the value next
                // to it is long.
                name.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
                Node value = getElementFor(field);

                // The switch happens only once, when the first column reaches its quota: with five
                // fields the fourth starts column 1 at row 0.
                if (colIndex == 0 && rowIndex >= numRowsInFirstCol) {
                    colIndex = 1;
                    rowIndex = 0;
                }

                HBox element = new HBox();
                element.getChildren().addAll(name, value);

                this.add(element, colIndex, rowIndex);
                ++rowIndex;
            }
        }
    }

    private String getNameFor(ColumnIdentifier colId) {
        // Only the region field gets a custom label; every other field uses the identifier's own
        // name.
        if (colId == ColumnIdentifier.CALL_REG) {
            return "Region";
        }
        return colId.getName();
    }

    private Node getElementFor(ColumnIdentifier colId) {
        switch (colId) {
            case CALL_REG:
                return new Label(details.region.toString());
            case CYTO:
                // The region's chromosome() value is used directly as the index into the
                // organism's chromosome array.
                ChromosomeInfo chrInfo = sampleCallModel.organism.chromosomes()[details.region.chromosome()];
                return new Label(chrInfo.getCytoband(details.region.start(), details.region.end()));
            default:
                // A null value leaves an empty label with no tooltip; otherwise the tooltip
                // repeats the full text, which still shows if the label is cut off.
                Object value = SampleCallModel.getSeqVarColumnValue(colId, details, sampleCallModel.organism);
                Label label = new Label();
                if (value != null) {
                    String stringValue = value.toString();
                    label.setText(stringValue);
                    label.setTooltip(new Tooltip(stringValue));
                }
                return label;
        }
    }
}
