package bd.nexus.view.cn.drilldown;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.view.ConstitutionalGeneBaseInfo;
import bd.testsupport.StandIn;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * The review's web links of a seeded build: a gene link (gene column, gene annotations, gene
 * track: the default gene page with the symbol appended) and an event's "Browse Region" links
 * (SampleReviewUtils.getRegionCompleteURL for each region browser of the build).
 */
public class SampleReviewLinksTest {

    @Test
    public void geneAndRegionLinksOfASeededBuildOpenTheirPages() {
        NexusUser u = StandIn.loginAdmin();
        OrganismInfo org = SimpleOrganismInfo.getOrganismInfo("Human", "NCBI Build 37", u.resourceStore(), false, false);
        // The default gene base ends in "term=", so the symbol is appended as is.
        assertEquals("https://www.ncbi.nlm.nih.gov/gene/?term=BRCA1",
                new ConstitutionalGeneBaseInfo(org).getDefaultGeneBase() + "BRCA1");

        ChromosomeRegion gain = new ChromosomeRegion(org, org.getChromosomeIndex("chr1"), 1000000, 3000000);
        List<String> browse = new ArrayList<>();
        // The assertion below expects the browsers in the order the build's region-base map yields
        // them: UCSC first, then Ensembl.
        for (String base : org.getRegionBasesAsMap().values()) {
            browse.add(SampleReviewUtils.getRegionCompleteURL(gain, base));
        }
        // Both links carry the region's own coordinates; only the Ensembl one drops the "chr"
        // prefix.
        assertEquals(Arrays.asList("https://genome.ucsc.edu/cgi-bin/hgTracks?db=hg19&position=chr1:1000000-3000000",
                "https://grch37.ensembl.org/Homo_sapiens/Location/View?r=1:1000000-3000000"), browse);
    }
}
