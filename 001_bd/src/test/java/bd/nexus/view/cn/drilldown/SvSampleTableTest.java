package bd.nexus.view.cn.drilldown;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import javax.swing.JTable;

import org.jdesktop.swingx.table.TableColumnExt;
import org.junit.Test;

import bd.dbentities.core.Path;
import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.ParentOfOriginDataColumn;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/**
 * D15: a sample with SV events opens: its call table (CN rows, then SV rows) takes the region data
 * as the view creator hands it over, with the parent-of-origin column registered.
 */
public class SvSampleTableTest {

    @Test
    public void regionDataReachesATableWithSvRows() throws Exception {
        StandIn.loginAdmin();
        Sample s = ReviewSession.sampleWithCalls("chr1", 1000000, 2000000, 1);
        s.dnaData().svData().create("sample_sv.json", "Bionano SV");
        s.dnaData().dataStore().putDocument(Path.of("dna", "sv", "events"), "[{\"uid\":\"" + java.util.UUID.randomUUID()
                + "\",\"svType\":\"DEL\",\"svLen\":-50000,\"vaf\":0.5,\"fusions\":[{\"breakEnd1\":{\"chr\":\"chr3\",\"pos\":1000000},"
                + "\"breakEnd2\":{\"chr\":\"chr3\",\"pos\":1050000}}],\"bionano\":{\"smapId\":\"17\",\"type\":\"DELETION\"}}]");
        ReviewSession review = new ReviewSession(s);
        Ui.onEdt(() -> {
            review.model.getColumnManager().addStaticDelegatedColumn(ColumnIdentifier.PARENT_OF_ORIGIN,
                    new ParentOfOriginDataColumn(ColumnIdentifier.PARENT_OF_ORIGIN.getName(),
                            new TableColumnExt(ColumnIdentifier.PARENT_OF_ORIGIN.ordinal()), review.controller, new JTable()));
            review.model.setRegionColumnCountData(Collections.emptyMap());
        });
        assertEquals(2, review.model.getRowCount());
    }
}
