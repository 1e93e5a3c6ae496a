/*
 * Opens a review of four CN calls on chr1 to chr4 and marks the chr4 loss. It then enables the
 * one-copy-loss filter, sorts the table by region in descending order, and exports it twice
 * through ExportTableAction.writeTable. The first export runs with the Select column hidden and
 * the second with it shown, so one action object is checked against both row rules. The tablePanel
 * helper builds the table with its filter wiring, and SvSampleTableTest reuses it. exportedRegions
 * reads each written file back.
 */
package bd.nexus.view.cn.drilldown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.nexus.view.ConstitutionalGeneBaseInfo;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinator;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.table.TableController;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/**
 * The event table's "Export table as a tab delimited TXT file": sample and filter settings as
 * '#' comments, then the visible columns and the rows the table shows, in its sort (marked events
 * pass the filters); while the Select column is shown, only the marked rows.
 */
public class ExportTableActionTest {

    @Test
    public void exportFollowsTheTablesSortFilterAndMarks() throws Exception {
        StandIn.loginAdmin();
        ReviewSession review = new ReviewSession(ReviewSession.sampleWithCalls("chr1", 1000000, 2000000, 1,
                "chr2", 5000000, 9000000, -1, "chr3", 1000000, 3000000, 2, "chr4", 1000000, 3000000, -1));
        // The mark goes through review.edit, so its save has finished before the filters and the
        // table are built.
        review.edit(() -> review.controller.modifyEventMarked(review.row("chr4", 1000000), true));
        ModelFilterCoordinator filters = review.filters();
        SelectableTablePanel[] table = new SelectableTablePanel[1];
        Ui.onEdt(() -> {
            table[0] = tablePanel(review, filters);
            ((EventFilterPreferenceValue<?>) review.prefs.getNamedFilterPreference("Remove One Copy Loss")).setEnabled(true);
            // Fires the change so the listeners wired in tablePanel receive the enabled filter.
            review.prefs.fireFilterPreferencesChanged();
            int region = table[0].getTable().getColumnModel().getColumnIndex(ColumnIdentifier.CALL_REG.getName());
            // A sort key needs a model column index, so the view index found by name is converted
            // first. Descending region order puts chr4 ahead of chr3 and chr1.
            table[0].getTable().getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(
                    table[0].getTable().convertColumnIndexToModel(region), SortOrder.DESCENDING)));
        });
        ExportTableAction export = new ExportTableAction(review.sampleInfo, review.sample, review.sampleType, table[0],
                review.filterController.getBuiltinFilter(), review.prefs, null, review.organism, false);

        List<String> comments = new ArrayList<>();
        Ui.onEdt(() -> table[0].table.getColumnExt(ColumnIdentifier.MARK_EVENT.getName()).setVisible(false));
        // With Select hidden, every row the table shows is written in the table's sort: chr4,
        // chr3, chr1, with the filtered chr2 absent.
        assertEquals(List.of("chr4", "chr3", "chr1"), exportedRegions(export, comments));
        assertTrue(comments.toString(), comments.contains("#Sample = " + review.sample.name()));
        assertTrue(comments.toString(), comments.contains("#Build = NCBI Build 37"));
        assertTrue(comments.toString(), comments.contains("#CN Filters:"));
        // The filter text is matched by substring, because the written line need not equal the
        // enabled preference's name.
        assertTrue(comments.toString(), comments.stream().anyMatch(c -> c.contains("Remove Losses")));

        Ui.onEdt(() -> table[0].table.getColumnExt(ColumnIdentifier.MARK_EVENT.getName()).setVisible(true));
        // With Select shown, only the marked chr4 row is written.
        assertEquals(List.of("chr4"), exportedRegions(export, new ArrayList<>()));
    }

    /** The table panel as the view creator builds it (its creator only lends the review state). */
    static SelectableTablePanel tablePanel(ReviewSession review, ModelFilterCoordinator filters) {
        NexusUser u = NexusUser.user();
        // The anonymous creator overrides only what the table reaches through it. Probe completion
        // does nothing, and privileges and persistence come from the review.
        SampleDrillDownViewCreator creator = new SampleDrillDownViewCreator(null, u.systemProject(), null,
                u.domainQueryClient(), review.sample, "Human", "NCBI Build 37", review.sampleType, null, null, null,
                Collections.emptyMap(), null) {
            @Override
            protected void onFinishProbes() {
            }

            @Override
            public SampleReviewPrivilegesState getLockEditPrivs() {
                return review.privs;
            }

            @Override
            public PersistenceManager getPersistenceManager() {
                return review.persistence;
            }
        };
        TableController tableController = new TableController(review.model, review.controller.getDeletedCallTableModel());
        SelectableTablePanel table = new SelectableTablePanel(creator, review.controller, review.prefs, tableController,
                filters, review.sampleType, review.organism, new ConstitutionalGeneBaseInfo(review.organism));
        // Both listeners are registered before preferencesChanged, so that its single call reaches
        // both the table controller and the panel.
        filters.addModelFilterChangeListener(tableController);
        filters.addCoordinatedPreferencesListener(table);
        filters.preferencesChanged();
        return table;
    }

    /** Writes the file; returns the chromosomes of its rows and collects its comment lines. */
    private static List<String> exportedRegions(ExportTableAction export, List<String> comments) throws Exception {
        // createTempFile makes a new file on each call, so the two exports never read each other's
        // output.
        File out = File.createTempFile("events", ".txt");
        Ui.onEdt(() -> {
            try {
                // writeTable runs on the event thread. The checked IOException is wrapped because
                // the lambda cannot throw it.
                export.writeTable(out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        List<String> chromosomes = new ArrayList<>();
        int region = -1;
        // The first line not starting with '#' is the header, and only the index of the region
        // column is kept from it. On each later line the region field is cut at its first colon,
        // so a value beginning "chr4:" yields chr4.
        for (String line : Files.readAllLines(out.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#")) {
                comments.add(line);
            } else if (region < 0) {
                region = List.of(line.split("\t")).indexOf(ColumnIdentifier.CALL_REG.getName());
            } else {
                chromosomes.add(line.split("\t")[region].split(":")[0]);
            }
        }
        return chromosomes;
    }
}
