/*
 * Writes a sample folder with two mutation notes that both start at chr1 position 100, and gives
 * NCNMAFVarType variant calls for the same two spans. It checks the first variant type at each
 * position: the 100–100 note must be an SNV and the 100–103 note a Deletion. Notes sharing a start
 * are therefore told apart by their end.
 */
package bd.nexus.admin.sampleImport.ncn;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import bd.collections.genome.GenomeDataBuilder;
import bd.collections.primitive.IntFormat;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.ArrayTuple;
import bd.collections.tbl.Header;

/**
 * Admin > Import > NCN project: a sample's mutation notes become sequence variants, each
 * typed by its event in the sample's variant calls.
 */
public class NCNMAFVarTypeTest {

    @Test
    public void variantsSharingAStartTakeTheEventWithTheirEnd() throws Exception {
        File sampleDir = Files.createTempDirectory("ncnsample").toFile();
        Files.write(new File(sampleDir, "mutation notes.txt").toPath(), ("Chromosome\tStart\tEnd\tAnnotations\tEffect\n"
                + "chr1\t100\t100\tReference_Allele=\"A\"\tmissense\n"
                + "chr1\t100\t103\tReference_Allele=\"ACGT\"\tframeshift\n").getBytes(StandardCharsets.UTF_8));
        GenomeDataBuilder calls = new GenomeDataBuilder(new Header(new String[]{"start", "end", "value"},
                new TypeFormat[]{new IntFormat(), new IntFormat(), new IntFormat()}));
        // Each call row is start, end and value; both calls start at 100 and differ only in their
        // end, matching the two notes.
        calls.add("chr1", new ArrayTuple(100, 100, 1));
        calls.add("chr1", new ArrayTuple(100, 103, 3));

        NCNMAFVarType variants = new NCNMAFVarType(sampleDir);
        variants.setSeqVarCalls(calls.extract());

        // Positions are expected in the order the notes appear in the file.
        assertEquals(List.of("SNV", "Deletion"), variants.getPositions().stream()
                .map(p -> p.getVariants().get(0).getVariantType()).collect(Collectors.toList()));
    }
}
