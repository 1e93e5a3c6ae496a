/*
 * Stores a sample with one CN gain and one SV deletion, opens it through ReviewSession and checks
 * its call table. The first test registers the parent-of-origin column and hands the model empty
 * region count data, expecting two rows. The second test gives a new sample type a classification
 * rule and runs it over both rows from a table panel, recording the table model's update events.
 * It then edits a note and adds, deletes and restores events through ReviewSession.edit. A default
 * uncaught-exception handler records index errors during the run and is put back at the end.
 */
package bd.nexus.view.cn.drilldown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

import org.jdesktop.swingx.table.TableColumnExt;
import org.junit.Test;

import bd.dbentities.core.Path;
import bd.domainentities.SampleClass;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;
import bd.nexus.RegionManager;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.view.cn.drilldown.callmodel.ClassificationRuleProcessor;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.ParentOfOriginDataColumn;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinator;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;
import legacy.bd.cgh.ValuedRegions;
import scala.collection.JavaConversions;

/**
 * A sample with SV events opens: its call table (CN rows, then SV rows) takes the region data
 * as the view creator hands it over, with the parent-of-origin column registered; a decision tree
 * runs over its rows.
 */
public class SvSampleTableTest {

    /**
     * Creates the SV data entry, then writes one deletion event document at a fixed store path.
     * The uid is random, so each call writes a distinct event.
     */
    private static void storeSvEvent(Sample s) {
        s.dnaData().svData().create("sample_sv.json", "Bionano SV");
        s.dnaData().dataStore().putDocument(Path.of("dna", "sv", "events"), "[{\"uid\":\"" + java.util.UUID.randomUUID()
                + "\",\"svType\":\"DEL\",\"svLen\":-50000,\"vaf\":0.5,\"fusions\":[{\"breakEnd1\":{\"chr\":\"chr3\",\"pos\":1000000},"
                + "\"breakEnd2\":{\"chr\":\"chr3\",\"pos\":1050000}}],\"bionano\":{\"smapId\":\"17\",\"type\":\"DELETION\"}}]");
    }

    /**
     * Adds the parent-of-origin column to the model's column manager, backed by the controller and
     * a new JTable that is never shown.
     */
    private static void registerParentOfOrigin(ReviewSession review) {
        review.model.getColumnManager().addStaticDelegatedColumn(ColumnIdentifier.PARENT_OF_ORIGIN,
                new ParentOfOriginDataColumn(ColumnIdentifier.PARENT_OF_ORIGIN.getName(),
                        new TableColumnExt(ColumnIdentifier.PARENT_OF_ORIGIN.ordinal()), review.controller, new JTable()));
    }

    @Test
    public void regionDataReachesATableWithSvRows() throws Exception {
        StandIn.loginAdmin();
        Sample s = ReviewSession.sampleWithCalls("chr1", 1000000, 2000000, 1);
        storeSvEvent(s);
        ReviewSession review = new ReviewSession(s);
        Ui.onEdt(() -> {
            registerParentOfOrigin(review);
            review.model.setRegionColumnCountData(Collections.emptyMap());
        });
        // One CN call plus one SV event gives two rows.
        assertEquals(2, review.model.getRowCount());
    }

    /**
     * A decision tree's finished run refreshes every row of the shown table, the SV row too, as the
     * parent-of-origin column reads them; so does an edited note; adding, deleting and restoring an
     * event afterwards keeps the table's sorter in step.
     */
    @Test
    public void decisionTreeRunsOverSvRows() throws Exception {
        StandIn.loginAdmin();
        String type = StandIn.unique("dttype");
        // The type gets one rule, named dt, that returns Benign. It is persisted before it is
        // registered as an array-only type and before the sample is created with it.
        SampleType st = new SampleType(NexusUser.user().systemDataStore(), type);
        st.setClassificationRules(JavaConversions.mapAsScalaMap(Collections.singletonMap("dt", "classify(\"Benign\")")));
        st.persist();
        StandIn.sampleType(type, SampleClass.ARRAY_ONLY());
        Sample s = StandIn.createSample(StandIn.unique("dt"), type);
        s.dnaData().storeCalls(ReviewSession.ints("chr1", 1000000, 2000000, 1), 2.9e9);
        storeSvEvent(s);
        ReviewSession review = new ReviewSession(s);
        // The rule processor is built before the table, because addRuleDataColumn takes it.
        ClassificationRuleProcessor proc = new ClassificationRuleProcessor(review.sampleType, review.sampleType.getRule("dt"),
                RegionManager.getInstance(), NexusUser.user().queryClient(), review.sampleInfo, s,
                new GenePhenotypeSignificancePanel(null, Collections.<String>emptyList()), null);
        ModelFilterCoordinator filters = review.filters();
        List<TableModelEvent> updates = new CopyOnWriteArrayList<>();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // the finished run refreshes the rows on the event thread (a worker of another test may fail meanwhile)
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (e instanceof IndexOutOfBoundsException) {
                thrown.set(e);
            }
        });
        try {
            Ui.onEdt(() -> {
                registerParentOfOrigin(review);
                SelectableTablePanel table = ExportTableActionTest.tablePanel(review, filters);
                table.addRuleDataColumn(proc);
                // Only UPDATE events are kept. A refresh of rows 0 through 1 is the one that
                // covers both the CN row and the SV row.
                table.getTable().getModel().addTableModelListener(e -> {
                    if (e.getType() == TableModelEvent.UPDATE) {
                        updates.add(e);
                    }
                });
                // Starts the run; its results are polled for below with Ui.await.
                proc.requestData(true);
            });
            // Two classifications are expected, one for the CN row and one for the SV row.
            assertTrue("run finished", Ui.await(() -> proc.getClassifications().size() == 2));
            assertTrue("rows refreshed", Ui.await(() -> updates.stream().anyMatch(e -> e.getFirstRow() == 0 && e.getLastRow() == 1)));
            assertNull(String.valueOf(thrown.get()), thrown.get());
            // The SV event sits at row 1, after the CN row.
            assertEquals("Benign", proc.getSvClassification(review.model.getSvEvent(1).getUid()));

            updates.clear();
            Ui.onEdt(() -> review.model.updateNotes(review.controller.getDetail(0)));
            // There is no await here; the note's row update must already have arrived when the
            // event-thread call returns.
            assertTrue("note shown", updates.stream().anyMatch(e -> e.getFirstRow() == 0 && e.getLastRow() == 0));

            // Adding a loss gives three rows, deleting the original gain leaves two, and restoring
            // the first deleted event brings back three.
            review.edit(() -> review.controller.addCall(CallDetails.CallType.CN,
                    ValuedRegions.create(review.organism, "chr1", 1500000, 3000000, -1)));
            review.edit(() -> review.controller.deleteIndexes(review.row("chr1", 1000000)));
            review.edit(() -> review.controller.restoreEvents(new int[]{0}));
            assertEquals(3, review.model.getRowCount());
        } finally {
            // Puts the previous handler back even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
