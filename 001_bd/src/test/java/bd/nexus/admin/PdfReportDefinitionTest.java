package bd.nexus.admin;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import bd.domainentities.SampleClass;
import bd.domainentities.core.SampleType;
import bd.nexus.NamedProperty;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/** A PDF report definition comes back from storage with the choices it was saved with. */
public class PdfReportDefinitionTest {

    @Test
    public void savedDefinitionComesBackAsSaved() throws Exception {
        StandIn.loginAdmin();
        SampleType st = StandIn.sampleType(StandIn.unique("pdf"), SampleClass.ARRAY_ONLY());
        PdfReportPanel panel = SampleTypeModel.getLoadedSampleType(st.name()).pdfReportPanel;
        String[] saved = new String[2];
        // The models are built and changed on the event thread. The array carries the two texts
        // out of the lambda.
        Ui.onEdt(() -> {
            // as createNewModel makes it; every choice flipped, so repeated track names differ
            ReportSelectionModel made = new ReportSelectionModel("R", panel.getSampleTypeFactors(),
                    panel.getSampleTypeClassifications(), panel.getSampleTypeColumnLayoutPrefs(),
                    panel.getSampleTypeTrackPrefs());
            // If a reload fell back to defaults, the flipped choices would make the two texts
            // differ.
            for (NamedProperty<Boolean>[] choices : new NamedProperty[][]{made.includedColumns, made.includedTracks}) {
                for (NamedProperty<Boolean> c : choices) {
                    c.set(!c.get());
                }
            }
            made.eventInformationWithEachChromosome.set(true); // the user ticks the box
            panel.createDetails(new ReportType(made)); // as the panel shows a new report
            saved[0] = made.serialize();
            panel.deserialize(Collections.singletonMap("R", saved[0])); // as the login loads it
            saved[1] = panel.serialize().get("R");
        });
        // The round trip must reproduce the saved text exactly, tracks and columns included.
        assertEquals(saved[0], saved[1]);
    }
}
