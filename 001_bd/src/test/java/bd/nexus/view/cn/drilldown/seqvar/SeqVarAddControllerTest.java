package bd.nexus.view.cn.drilldown.seqvar;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import org.junit.Test;

import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;
import bd.testsupport.TestGenome;
import bd.testsupport.Ui;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * D6: Add Sequence Variant Event reads the reference from start to end, so one changed base is an
 * SNV and two changed bases an MNV.
 */
public class SeqVarAddControllerTest {
    /** chr17 from 7,578,001 on, as the server's reference sequence gives it. */
    private static final String CHR17 = "GCCTCTGATTCCTCACTGAT";
    private static final int FIRST = 7578001;

    @Test
    public void theReferenceSpansStartToEnd() throws Exception {
        assertTrue(labelsShown(7578010, 7578010, "A").contains("SNV"));
        assertTrue(labelsShown(7578010, 7578011, "AA").contains("MNV"));
    }

    /** The form's labels once chr17 start-end and the ALT are typed in. */
    private static List<String> labelsShown(int start, int end, String alt) throws Exception {
        OrganismInfo organism = TestGenome.human37();
        SequenceTrackCache reference = new SequenceTrackCache(organism, null) {
            @Override
            public byte[] getBlocking(int chromIndex, int from, int to) {
                return CHR17.substring(from - FIRST, to - FIRST + 1).getBytes(StandardCharsets.US_ASCII);
            }
        };
        SeqVarAddView view = new SeqVarAddView(organism.chromosomes());
        Ui.onEdt(() -> {
            new SeqVarAddController(organism, null, view, new SeqVarAddModel(view), reference, new ArrayList<>());
            view.layoutComponents();
            view.chromosomesComboBox.setSelectedItem("chr17");
            view.startTextField.setText(Integer.toString(start));
            view.endTextField.setText(Integer.toString(end));
            view.altSequenceTextField.setText(alt);
        });
        Ui.onEdt(() -> { }); // the variant type is shown after the validation
        return Ui.all(view, JLabel.class, l -> true).stream().map(JLabel::getText).collect(Collectors.toList());
    }
}
