/*
 * Covers two ways of storing custom region lists for human build 37. One converts a BED file with
 * RegionsCreateEditPanel.convertBedFile, loads the converted file into a new RegionList and
 * creates it. It then reads the regions back through RegionManager with their annotation and
 * color. The other stores a list with source and validation-list attributes and lets
 * RegionListInfoPanel load them into its form. It then saves an edit built from the form's
 * attributes and checks that the validation flag is still T.
 */
package bd.nexus.admin.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import bd.domainentities.core.SimpleOrganismInfo;
import bd.domainentities.newregions.RegionFile;
import bd.domainentities.regions.RegionList;
import bd.domainentities.regions.RegionList$;
import bd.nexus.RegionManager;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Admin > Regions > add a custom region list from a BED file (RegionsCreateEditPanel's save:
 * BED converted, loaded, created); the list is then offered by the RegionManager.
 */
public class RegionsCreateEditPanelTest {

    @Test
    public void bedFileBecomesAStoredRegionList() throws Exception {
        StandIn.loginAdmin();
        File bed = File.createTempFile("regions", ".bed");
        // The content is a track header line, a full nine-column BED row whose color column
        // 255,0,0 should come back as red, and a four-column row on chr2_random.
        Files.write(bed.toPath(), ("track name=mine\n"
                + "chr1\t1000\t5000\tMYC_region\t0\t+\t1000\t5000\t255,0,0\n"
                + "chr2_random\t10\t20\tR2\n").getBytes(StandardCharsets.UTF_8));
        String[] path = {"Human", "NCBI Build 37"};
        String name = StandIn.unique("bedlist");
        // A list is identified by its type, the organism path and its name; RegionList$.MODULE$ is
        // the Scala companion object reached from Java.
        RegionList rl = RegionList$.MODULE$.apply(RegionList.CUSTOM_REGION(), path, name);
        File converted = RegionsCreateEditPanel.convertBedFile(new BufferedReader(new FileReader(bed)));
        try (BufferedReader reader = new BufferedReader(new FileReader(converted))) {
            rl.loadTabbedData(reader, SimpleOrganismInfo.getOrganismInfo("Human", "NCBI Build 37"));
        }
        rl.create();

        RegionFile file = Arrays.stream(RegionManager.getInstance().getRegionFiles("Human", "NCBI Build 37"))
                .filter(f -> f.name().equals(name)).findFirst().get();
        OrganismInfo org = SimpleOrganismInfo.getOrganismInfo("Human", "NCBI Build 37");
        ValuedGenome<RegionManager.RegionValue> regions = RegionManager.getInstance().getRegionSynchronous(org, file);
        // There are two regions in all, and the assertion below expects the chr2_random row to be
        // counted under chr2.
        assertEquals(2, regions.size());
        ValuedRegion<RegionManager.RegionValue> myc = regions.get("chr1").get(0);
        assertEquals("MYC_region", myc.getValue().getAnnotation());
        assertEquals(Color.RED, myc.getValue().getColor());
        assertEquals(1, regions.get("chr2").size());
    }

    @Test
    public void editingAValidationListKeepsItsFlag() throws Exception {
        StandIn.loginAdmin();
        String[] path = {"Human", "NCBI Build 37"};
        String name = StandIn.unique("validation");
        RegionList stored = RegionList$.MODULE$.apply(RegionList.CUSTOM_REGION(), path, name);
        stored.loadTabbedData(new BufferedReader(new StringReader("chr1\t1000\t5000\n")),
                SimpleOrganismInfo.getOrganismInfo("Human", "NCBI Build 37"));
        stored.setAttributes(Map.of(RegionList.SOURCE(), "lab", RegionList.VALIDATION_LIST(), "T"));
        stored.create();

        RegionList original = RegionList$.MODULE$.apply(RegionList.CUSTOM_REGION(), path, name);
        RegionListInfoPanel[] form = new RegionListInfoPanel[1];
        // The panel is built on the event thread and fills its attributes afterwards, so Ui.await
        // waits until the source shows up.
        Ui.onEdt(() -> form[0] = new RegionListInfoPanel(path, original));
        assertTrue(Ui.await(() -> "lab".equals(form[0].getAttributes().get(RegionList.SOURCE()))));
        Ui.onEdt(() -> { }); // the rest of the attributes are set in the same event
        // The edited list reuses the original's genome data and takes every attribute from the
        // form, so the validation flag survives only if the form carried it.
        RegionList edited = RegionList$.MODULE$.apply(RegionList.CUSTOM_REGION(), path, name, original.getGenomeData());
        edited.setAttributes(form[0].getAttributes());
        RegionList$.MODULE$.edit(RegionList.CUSTOM_REGION(), original, edited);

        assertEquals("T", RegionList$.MODULE$.apply(RegionList.CUSTOM_REGION(), path, name).retrieveAttributes()
                .get(RegionList.VALIDATION_LIST()));
    }
}
