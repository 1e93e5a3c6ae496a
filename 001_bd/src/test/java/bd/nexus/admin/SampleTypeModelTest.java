/*
 * Drives the admin sample-type model on the Swing EDT through Ui.onEdt. It then checks what was
 * stored by loading a fresh SampleType from the system data store, or by asking the domain query
 * client which samples use a stage, classification or attribute. newArrayType creates a type and
 * waits for its first automatic save before any edits. save waits on the model's completion
 * callback with a latch. Each test first logs in as admin and takes its labels from
 * StandIn.unique.
 */
package bd.nexus.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import bd.domainentities.SampleClass;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;
import bd.nexus.RegionManager;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;
import legacy.bd.util.CompletionException;
import scala.Option;
import scala.Tuple3;
import scala.collection.JavaConversions;

/**
 * Admin > Sample Types: a new type saved with its workflow stages, event classifications
 * and attributes as SampleTypePanel saves it; incomplete types refused; stages,
 * classifications and attributes that samples use are found before removal.
 */
public class SampleTypeModelTest {

    /** A new CytoScan type as the new-type dialog and the platform choice set it up. */
    private static SampleTypeModel newArrayType(String label) throws Exception {
        // A one-element array lets the lambda run on the EDT hand the model back to the calling
        // thread.
        SampleTypeModel[] m = new SampleTypeModel[1];
        Ui.onEdt(() -> {
            // Organism "Human", build "NCBI Build 37", class "ARRAY_ONLY" and file type
            // "Affymetrix CEL", with the region lists for that organism and build as preload.
            m[0] = SampleTypeModel.createNew(label, "Human", "NCBI Build 37", Option.empty(), "Affymetrix CEL",
                    false, "ARRAY_ONLY", false, new SampleTypeModel.PreloadParameters(null, Collections.emptyList(),
                            RegionManager.getInstance().getRegionLists("Human", "NCBI Build 37"), Collections.emptyList()));
            m[0].setManufacturer("Affymetrix");
            m[0].setPlatform("CytoScan");
        });
        // a new model saves itself once set up; edits are made after that save
        assertTrue("first save", Ui.await(() -> !m[0].isDirty()));
        // An empty EDT task, run after the wait, so that events the first save put on the EDT are
        // handled before the model is returned.
        Ui.onEdt(() -> { });
        return m[0];
    }

    /**
     * The callback only counts down the latch; it returns null because the function type needs a
     * value. A save that never calls back fails after 20 seconds.
     */
    private static void save(SampleTypeModel m) throws Exception {
        CountDownLatch saved = new CountDownLatch(1);
        Ui.onEdt(() -> m.save(x -> {
            saved.countDown();
            return null;
        }));
        assertTrue("saved", saved.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void newTypeIsStoredWithStagesAndClassifications() throws Exception {
        StandIn.loginAdmin();
        String label = StandIn.unique("CytoScan constitutional");
        SampleTypeModel m = newArrayType(label);
        Ui.onEdt(() -> {
            m.setWorkflowStages(new String[]{"Tech review", "Director review"});
            // The stored form of this classification is a tuple of the name, the RGB value as a
            // decimal string and "Pathogenic". It is checked as the last entry, since the type may
            // hold others before it.
            m.addEventClassification("Likely Pathogenic", Color.ORANGE, SampleType.CL_TYPE_PATHOGENIC());
        });
        save(m);

        SampleType st = new SampleType(NexusUser.user().systemDataStore(), label);
        assertTrue(Arrays.asList(SampleType.listNames(NexusUser.user().systemDataStore())).contains(label));
        assertEquals("CytoScan", st.getPlatform());
        assertEquals("ARRAY_ONLY", st.getSampleClass());
        assertArrayEquals(new String[]{"Tech review", "Director review"}, st.getWorkflowStages());
        Tuple3<String, String, String> last = st.getEventClassifications()[st.getEventClassifications().length - 1];
        assertEquals(new Tuple3<>("Likely Pathogenic", String.valueOf(Color.ORANGE.getRGB()), "Pathogenic"), last);
        // The gender factor is present although the test never added it.
        assertTrue(Arrays.stream(st.getFactors()).anyMatch(f -> f._1().equals(Sample.GENDER())));

        // A second type with its platform cleared must fail isValid with a CompletionException
        // whose message starts with "Undefined ".
        SampleTypeModel noPlatform = newArrayType(StandIn.unique("incomplete"));
        Ui.onEdt(() -> noPlatform.setPlatform(""));
        try {
            noPlatform.isValid();
            fail("a CNV type without platform was accepted");
        } catch (CompletionException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Undefined "));
        }
    }

    @Test
    public void stagesAndClassificationsInUseAreFoundAndOthersRemoved() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        SampleType st = StandIn.sampleType(StandIn.unique("type"), SampleClass.ARRAY_ONLY());
        SampleTypeModel model = SampleTypeModel.getLoadedSampleType(st.name());
        // Two stages. A sample is then put in the first, and the second is left unused.
        Ui.onEdt(() -> model.setWorkflowStages(new String[]{"First Review", "Second Review"}));
        Sample s = StandIn.createSample(StandIn.unique("staged"), st.name());
        s.dnaData().setWorkflowStage("First Review");
        // One Pathogenic call over chr1:1,000,000-2,000,000, built by classified.
        s.dnaData().storeCNClassifications(classified("Pathogenic"));

        // The only filter is the workflow-stage map, limited to this type. Exactly the staged
        // sample must match.
        List<String> inStage = List.copyOf(JavaConversions.asJavaSet(u.domainQueryClient().retrieveMatchedSampleNames(
                scala.collection.immutable.Map$.MODULE$.<String, Object>empty(),
                JavaConversions.mapAsScalaMap(Collections.singletonMap(DNASampleData.WF_STAGE(), "First Review")),
                scala.collection.immutable.Set$.MODULE$.empty(), Option.apply(st.name()))));
        assertEquals(List.of(s.name()), inStage);
        // One sample carries Pathogenic and none carries Benign, so only unused classifications
        // would pass the removal check.
        assertEquals(1, u.domainQueryClient().retrieveSampleHavingClassification("Pathogenic", Option.apply(st.name())).size());
        assertEquals(0, u.domainQueryClient().retrieveSampleHavingClassification("Benign", Option.apply(st.name())).size());

        WorkflowStagePanel stages = new WorkflowStagePanel(null);
        CountDownLatch removed = new CountDownLatch(1);
        Ui.onEdt(() -> {
            stages.setSampleType(model);
            ((javax.swing.JTable) Ui.all(stages, javax.swing.JTable.class, t -> true).get(0)).setRowSelectionInterval(1, 1);
            stages.checkSamples(rows -> {
                model.removeWorkflowStage(rows[0]);
                removed.countDown();
                return null;
            });
        });
        assertTrue("unused stage removable", removed.await(20, TimeUnit.SECONDS));
        // Only the stage in use remains.
        assertArrayEquals(new String[]{"First Review"}, model.getWorkflowStages());
    }

    @Test
    public void addedAttributeIsStoredWithItsLabelsAndFoundOnSamples() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        String label = StandIn.unique("attributes");
        SampleTypeModel m = newArrayType(label);
        // Starts with the placeholder name, which isValid rejects as reserved until the row is
        // renamed.
        SampleTypeModel.Factor tissue = new SampleTypeModel.Factor(); // the + button's new row
        Ui.onEdt(() -> {
            m.tableModel.addRow(tissue);
            try {
                m.isValid();
                fail("the new row's placeholder name was accepted");
            } catch (CompletionException expected) {
                assertEquals("Invalid (reserved) attribute name: New Sample Attribute", expected.getMessage());
            }
            // Renames the last row's column 0 and gives the factor two labels, which are stored in
            // the order added.
            m.tableModel.setValueAt("Tissue", m.tableModel.getRowCount() - 1, 0);
            tissue.labels.addRow(new Object[]{"Blood"});
            tissue.labels.addRow(new Object[]{"Saliva"});
        });
        save(m);

        SampleType st = new SampleType(u.systemDataStore(), label);
        // The stored factor tuple's third element holds the labels.
        assertArrayEquals(new String[]{"Blood", "Saliva"}, Arrays.stream(st.getFactors())
                .filter(f -> f._1().equals("Tissue")).findFirst().get()._3());
        Sample s = StandIn.createSample(StandIn.unique("tissue"), label);
        s.updateFactors(JavaConversions.mapAsScalaMap(Collections.singletonMap("Tissue", "Blood")));
        // One sample with a Tissue value is found, which is what blocks removing the attribute.
        assertEquals("removal refused while a sample has a value", 1, u.domainQueryClient()
                .retrieveSamplesHavingFactors(JavaConversions.asScalaSet(Collections.singleton("Tissue")),
                        Option.apply(label)).size());
    }

    @Test
    public void movedHomeTabColumnIsTickedByClick() throws Exception {
        StandIn.loginAdmin();
        SampleTypeModel m = newArrayType(StandIn.unique("moved column"));
        javax.swing.JTable t = m.factorTable;
        boolean[] clickEdits = new boolean[1];
        Ui.onEdt(() -> {
            m.tableModel.setEditable(true);
            // After the move, view column 0 shows model column 1.
            t.moveColumn(1, 0); // the user drags "On Home Tab" before "Name"
            java.awt.Rectangle box = t.getCellRect(1, 0, false);
            // A press with click count 1 inside the moved cell. isCellEditable returning true
            // means a single click starts editing the box.
            clickEdits[0] = t.getCellEditor(1, 0).isCellEditable(new java.awt.event.MouseEvent(t,
                    java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, box.x + 1, box.y + 1, 1, false));
            // JTable.setValueAt takes view indices, so these writes land in model column 1. The
            // check below reads model cell (2, 1).
            t.setValueAt(Boolean.TRUE, 1, 0);
            t.setValueAt(Boolean.TRUE, 2, 0);
        });
        assertTrue("a click edits the box", clickEdits[0]);
        assertEquals(Boolean.TRUE, m.tableModel.getValueAt(2, 1));
    }

    @Test
    public void storedTypeWithoutStagesKeepsTheUnreviewedStage() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        // stored without workflow stages, then loaded and saved by the client
        SampleType st = StandIn.sampleType(StandIn.unique("no stages"), SampleClass.ARRAY_ONLY());
        // The model loaded from a type stored without stages, and the type reloaded from the
        // store, both report only the unreviewed stage.
        assertArrayEquals(new String[]{WorkflowStagePanel.UNREVIEWED_STAGE},
                SampleTypeModel.getLoadedSampleType(st.name()).getWorkflowStages());
        assertArrayEquals(new String[]{WorkflowStagePanel.UNREVIEWED_STAGE},
                new SampleType(u.systemDataStore(), st.name()).getWorkflowStages());
    }

    /**
     * A one-row table on chr1:1,000,000-2,000,000 with int start and end columns and a string
     * value column holding the label.
     */
    private static bd.collections.genome.GenomeData classified(String label) {
        bd.collections.genome.GenomeDataBuilder b = new bd.collections.genome.GenomeDataBuilder(
                new bd.collections.tbl.Header(new String[]{"start", "end", "value"},
                        new bd.collections.primitive.TypeFormat[]{new bd.collections.primitive.IntFormat(),
                                new bd.collections.primitive.IntFormat(), new bd.collections.primitive.StringFormat()}));
        b.add("chr1", new bd.collections.tbl.ArrayTuple(1000000, 2000000, label));
        return b.extract();
    }
}
