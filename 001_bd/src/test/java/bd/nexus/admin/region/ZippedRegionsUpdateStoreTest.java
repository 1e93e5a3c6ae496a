/*
 * Builds an update zip with two region lists under bdi_regions for human build 37, one with
 * meta.properties and one without, and opens it with ZippedRegionsUpdateStore. The first list is
 * offered as a new download at version 2. Both lists are selected and downloaded by a
 * BackgroundDownload. RegionManager then returns the stored annotation, and the store no longer
 * offers the list.
 */
package bd.nexus.admin.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import bd.domainentities.core.SimpleOrganismInfo;
import bd.domainentities.newregions.RegionFile;
import bd.domainentities.newregions.RegionList;
import bd.nexus.RegionManager;
import bd.nexus.admin.ResourceTreeItem;
import bd.testsupport.StandIn;
import legacy.bd.framework.AbsorbingProgressDone;

/**
 * Help > Manually Update Regions: a vendor region list in the update zip is offered as new,
 * downloaded into the region lists (ResourceDownloadWorker's background download), then up to date;
 * a list without meta.properties downloads too.
 */
public class ZippedRegionsUpdateStoreTest {

    @Test
    public void regionListFromZipIsOfferedThenStored() throws Exception {
        StandIn.loginAdmin();
        // The nanosecond time written in base 36 makes the name differ from run to run, so the
        // list is new to the store.
        String name = "Omim" + Long.toString(System.nanoTime(), 36);
        String dir = "bdi_regions/Human/NCBI Build 37/Genes/" + name + "/";
        File zip = File.createTempFile("regions", ".zip");
        byte[] content = "Chromosome\tStart\tEnd\tAnnotation\nchr1\t100\t500\tGENE1\n".getBytes(StandardCharsets.UTF_8);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The suffix after the list name in the entry name is the version: name.2 is later
            // read back as version "2".
            out.putNextEntry(new ZipEntry(dir + name + ".2"));
            out.write(content);
            // dir.replace moves this entry into a folder named name plus x, so the second list
            // sits beside the first under its own directory.
            out.putNextEntry(new ZipEntry(dir.replace(name, name + "x") + name + "x.1")); // no meta.properties
            out.write(content);
            out.putNextEntry(new ZipEntry(dir + "meta.properties"));
            out.write("description=OMIM genes\n".getBytes(StandardCharsets.UTF_8));
        }
        ZippedRegionsUpdateStore store = new ZippedRegionsUpdateStore(zip.getPath(), false, "release_notes.html");
        ResourceTreeItem item = store.getRegionDownloadList(RegionList.BDI_REGION()).getResources().stream()
                .filter(i -> i.getLabel().equals(name)).findFirst().get();
        assertTrue(item.isNewDownload());
        assertEquals("2", item.getVersion());

        ResourceTreeItem bare = store.getRegionDownloadList(RegionList.BDI_REGION()).getResources().stream()
                .filter(i -> i.getLabel().equals(name + "x")).findFirst().get();
        item.setSelected(true);
        bare.setSelected(true);
        // The worker is built only to create its inner BackgroundDownload; the second value of
        // build() is expected to be 2, one for each selected list.
        ResourceDownloadWorker.BackgroundDownload download = new ResourceDownloadWorker(null, new HashMap<>(),
                new HashMap<>(), true, 0, store).new BackgroundDownload(Arrays.asList(item, bare));
        download.attachProgress(new AbsorbingProgressDone());
        assertEquals(Integer.valueOf(2), download.build().second);

        RegionFile list = Arrays.stream(RegionManager.getInstance().getRegionFiles("Human", "NCBI Build 37"))
                .filter(f -> f.name().equals(name)).findFirst().get();
        assertEquals("GENE1", RegionManager.getInstance().getRegionSynchronous(
                SimpleOrganismInfo.getOrganismInfo("Human", "NCBI Build 37"), list).get("chr1").get(0).getValue().getAnnotation());
        // Once stored at the zip's version, the list drops out of the offered resources.
        assertFalse("up to date", store.getRegionDownloadList(RegionList.BDI_REGION()).getResources().stream()
                .anyMatch(i -> i.getLabel().equals(name)));
    }
}
