package bd.nexus.view.cn.drilldown.seqvar;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import org.junit.Test;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAESample;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;
import bd.testsupport.TestGenome;
import bd.testsupport.Ui;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Add Sequence Variant Event reads the reference from start to end, so one changed base is an
 * SNV and two changed bases an MNV.
 */
public class SeqVarAddControllerTest {
    /** chr17 from 7,578,001 on, as the server's reference sequence gives it. */
    private static final String CHR17 = "GCCTCTGATTCCTCACTGAT";
    /**
     * The position of CHR17's first character.
     */
    private static final int FIRST = 7578001;

    @Test
    public void theReferenceSpansStartToEnd() throws Exception {
        // 7578010 is CHR17 index 9, a T. One base with ALT A gives an SNV. Bases 7578010 to
        // 7578011 are TT, and ALT AA differs at both, giving an MNV.
        assertTrue(labelsShown(7578010, 7578010, "A").contains("SNV"));
        assertTrue(labelsShown(7578010, 7578011, "AA").contains("MNV"));
    }

    /** An SNV typed at the one variant position the sample already holds there adds to that position. */
    @Test
    public void anSnvAtAnExistingPositionAddsToIt() throws Exception {
        // The sample holds one position at chr17 7578010 with genotype 0/1.
        IAEPosition held = new IAEPosition();
        held.setChromosome("chr17");
        held.setPosition(7578010);
        IAESample sample = new IAESample();
        sample.setGenotype("0/1");
        held.setSamples(new ArrayList<>(Collections.singletonList(sample)));
        List<String> labels = labelsShown(7578010, 7578010, "A", Collections.singletonList(held));
        // The label list is the failure message, so a failing run shows what the form displayed.
        assertTrue(labels.toString(), labels.contains("Heterozygous (0/1)"));
    }

    /** The form's labels once chr17 start-end and the ALT are typed in. */
    private static List<String> labelsShown(int start, int end, String alt) throws Exception {
        return labelsShown(start, end, alt, new ArrayList<>());
    }

    /** The same, for a sample that already holds the given variant positions. */
    private static List<String> labelsShown(int start, int end, String alt, List<IAEPosition> positions) throws Exception {
        OrganismInfo organism = TestGenome.human37();
        // Serves CHR17 for any chromosome index. Only chr17 is selected in the form.
        SequenceTrackCache reference = new SequenceTrackCache(organism, null) {
            @Override
            public byte[] getBlocking(int chromIndex, int from, int to) {
                // Both ends are inclusive. For example, from = to = 7578010 gives substring(9,
                // 10), one base. Positions outside 7578001 to 7578020 throw
                // StringIndexOutOfBoundsException.
                return CHR17.substring(from - FIRST, to - FIRST + 1).getBytes(StandardCharsets.US_ASCII);
            }
        };
        SeqVarAddView view = new SeqVarAddView(organism.chromosomes());
        Ui.onEdt(() -> {
            // The controller is not kept. The test only reads the view afterwards.
            new SeqVarAddController(organism, null, view, new SeqVarAddModel(view), reference, positions);
            view.layoutComponents();
            view.chromosomesComboBox.setSelectedItem("chr17");
            view.startTextField.setText(Integer.toString(start));
            view.endTextField.setText(Integer.toString(end));
            view.altSequenceTextField.setText(alt);
        });
        Ui.onEdt(() -> { }); // the variant type is shown after the validation
        // Collects the text of every JLabel in the view.
        return Ui.all(view, JLabel.class, l -> true).stream().map(JLabel::getText).collect(Collectors.toList());
    }
}
