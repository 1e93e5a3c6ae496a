/*
 * Shows the methylation copy-number references held in the system data store and adds new ones
 * from chosen .mrf files, filling in the reference-specific hooks of the abstract reference
 * manager panel. buildDetailsPanel creates the info label and the samples table and keeps them in
 * fields; updateDetailsPanel later refills those same components, so the details panel must be
 * built before any update. Stored references are loaded as headers and wrapped in
 * MethCnReferenceModel objects. Saving passes the chosen file through MethCnRefDbEntityCreator and
 * wraps the returned entity and header. The shared EMPTY_METH_REF sentinel stands for "nothing
 * selected" and hides the details view.
 */
package bd.nexus.admin.meth;

import bd.dbentities.core.DataStore;
import bd.dbentities.io.PathExistsException;
import bd.domainentities.core.MethCnReference;
import bd.domainentities.core.Project;
import bd.nexus.admin.references.AbstractCnRefManagerPanel;
import bd.nexus.methcn.RefHeader;
import bd.nexus.methcn.RefSampleStats;
import bd.nexus.settings.methylation.MethCnRefDbEntityCreator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import legacy.bd.framework.ProgressDone;

import scala.Tuple2;

public class MethCnRefManagerPanel extends AbstractCnRefManagerPanel<MethCnReferenceModel> {

    public static final String TABNAME = "Methylation References";

    /**
     * Groups the probe count by thousands, so 450000 is shown as "450,000" in an English locale.
     */
    private static final DecimalFormat COUNT_FORMAT = new DecimalFormat("#,###");

    /**
     * Always three decimals, so 0.12345 is shown as "0.123".
     */
    private static final DecimalFormat STD_DEV_FORMAT = new DecimalFormat("0.000");

    /**
     * File extensions offered for new references, handed to the base panel in the constructor.
     */
    private static final String[] EXTENSIONS = {"mrf"};

    /**
     * Created by buildDetailsPanel and reused by every later updateDetailsPanel call; they are
     * null until the details panel is built.
     */
    private JPanel detailsPanel;
    private JLabel basicInfoLabel;
    private JTable filesTable;

    public MethCnRefManagerPanel(String username, Project systemProject, DataStore systemDataStore) {
        super(username, systemProject, systemDataStore, "Methylation Reference", MethCnReference.ENTITY_TYPE(), EXTENSIONS);
    }

    /**
     * Replaces the whole samples table model instead of editing rows, so no rows from the
     * previously shown reference remain.
     */
    @Override
    protected void updateDetailsPanel(MethCnReferenceModel ref) {
        basicInfoLabel.setText(renderRefInfoHTML(ref));
        filesTable.setModel(createFileSampleTableModel(ref));
        // The empty sentinel hides the details, so a cleared selection shows no stale "N/A" block.
        detailsPanel.setVisible(!ref.equals(emptyRef()));
    }

    @Override
    protected Component buildDetailsPanel() {
        detailsPanel = new JPanel();
        detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.Y_AXIS));

        // Starts from the empty reference, so the label first renders "N/A" values and the table
        // has its headers but no rows.
        MethCnReferenceModel baseRef = emptyRef();

        basicInfoLabel = new JLabel(renderRefInfoHTML(baseRef));
        basicInfoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        basicInfoLabel.setVerticalAlignment(SwingConstants.TOP);
        detailsPanel.add(basicInfoLabel);

        JPanel filesListPanel = new JPanel(new BorderLayout());
        filesListPanel.setBorder(BorderFactory.createTitledBorder("Samples used"));

        filesTable = new JTable();

        filesTable.setModel(createFileSampleTableModel(baseRef));

        JScrollPane scroll = new JScrollPane(filesTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        filesListPanel.add(scroll, BorderLayout.CENTER);
        detailsPanel.add(filesListPanel);

        // Kept hidden until updateDetailsPanel receives a real reference.
        detailsPanel.setVisible(false);
        return detailsPanel;

    }

    /**
     * Uses HTML so the JLabel can lay the values out as a table; the fixed 350 px div width sets
     * where text wraps.
     */
    private String renderRefInfoHTML(MethCnReferenceModel ref) {
        return "<html><div width='350'><h4 align='center'>Reference Details</h4><br><table style=\"border-spacing: 10px 0;\">"
                + renderBasicInfoHtmlTableRows(ref)
                + "<tr><td>Number of Probes:</td><td>" + renderProbeLocusCount(ref.getProbeLocusCount()) + "</td></tr>"
                + "<tr><td>Average Standard Deviation:</td><td>" + renderStdDev(ref.getAverageStdDev()) + "</td></tr>"
                + "</table></div></html>"
                ;

    }

    /**
     * A null count, as the empty reference returns, is shown as "N/A" instead of being formatted.
     */
    private String renderProbeLocusCount(Integer probeLocusCount) {
        if (probeLocusCount == null) {
            return "N/A";
        }
        return COUNT_FORMAT.format(probeLocusCount);
    }

    /**
     * NaN is also shown as "N/A", because DecimalFormat would otherwise print its NaN symbol.
     */
    private String renderStdDev(Double sigma) {
        if (sigma == null || sigma.isNaN()) {
            return "N/A";
        }
        return STD_DEV_FORMAT.format(sigma);
    }

    /**
     * One row per sample in the header stats, as sample name and file name; the empty reference
     * gives a table with headers only.
     */
    private TableModel createFileSampleTableModel(MethCnReferenceModel ref) {
        DefaultTableModel result = new DefaultTableModel();
        result.setColumnIdentifiers(new String[]{"Sample", "File"});
        for (RefSampleStats sample : ref.getSamplesUsed()) {
            result.addRow(new String[]{sample.getSampleName(), sample.getFileName()});
        }
        return result;
    }

    @Override
    protected String getPotentialReferenceName(File refFile) {
        return MethCnRefDbEntityCreator.getRefName(refFile);
    }

    @Override
    protected MethCnReferenceModel doSaveReference(File chosenFile, String username, DataStore systemDataStore, ProgressDone progress) throws PathExistsException {
        // createRef returns both the new entity and its parsed header, so the model is built with
        // the two-argument constructor and the stored header JSON is not parsed again;
        // PathExistsException reaches the caller unchanged.
        MethCnRefDbEntityCreator creator = new MethCnRefDbEntityCreator(username, chosenFile);
        Tuple2<MethCnReference, RefHeader> createResult = creator.createRef(systemDataStore, progress);
        return new MethCnReferenceModel(createResult._1, createResult._2);
    }

    @Override
    protected MethCnReferenceModel emptyRef() {
        return MethCnReferenceModel.EMPTY_METH_REF;
    }

    @Override
    protected List<MethCnReferenceModel> loadCnRefModels(DataStore systemDataStore) {
        // Each model parses its header JSON in its constructor, so one unreadable header throws
        // IllegalStateException and no list is returned at all.
        MethCnReference[] refs = MethCnReference.loadAllRefsHeaders(systemDataStore);
        List<MethCnReferenceModel> refModels = new ArrayList<>();
        for (MethCnReference r : refs) {
            refModels.add(new MethCnReferenceModel(r));
        }
        return refModels;
    }

    @Override
    protected boolean isReferenceEmpty(MethCnReferenceModel ref) {
        // Compares by identity, which works because EMPTY_METH_REF is a single shared instance.
        return ref == MethCnReferenceModel.EMPTY_METH_REF;
    }

}
