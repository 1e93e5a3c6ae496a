/*
 * Builds CallDetails by hand on the human build-37 test genome and compares the arr and seq ISCN
 * strings from CallDetailsNomenclature with exact expected text. The constructor flag and the last
 * argument of generateArrIscnNomenclature each switch the output form, as the later assertions of
 * the first test show. The last test opens a ReviewSession on a sample with one chr1 gain and
 * reads that row's ISCN and cytoband cells from the table model.
 */
package bd.nexus.view.cn.drilldown;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.testsupport.StandIn;
import bd.testsupport.TestGenome;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import scala.collection.JavaConversions;

/**
 * The ISCN button's text for the marked events (ShowIscnAction renders it with
 * CallDetailsNomenclature): order X, Y, autosomes; bands, positions, copy counts of a male sample
 * (one copy base outside the PARs, the "or Y" form inside them), mosaics, AOH, whole chromosomes;
 * and the event table's ISCN and Cytoband columns of a sample of a seeded build.
 */
public class CallDetailsNomenclatureTest {

    private static final OrganismInfo ORG = TestGenome.human37();

    /**
     * Builds a call at index 0 on the named chromosome, with zero for the two other counts and the
     * start and end passed again as the trailing pair.
     */
    private static CallDetails call(Sample s, String chr, int start, int end, int value, CallDetails.CallType type) {
        ChromosomeRegion region = new ChromosomeRegion(ORG, ORG.getChromosomeIndex(chr), start, end);
        return new CallDetails(s, 0, region, value, type, 0, 0, start, end);
    }

    @Test
    public void markedEventsOfAMaleSample() {
        StandIn.loginAdmin();
        Sample male = StandIn.createSample(StandIn.unique("iscn"), "iscntype");
        // Marking the sample male sets the copy base for X to one outside the pseudoautosomal
        // regions, which the chrX expectations below depend on.
        male.updateFactors(JavaConversions.mapAsScalaMap(Collections.singletonMap(Sample.GENDER(), "Male")));
        CallDetails mosaicLoss = call(male, "chr1", 1000001, 3000000, -1, CallDetails.CallType.CN);
        // A mosaic loss on a base of two is written x1~2 instead of x1.
        mosaicLoss.mosaic = MosaicCallValue.YES;
        CallDetails wholeChr21 = call(male, "chr21", 1, 48129895, 1, CallDetails.CallType.CN);
        // The expected string orders the calls as X by position, then chr1 by position, then
        // chr21. The chr1 SNP call with value 3 yields no term.
        List<CallDetails> marked = new ArrayList<>(Arrays.asList(
                wholeChr21,
                call(male, "chr1", 4000001, 6000000, 1, CallDetails.CallType.SNP),
                call(male, "chr1", 7000001, 8000000, 3, CallDetails.CallType.SNP), // allelic imbalance: no ISCN
                mosaicLoss,
                call(male, "chrX", 10000001, 20000000, -1, CallDetails.CallType.CN),
                call(male, "chrX", 100001, 200000, 1, CallDetails.CallType.CN)));

        CallDetailsNomenclature nomenclature = new CallDetailsNomenclature(false);
        // Worked through: the chrX call at 10,000,001-20,000,000 lies outside the PAR, so a base
        // of 1 minus 1 gives x0. The chrX call at 100,001-200,000 lies inside it, so a base of 2
        // plus 1 gives x3, with the Y span 50,001-150,000 as the alternative. The SNP call with
        // value 1 becomes x2 hmz.
        assertEquals("arr[GRCh37] Xp22.33 or Yp11.32(100001_200000 or 50001_150000)x3,"
                        + "Xp22.13p22.11(10000001_20000000)x0,"
                        + "1p36.33p36.32(1000001_3000000)x1~2,"
                        + "1p36.32p36.31(4000001_6000000)x2 hmz,"
                        + "(21)x3",
                nomenclature.generateArrIscnNomenclature(marked, Collections.emptyList(), ORG, false));
        // Passing true as the last argument replaces the arr[GRCh37] prefix with ogm.
        assertEquals("whole chromosomes only: no build", "ogm (21)x3",
                nomenclature.generateArrIscnNomenclature(Collections.singletonList(wholeChr21),
                        Collections.emptyList(), ORG, true));
        // A flag of true in the constructor drops the Y alternative that the first expectation
        // showed for the same PAR call.
        assertEquals("Y probes in the PAR: X coordinates only", "arr[GRCh37] Xp22.33(100001_200000)x3",
                new CallDetailsNomenclature(true).generateArrIscnNomenclature(
                        Collections.singletonList(call(male, "chrX", 100001, 200000, 1, CallDetails.CallType.CN)),
                        Collections.emptyList(), ORG, false));
    }

    @Test
    public void sequencedDuplicationIsWrittenAsDup() {
        StandIn.loginAdmin();
        Sample s = StandIn.createSample(StandIn.unique("iscn"), "iscntype");
        // A SEQVAR call whose variant type is duplication is written as dup of chromosome 1 with
        // its band span p36.33p36.32 and no coordinates.
        CallDetails dup = call(s, "chr1", 1000001, 3000000, 1, CallDetails.CallType.SEQVAR);
        dup.sequenceVariant = new IAEVariant();
        dup.sequenceVariant.setVariantType("duplication");
        assertEquals("seq[GRCh37] dup(1)(p36.33p36.32)", new CallDetailsNomenclature(false)
                .generateSeqIscnNomenclature(Collections.singletonList(dup), Collections.emptyList(), ORG, true));
    }

    @Test
    public void eventTableOfASeededBuildGivesTheBands() throws Exception {
        StandIn.loginAdmin();
        // The session's sample has one chr1 gain at 1,000,000-3,000,000, found by its chromosome
        // and start.
        ReviewSession review = new ReviewSession(ReviewSession.sampleWithCalls("chr1", 1000000, 3000000, 1));
        int gain = review.row("chr1", 1000000);
        // The table writes value 1 on a base of two as x3, with the call's coordinates as stored.
        assertEquals("1p36.33p36.32(1000000_3000000)x3",
                review.model.getValueAt(gain, ColumnIdentifier.ISCN_NOMENCLATURE.ordinal()).toString());
        // The cytoband cell joins the first and last bands with a spaced dash, while the ISCN cell
        // runs them together.
        assertEquals("1p36.33 - p36.32", review.model.getValueAt(gain, ColumnIdentifier.CYTO.ordinal()).toString());
    }
}
