/*
 * Shows a sample's calls in a sortable, filterable Swing table and lets the user edit some cells,
 * depending on the sample's lock and edit privileges. The table is an anonymous SampleCallTable.
 * Its editors and wrapped renderers look up each cell by model column index, and a mouse listener
 * turns clicks on certain columns into popups, dialogs or browser links. String search turns the
 * last search term into a case-insensitive row filter over the visible columns and passes it to
 * the shared FilterState. The panel also registers columns added at run time in nameMap, and it
 * highlights rows whose regions overlap the coordinated genome view.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.CompositeChromosomeRegion;
import bd.nexus.view.GeneBaseInfo;
import bd.nexus.view.GenomeSettableView;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.DataColumn;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.callmodel.RuleDataColumn;
import bd.nexus.view.cn.drilldown.callmodel.RuleNoteColumn;
import bd.nexus.view.cn.drilldown.callmodel.RuleProcessor;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.coordination.CoordinatedPreferencesListener;
import bd.nexus.view.cn.drilldown.filter.FilterState;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarAbstractPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarAlleleFrequencyPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarClinVarPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarConsequenceCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarCosmicPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarInSilicoPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarRefAltCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarRegulatoryFeaturePopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptDetailCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptsPopup;
import bd.nexus.view.cn.drilldown.table.TableController;
import bd.nexus.view.cn.drilldown.variantdetails.VariantTabsPane;
import bd.nexus.view.cn.preftree.ColumnPreference;
import bd.nexus.view.cn.preftree.ColumnPreferenceValue;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.dialog.JfxSwingModal;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.uiutil.ColorUtil;
import bd.uiutil.Scrolling;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.ui.BrowserControl;

/**
 * The table view of the sample's call details.
 */
public class SelectableTablePanel  extends AbstractSelectableTablePanel implements CoordinatedPreferencesListener {
    /**
     * Supplies the column layout read by onColumnMarginChange and updateRelevantColumns, and the
     * STRING_SEARCH filter preference read by preferencesChanged.
     */
    private final PrefTree prefs;
    private final SampleTypeModel sampleTypeModel;
    private final SampleDrillDownViewCreator creator;
    /**
     * Used when a click opens gene annotations, protein links and sequence-variant popups;
     * organism.build() is passed to several popups.
     */
    OrganismInfo organism;
    private final FilterState filterState;
    /**
     * Created here and handed out by getCoordinatedGenomeView; isRegionVisible compares each row's
     * regions against its chromosome and global rectangle.
     */
    private final GenomeSettableView coordinatedView;
    private final GeneBaseInfo geneBaseInfo;
    /**
     * Kept in a field so the panel holds a strong reference to the listener it registers through
     * addWeakListener.
     */
    private final SampleReviewPrivilegeChangeListener sampleReviewPrivilegeChangeListener;
    /**
     * Last search term; updateStringSearch(null) reuses it to rebuild the filter, and
     * clearStringSearch resets it to null.
     */
    private String stringSearchTerm = null;
    /**
     * Non-null only while a string search is active; updateStringSearch uses it as that flag, so a
     * column change without an active search does nothing.
     */
    private RowFilter<SampleCallModel, Integer> stringSearchFilter = null;

    /**
     * The order of steps matters: sampleTypeModel, prefs, creator and organism must be set before
     * initializeTable, which reads the event classifications right away. setTableController needs
     * this.table to be built already.
     */
    public SelectableTablePanel(SampleDrillDownViewCreator creator, CallDataController callDataController,
                                PrefTree prefs, TableController tableController, FilterState filterState,
                                SampleTypeModel sampleTypeModel, OrganismInfo organism, GeneBaseInfo geneBaseInfo) {
        super(callDataController.getCallTableModel());
        this.prefs = prefs;
        this.sampleTypeModel = sampleTypeModel;
        this.creator = creator;
        this.organism = organism;
        this.coordinatedView = new GenomeSettableView();
        this.geneBaseInfo = geneBaseInfo;
        // The table is built on the proxy model from the table controller, not on the call table
        // model passed to the superclass.
        this.table = initializeTable(tableController.getProxySampleCallModel(), callDataController);
        this.setTableController(tableController);
        this.filterState = filterState;
        // Makes the sorter sort again when the model reports row updates, so edited values move to
        // their sorted position.
        this.sorter.setSortsOnUpdates(true);
        // Showing or hiding columns changes which columns the search covers, so the last term is
        // resubmitted; with no active search, updateStringSearch returns at once.
        addColumnVisibilityListener(tableView -> updateStringSearch(null));

        // lock and edit privileges
        this.sampleReviewPrivilegeChangeListener = event -> table.repaint();
        creator.getLockEditPrivs().addWeakListener(sampleReviewPrivilegeChangeListener);
    }

    /**
     * Builds the table, its cell editors, its wrapped renderers and its click handling, then
     * installs the notes and audit log editors. The event classifications are read once here, so
     * the combo labels and colours stay fixed for the life of the table.
     */
    private SampleCallTable initializeTable(TableModel tableModel, CallDataController callDataController ) {
        CNEventClassificationModel[] cnClassification = sampleTypeModel.getEventClassifications();

        SampleCallTable tbl = new SampleCallTable(tableModel, prefs) {

            // Combo index 0 stands for no classification, and index i+1 stands for
            // cnClassification[i]. getIndex, getLabels and getEditorLabels all rely on this
            // layout.
            class ClassificationRendering {
                /**
                 * Also read by the renderer to colour CLASSIFICATION cells by name.
                 */
                final Map<String, Color> nameToColorMap = createNameToColorMap();
                final JComboBox combo = new JComboBox(new DefaultComboBoxModel(getEditorLabels()));
                final DefaultCellEditor classEd;

                ClassificationRendering() {
                    combo.setEditable(false);
                    // Cancelling the combo popup cancels cell editing, so the cell keeps its old
                    // value. classEd is assigned after this listener is added, but the listener
                    // only runs later, once editing is under way.
                    combo.addPopupMenuListener(new PopupMenuListener() {
                        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
                        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
                        public void popupMenuCanceled(PopupMenuEvent e) {
                            classEd.cancelCellEditing();
                        }
                    });

                    classEd = new DefaultCellEditor(combo) {
                        // Index 0 is stored as the empty string rather than the "(unclassified)"
                        // display label. Picking any other entry returns that classification's
                        // name.
                        public Object getCellEditorValue() {
                            return combo.getSelectedIndex()==0? "" : super.getCellEditorValue();
                        }

                        @Override
                        public boolean isCellEditable(EventObject event) {
                            if (event instanceof MouseEvent) {
                                MouseEvent me = (MouseEvent)event;
                                int row = table.rowAtPoint(me.getPoint());
                                if (row != table.getSelectedRow())
                                    return false;
                                if (creator.getLockEditPrivs().isLockedForEditByMe() &&
                                        creator.getLockEditPrivs().canEditEvents())
                                    return true;
                                int col = table.columnAtPoint(me.getPoint());
                                int column = getColumnModel().getColumn(col).getModelIndex();
                                return (column == ColumnIdentifier.NOTES.ordinal())
                                        || (column == ColumnIdentifier.VARIANT_INTERPRETATION.ordinal())
                                        || (column == ColumnIdentifier.AUDIT_LOG.ordinal());
                            } else
                                return false;
                        }
                    };
                    // One click is enough because the selected-row check in isCellEditable already
                    // keeps the selecting click from starting an edit.
                    classEd.setClickCountToStart(1);
                }

                private Map<String, Color> createNameToColorMap() {
                    Map<String, Color> result = new HashMap<String, Color>(cnClassification.length+1);
                    for(CNEventClassificationModel model : cnClassification) {
                        result.put(model.name(), model.color());
                    }
                    return result;
                }

                /**
                 * Reverses getLabels: "" gives 0, a classification name gives its position plus
                 * one, and an unknown label gives -1. For example, with classifications [A, B],
                 * "B" gives 2. A null label throws a NullPointerException.
                 */
                int getIndex(String label) {
                    if (label.equals("")) {
                        return 0;
                    }
                    for (int i = 0; i < cnClassification.length; i++) {
                        if (label.equals(cnClassification[i].name())) {
                            return i+1;
                        }
                    }
                    return -1;
                }

                /**
                 * The same as getLabels except for slot 0, which holds the display text shown in
                 * the combo instead of the stored empty value.
                 */
                String[] getEditorLabels() {
                    String[] result  = new String[cnClassification.length+1];
                    result[0] = "(unclassified)";
                    for (int i = 0; i < cnClassification.length; i++) {
                        result[i+1] = cnClassification[i].name();
                    }
                    return result;
                }

                String[] getLabels() {
                    String[] result  = new String[cnClassification.length+1];
                    result[0] = "";
                    for (int i = 0; i < cnClassification.length; i++) {
                        result[i+1] = cnClassification[i].name();
                    }
                    return result;
                }

                public DefaultCellEditor getEditor() {
                    return classEd;
                }
            }
            // A single instance serves every row of this table, so the combo, the editor and the
            // colour map are shared.
            final ClassificationRendering classEd = new ClassificationRendering();

            // Editing for the MOSAIC column, a combo with the three values UNDEFINED, YES and NO.
            class MosaicRendering {
                private JComboBox<MosaicCallValue> mosaicCombo = new JComboBox<>(getChoices());

                MosaicCallValue[] getChoices() {
                    return new MosaicCallValue[]{MosaicCallValue.UNDEFINED, MosaicCallValue.YES, MosaicCallValue.NO};
                }

                DefaultCellEditor mosaicEd = new DefaultCellEditor(mosaicCombo) {
                    @Override
                    public boolean isCellEditable(EventObject event) {
                        if (event instanceof MouseEvent) {
                            MouseEvent me = (MouseEvent)event;
                            int row = table.rowAtPoint(me.getPoint());
                            if (row != table.getSelectedRow())
                                return false;
                            if (creator.getLockEditPrivs().isLockedForEditByMe() &&
                                    creator.getLockEditPrivs().canEditEvents()) {
                                int modelRow = table.convertRowIndexToModel(row);
                                CallDetails det = sampleCallModel.getDetail(modelRow);
                                if (det.callType==CallDetails.CallType.CN)
                                    return true;
                                else if (det.callType== CallDetails.CallType.SNP &&det.value==1) {
                                    // Allow SNPs to be annotated as mosaic, but only if there's no spanning CN event.
                                    return !callDataController.findCallByRegion(CallDetails.CallType.CN, det.region).isPresent();
                                }
                            }
                        }
                        return false;
                    }
                };

                DefaultCellEditor getEditor() {
                    return mosaicEd;
                }

            }
            final MosaicRendering mosaicEd = new MosaicRendering();
            // Refuses every edit; getCellEditor returns it for any column without its own editor,
            // which keeps those cells read-only.
            final TableCellEditor blockingCellEditor = new DefaultCellEditor(new JTextField()) {
                @Override
                public boolean isCellEditable(EventObject anEvent) {
                    return false;
                }
            };

            @Override
            public TableCellEditor getCellEditor(int row, int col) {
                int column = getColumnModel().getColumn(col).getModelIndex();
                if (column==ColumnIdentifier.CLASSIFICATION.ordinal())
                    return classEd.getEditor();
                if (column == ColumnIdentifier.MOSAIC.ordinal()) {
                    return mosaicEd.getEditor();
                }
                if (column == ColumnIdentifier.NOTES.ordinal())
                    return noteEd;
                if (column == ColumnIdentifier.AUDIT_LOG.ordinal()) {
                    return auditLogEd;
                }
                if (creator.getLockEditPrivs().isLockedForEditByMe() && creator.getLockEditPrivs().canEditEvents()) {
                    if (column == ColumnIdentifier.MARK_EVENT.ordinal()) {
                        return super.getCellEditor(row, col);
                    }
                }
                return blockingCellEditor;
            }

            // These two renderers are shared by all cells that need them; the ref/alt and
            // consequence renderers are instead created for each cell.
            final TableCellRenderer seqVarPopupCellRenderer = new SeqVarPopupCellRenderer();
            final TableCellRenderer seqVarInSilicoRenderer = new SeqVarInSilicoCellRenderer();

            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                TableCellRenderer c = super.getCellRenderer(row, column);
                return new TableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
                        Component def = c.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                        int columnIndex = getColumnModel().getColumn(col).getModelIndex();
                        // Can be null, for example for columns with no static identifier; then no
                        // id-specific branch applies and isRenderAsLink returns false.
                        ColumnIdentifier colId = sampleCallModel.getColumnManager().staticLocalColumnIDOrNull(columnIndex);

                        boolean isInEditMode = creator.getLockEditPrivs().isLockedForEditByMe() &&
                                creator.getLockEditPrivs().canEditEvents();

                        if (colId == ColumnIdentifier.SV_TRANSCRIPTS || colId == ColumnIdentifier.SV_CLINVAR ||
                                colId == ColumnIdentifier.SV_COSMIC || colId == ColumnIdentifier.SV_REGULATORY) {
                            Component svComponent = seqVarPopupCellRenderer.getTableCellRendererComponent(
                                    table, value, isSelected, hasFocus, row, col);
                            // Copies the default component's background so the swapped-in
                            // component keeps the selection background.
                            svComponent.setBackground(def.getBackground());
                            def = svComponent;
                        }

                        if (colId == ColumnIdentifier.SV_INSILICO_MUT_ASSESSOR || colId == ColumnIdentifier.SV_INSILICO_METASVM
                                || colId == ColumnIdentifier.SV_INSILICO_METALR ||
                                colId == ColumnIdentifier.SV_TRANSCRIPTS_POLYPHEN_PREDICTION ||
                                colId == ColumnIdentifier.SV_TRANSCRIPTS_SIFT_PREDICTION ||
                                colId == ColumnIdentifier.SV_INSILICO_FATHMM_PREDICTION ) {
                            Component svComponent = seqVarInSilicoRenderer.getTableCellRendererComponent(
                                    table, value, isSelected, hasFocus, row, col);
                            svComponent.setBackground(def.getBackground());
                            def = svComponent;
                        }

                        if (colId == ColumnIdentifier.SV_ALT_ALLELE || colId == ColumnIdentifier.SV_REF_ALLELE) {
                            // Unlike the other swapped-in renderers, this one replaces def without
                            // copying the default background.
                            def =  new SeqVarRefAltCellRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                        }

                        if (colId == ColumnIdentifier.SV_TRANSCRIPTS_CONSEQUENCE) {
                            Component comp = new SeqVarConsequenceCellRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                            comp.setBackground(def.getBackground());
                            def = comp;
                        }

                        // The link colour is applied only to unselected rows, so selected rows
                        // keep the selection foreground.
                        if (isRenderAsLink(row, colId) && !isSelected) {
                            def.setForeground(Color.BLUE);
                        }

                        if (colId == ColumnIdentifier.NOTES || colId == ColumnIdentifier.AUDIT_LOG) {
                            // Assumes the default renderer returns a JLabel for these columns.
                            // Only the first line of a multi-line note or log is shown, and the
                            // arrow icon marks the selected row.
                            JLabel label = (JLabel) def;
                            if (value != null && !value.toString().isEmpty()) {
                                String firstLine = firstLine(value.toString());
                                label.setText(firstLine);
                            }
                            if (isSelected) {
                                label.setIcon(SampleDrillDownViewCreator.rightArrowIconWhite);
                            } else {
                                label.setIcon(null);
                            }
                        } else {
                            // clear any residual icon
                            if (def instanceof JLabel) {
                                ((JLabel) def).setIcon(null);
                            }
                        }

                        // NaN values have their text set explicitly to Double.toString, which
                        // gives "NaN".
                        if (value instanceof Double) {
                            double d = ((Double)value).doubleValue();
                            if (Double.isNaN(d)) {
                                ((JLabel)def).setText(value.toString());
                            }
                        }
                        // Cells whose DataValue wraps a Number are right-aligned.
                        if (value instanceof SampleCallModel.DataValue) {
                            Object value1 = ((SampleCallModel.DataValue)value).getValue();
                            if (value1 instanceof Number) {
                                ((JLabel)def).setHorizontalAlignment(JLabel.RIGHT);
                            }
                        }

                        // Similarity values are shown only for CN calls; the cell is blanked for
                        // SV events and for other call types.
                        if (colId == ColumnIdentifier.CNV_SIMILARITY) {
                            int modelIndex = getTable().convertRowIndexToModel(row);
                            if (!sampleCallModel.isSvEvent(modelIndex)) {
                                CallDetails det = sampleCallModel.getDetail(modelIndex);
                                if (det.callType != CallDetails.CallType.CN) {
                                    ((JLabel)def).setText("");
                                }
                            } else {
                                ((JLabel)def).setText("");
                            }
                        }

                        boolean canHighlight = true;
                        // A classification with a known colour paints the cell in that colour,
                        // with a foreground from ColorUtil.foregroundColor. canHighlight is then
                        // cleared so the region highlight below does not paint over it. Empty or
                        // unknown classifications get no colour and can still be highlighted.
                        if (colId == ColumnIdentifier.CLASSIFICATION) {
                            Color backgr = classEd.nameToColorMap.get(value.toString());
                            if (backgr != null) {
                                def.setBackground(backgr);
                                def.setForeground(ColorUtil.foregroundColor(backgr));
                                canHighlight = false;
                            }
                        }

                        if (canHighlight) {
                            // Reads the row's CALL_REG value from the model, which must be a
                            // CompositeChromosomeRegion. Unselected rows with any region
                            // overlapping the coordinated view get REGION_VISIBLE_COLOR and are
                            // made opaque so the background shows.
                            ChromosomeRegion[] regs = ((CompositeChromosomeRegion)getModel().getValueAt(
                                    getTable().convertRowIndexToModel(row), ColumnIdentifier.CALL_REG.ordinal())).getRegions();
                            if (!isSelected && Arrays.stream(regs).anyMatch(region -> isRegionVisible(region))) {
                                def.setBackground(SampleDrillDownViewCreator.REGION_VISIBLE_COLOR);
                                ((JComponent)def).setOpaque(true);
                            }

                        }

                        // Matches getCellEditor, which gives MARK_EVENT an editor only in edit
                        // mode, so the checkbox looks disabled when it can't be edited.
                        if (colId == ColumnIdentifier.MARK_EVENT) {
                            if (!isInEditMode) {
                                def.setEnabled(false);
                            }
                        }

                        return def;
                    }
                };

            }
        };
        // With automatic column creation off, JTable does not rebuild its columns when the model
        // structure changes, so the columns the panel manages stay in place. Users cannot drag
        // headers to reorder columns.
        tbl.setAutoCreateColumnsFromModel(false);
        tbl.getTableHeader().setReorderingAllowed(false);

        // For each click inside the rows, the view column is mapped to its static column
        // identifier, and several identifiers trigger an action. VARIANT_INTERPRETATION opens a
        // dialog for any row. The sequence-variant popups and links apply only to rows that are
        // not SV events.
        tbl.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Point p = e.getPoint();
                int row = table.rowAtPoint(p);
                if (row>=0 && row < tbl.getRowCount()) {
                    int col = table.columnAtPoint(p);
                    int modelColumnIndex = tbl.getColumnModel().getColumn(col).getModelIndex();
                    ColumnIdentifier colId = sampleCallModel.getColumnManager().staticColumn(modelColumnIndex);
                    if (colId == ColumnIdentifier.CALL_REG) {
                        // JTable.getValueAt takes view indices, so the row and column need no
                        // conversion here.
                        CompositeChromosomeRegion reg = (CompositeChromosomeRegion) table.getValueAt(row, col);
                        GeneAnnotationsPanel.showLater(tbl, Arrays.asList(reg.getRegions()), organism, geneBaseInfo);
                    }

                    if (colId == ColumnIdentifier.SV_DBSNP) {
                        String joinedIds = (String) table.getValueAt(row, col);
                        if (joinedIds != null && !joinedIds.isEmpty()) {
                            // The cell holds several dbSNP ids joined together; they are split,
                            // turned into URLs, and each non-empty URL is opened in the browser.
                            for (String url : EventReportPanel.makeDbSnpUrls(EventReportPanel.splitDbSnpIds(joinedIds))) {
                                if (!url.isEmpty()) {
                                    BrowserControl.displayURL(url);
                                }
                            }
                        }
                    }

                    // sampleCallModel methods take model rows, so the clicked view row is
                    // converted once and reused by every branch below.
                    int sampleCallModelRow = getTable().convertRowIndexToModel(row);
                    if (colId == ColumnIdentifier.VARIANT_INTERPRETATION) {

                        EventDetails details = sampleCallModel.getEventDetail(sampleCallModelRow);
                        Window parent = SwingUtilities.getWindowAncestor(table);
                        JfxSwingModal dialog = VariantTabsPane.createStandaloneModalDialog(parent, sampleCallModelRow, details, sampleCallModel, creator, EnumSet.of(VariantTabsPane.VariantExtensionDataTab.VARIANT_INTERPRETATION));
                        // The dialog is shown later on the event thread. After showModal returns,
                        // the details panel is refreshed only if the user holds edit privileges.
                        SwingUtilities.invokeLater(() -> {
                            dialog.showModal();
                            if (creator.getLockEditPrivs().canEditEvents() && creator.getLockEditPrivs().isLockedForEditByMe()) {
                                creator.variantDetailsPanel.updateView(sampleCallModelRow);
                            }
                        });
                    }

                    // SV event rows are skipped because every branch below reads call details
                    // through getDetail.
                    if (!sampleCallModel.isSvEvent(sampleCallModelRow)) {

                        if (colId == ColumnIdentifier.SV_TRANSCRIPTS || colId == ColumnIdentifier.SV_CLINVAR ||
                                colId == ColumnIdentifier.SV_COSMIC || colId == ColumnIdentifier.SV_REGULATORY ||
                                colId == ColumnIdentifier.SV_TRANSCRIPTS_ID) {

                            CallDetails callDetails = sampleCallModel.getDetail(sampleCallModelRow);
                            // The enclosing condition lists exactly the columns that
                            // shouldDisplaySeqVarPopup and getSeqVarPopup handle, so neither one
                            // throws here.
                            if (shouldDisplaySeqVarPopup(colId, callDetails.sequenceVariant)) {
                                addSeqVarPopup(callDetails, colId, callDataController, (Window) table.getTopLevelAncestor(), sampleCallModelRow);
                            }
                        }

                        if (colId == ColumnIdentifier.SV_TRANSCRIPTS_HGVSC) {
                            CallDetails callDetails = sampleCallModel.getDetail(sampleCallModelRow);
                            String url = SeqVarTranscriptDetailCellRenderer.getHgvscUrlOrNull(callDetails);
                            if (url != null) {
                                BrowserControl.displayURL(url);
                            }
                        }

                        if (colId == ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_ID) {
                            CallDetails callDetails = sampleCallModel.getDetail(sampleCallModelRow);
                            String url = SeqVarTranscriptDetailCellRenderer.getProteinUrlOrNull(callDetails, organism);
                            if (url != null) {
                                BrowserControl.displayURL(url);
                            }

                        }

                        // The same lookup applies to all in-silico columns in the renderer, but
                        // only a click on the MutationAssessor column opens the in-silico popup.
                        if (colId == ColumnIdentifier.SV_INSILICO_MUT_ASSESSOR) {
                            CallDetails callDetails = sampleCallModel.getDetail(sampleCallModelRow);
                            String popupTitle = callDetails.region.toString();
                            IAEVariant variant = callDetails.sequenceVariant;
                            if (SeqVarInSilicoPopup.shouldDisplay(variant)) {
                                boolean isWithinNonParChrXY = callDetails.region.isWithinNonParChrXY();
                                SeqVarInSilicoPopup.showLater(tbl, popupTitle, variant, isWithinNonParChrXY, organism.build());
                            }

                        }

                        if (colId == ColumnIdentifier.SV_ALLELE_FREQ) {
                            CallDetails callDetails = sampleCallModel.getDetail(sampleCallModelRow);
                            String popupTitle = callDetails.region.toString();
                            IAEVariant variant = callDetails.sequenceVariant;
                            if (SeqVarAlleleFrequencyPopup.shouldDisplay(variant)) {
                                boolean isWithinNonParChrXY = callDetails.region.isWithinNonParChrXY();
                                SeqVarAlleleFrequencyPopup.showLater((Window) table.getTopLevelAncestor(), popupTitle, variant, isWithinNonParChrXY, organism.build());
                            }
                        }

                    }
                }
            }
        });


        // The note editors are built after the table because they need it. The audit log editor
        // reuses NoteEd over the audit logs, set read-only and labelled "Logs".
        NoteEd noteEd = new NoteEd(tbl, sampleCallModel, sampleCallModel.getNotesVG(), sampleCallModel.getSnpNotesVG(), creator.getLockEditPrivs(), creator.getPersistenceManager());
        tbl.setNoteEd(noteEd);
        NoteEd auditLogEd = new NoteEd(tbl, sampleCallModel, sampleCallModel.getCnAuditLogs(), sampleCallModel.getSnpAuditLogs(), creator.getLockEditPrivs(), creator.getPersistenceManager());
        auditLogEd.setReadOnly();
        auditLogEd.setArrowLabel("Logs");
        tbl.setAuditLogEd(auditLogEd);
        return tbl;
    }

    /**
     * Shows the popup for the column; showDialog tells whether its note should be added. For
     * SEQVAR calls, a non-empty note is appended and notesChanged is raised for the row. For
     * transcript popups, a chosen transcript is stored, the primary transcript is recomputed, an
     * audit entry is added and the controller is told of both changes. The cast requires a
     * SeqVarTranscriptsPopup, which getSeqVarPopup builds for SV_TRANSCRIPTS and
     * SV_TRANSCRIPTS_ID.
     */
    public static void addSeqVarPopup(CallDetails callDetails, ColumnIdentifier colId,
                                      CallDataController callDataController, Window window, int row) {
        String popupTitle = callDetails.region.toString();
        SeqVarAbstractPopup seqVarPopup = getSeqVarPopup(colId, popupTitle, callDetails.sequenceVariant, callDetails, window, callDataController.getOrganism());
        boolean shouldAddToNotes = seqVarPopup.showDialog();
        if (callDetails.callType== CallDetails.CallType.SEQVAR && shouldAddToNotes) {
            String noteText = seqVarPopup.getNote();
            // An empty note text adds nothing and raises no change event.
            if (!noteText.isEmpty()) {
                callDetails.getOrCreateNote(-1);
                callDetails.addNote(noteText);
                callDataController.notesChanged(row);
            }
        }
        if (SeqVarTranscriptsPopup.shouldRespondToTranscriptSelection(colId) &&
                callDetails.callType== CallDetails.CallType.SEQVAR) {
            SeqVarTranscriptsPopup asTranscriptPop = (SeqVarTranscriptsPopup) seqVarPopup;
            String transcriptName = asTranscriptPop.getTranscriptToShow();
            if (transcriptName != null) {
                callDetails.selectedTranscriptDet = transcriptName;
                callDetails.primaryTranscript = SeqVarTranscriptDetailCellRenderer.
                        getTranscriptToDisplay(callDetails, callDataController.getOrganism());
                String transcriptSelectionNote = "Values for " + transcriptName + " were selected to be displayed in the transcript detail columns";
                callDetails.addAudit(transcriptSelectionNote);
                callDataController.transcriptSelectionChanged(callDetails);
                callDataController.notesChanged(row);
            }
        }
    }

    /**
     * SV_TRANSCRIPTS_HGVSC counts as a link only for rows that are not SV events and have an HGVSc
     * URL. The five ids listed below it are always links, and null or any other id never is.
     */
    private boolean isRenderAsLink(int row, ColumnIdentifier colId) {
        if (colId != null) {
            switch (colId) {
                case SV_TRANSCRIPTS_HGVSC:
                    int sampleCallModelRow = getTable().convertRowIndexToModel(row);
                    if (sampleCallModel.isSvEvent(sampleCallModelRow)) {
                        return false;
                    }
                    CallDetails callDetails = sampleCallModel.getDetail(sampleCallModelRow);
                    String url = SeqVarTranscriptDetailCellRenderer.getHgvscUrlOrNull(callDetails);
                    return url != null;
                case SV_TRANSCRIPTS_PROTEIN_ID:
                case SV_TRANSCRIPTS_ID:
                case SV_ALLELE_FREQ:
                case CALL_REG:
                case SV_DBSNP:
                    return true;
            }
        }
        return false;
    }

    /**
     * Maps a column to its popup. SV_TRANSCRIPTS and SV_TRANSCRIPTS_ID both give the transcripts
     * popup. Any other column throws UnsupportedOperationException, so callers must check the
     * column first.
     */
    private static SeqVarAbstractPopup getSeqVarPopup(ColumnIdentifier colId, String popupTitle, IAEVariant sequenceVariant,
                                                      CallDetails call, Window window, OrganismInfo organism) {
        if (colId == ColumnIdentifier.SV_TRANSCRIPTS) {
            return new SeqVarTranscriptsPopup(window, popupTitle, sequenceVariant, call, organism);
        }
        if (colId == ColumnIdentifier.SV_REGULATORY) {
            return new SeqVarRegulatoryFeaturePopup(window, popupTitle, sequenceVariant,
                    call.region.isWithinNonParChrXY(), organism.build(), call.sample.isStaged());
        }
        if (colId == ColumnIdentifier.SV_CLINVAR) {
            return new SeqVarClinVarPopup(window, popupTitle, sequenceVariant,
                    call.region.isWithinNonParChrXY(), organism.build(), call.sample.isStaged());
        }
        if (colId == ColumnIdentifier.SV_COSMIC) {
            return new SeqVarCosmicPopup(window, popupTitle, sequenceVariant,
                    call.region.isWithinNonParChrXY(), organism.build(), call.sample.isStaged());
        }
        if (colId == ColumnIdentifier.SV_TRANSCRIPTS_ID) {
            return new SeqVarTranscriptsPopup(window, popupTitle, sequenceVariant, call, organism);
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Hands the check to the popup class for the column. Only SV_TRANSCRIPTS, SV_TRANSCRIPTS_ID,
     * SV_CLINVAR, SV_COSMIC and SV_REGULATORY are accepted; any other column throws
     * UnsupportedOperationException.
     */
    public static boolean shouldDisplaySeqVarPopup(ColumnIdentifier colId, IAEVariant sequenceVariant) {
        if (colId == ColumnIdentifier.SV_TRANSCRIPTS
                || colId == ColumnIdentifier.SV_TRANSCRIPTS_ID) {
            return SeqVarTranscriptsPopup.shouldDisplay(colId, sequenceVariant);
        }
        if (colId == ColumnIdentifier.SV_CLINVAR) {
            return SeqVarClinVarPopup.shouldDisplay(sequenceVariant);
        }
        if (colId == ColumnIdentifier.SV_COSMIC) {
            return SeqVarCosmicPopup.shouldDisplay(sequenceVariant);
        }
        if (colId== ColumnIdentifier.SV_REGULATORY) {
            return SeqVarRegulatoryFeaturePopup.shouldDisplay(sequenceVariant);
        }
        throw new UnsupportedOperationException();
    }

    public PrefTree getPrefs() {
        return prefs;
    }

    /**
     * Callers that move this view change which rows isRegionVisible reports, and so which rows the
     * renderer highlights on the next repaint.
     */
    public GenomeSettableView getCoordinatedGenomeView() {
        return coordinatedView;
    }

    /**
     * Inclusive overlap test on the same chromosome, between [start, end] and [x, x + width] of
     * the view's global rectangle. For example, with x = 1000 and width = 500, a region 1400-2000
     * is visible and a region 1501-1600 is not.
     */
    private boolean isRegionVisible(ChromosomeRegion reg) {
        Rectangle2D rect = coordinatedView.globalRect();
        double xmin = rect.getX();
        double xmax = rect.getX() + rect.getWidth();
        return (coordinatedView.getChromosome() == reg.chromosome() && reg.start() <= xmax && reg.end() >= xmin);
    }

    @Override
    protected void onColumnMarginChange() {
        TableColumn tc = table.getTableHeader().getResizingColumn();
        if (tc == null) {
            return;
        }
        List<ColumnPreference> prefs = getPrefs().getColumnLayout();
        for (int i = 0; i < prefs.size(); i++) {
            ColumnPreferenceValue pref = (ColumnPreferenceValue) prefs.get(i);
            if (pref.getColumnName().equals(tc.getIdentifier())) {
                pref.setWidth(tc.getWidth());
                return;
            }
        }
    }

    private void setTableController(TableController tableController) {
        // The controller and the table share one sorter, so filters and sorting set through the
        // controller apply to this table.
        tableController.setRowSorter(this.sorter);
        this.table.setRowSorter(this.sorter);
    }

    /**
     * Counts classifications over view rows, so rows hidden by filters are left out. Null or empty
     * classifications count as "Unclassified". For example, rows classified A, "" and A give {A=2,
     * Unclassified=1}.
     */
    public Map<String, Integer> getClassificationSummary() {
        Map<String, Integer> result = new HashMap<String, Integer>();
        int count = table.getRowCount();
        for(int i=0; i<count; i++) {
            int j = table.convertRowIndexToModel(i);
            String classifier;
            if (sampleCallModel.isSvEvent(j)) {
                SvEventDetails svEventDetails = sampleCallModel.getSvEvent(j);
                classifier = svEventDetails.getClassification();
            } else {
                CallDetails det = sampleCallModel.getDetail(j);
                classifier = det.getClassification();
            }
            if (classifier==null || classifier.equals(""))
                classifier = "Unclassified";
            Integer n = result.get(classifier);
            if (n==null)
                n = 1;
            else
                n = n+1;
            result.put(classifier, n);
        }
        return result;
    }

    /**
     * Set the relevant columns for a combination of CNV and SNP calls.
     *
     * @param visibleEventTypes the call types included.
     */
    public void updateRelevantColumns(Set<CallDetails.CallType> visibleEventTypes) {
        // Takes the union of the column names relevant to each visible call type, restricts the
        // table to those columns, and then reapplies the saved layout from the preferences.
        Set<String> relevantColumns = new HashSet<String>();
        for (CallDetails.CallType callType : visibleEventTypes) {
            relevantColumns.addAll(sampleCallModel.relevantColumnNamesForType(callType));
        }
        setColumnFilter(relevantColumns);
        setPreferences(prefs.getColumnLayout());
    }

    public void addRuleDataColumn(RuleProcessor rule) {
        // Rule columns are also given the table. All added columns are registered in nameMap under
        // their identifier string so layout and filtering can find them by name.
        RuleDataColumn dc = sampleCallModel.getColumnManager().addRuleDataColumn(rule);
        dc.setTable(table);
        nameMap.put(dc.getTableColumn().getIdentifier().toString(), dc.getTableColumn());
    }

    public void addRuleNoteColumn(RuleProcessor rule) {
        RuleNoteColumn dc = sampleCallModel.getColumnManager().addRuleNoteColumn(rule);
        dc.setTable(table);
        nameMap.put(dc.getTableColumn().getIdentifier().toString(), dc.getTableColumn());
    }

    public void addCustomVcfInfoColumn(CustomVcfTypeField fieldInfo) {
        DataColumn dc = sampleCallModel.getColumnManager().addCustomVcfInfoColumn(fieldInfo);
        nameMap.put(dc.getTableColumn().getIdentifier().toString(), dc.getTableColumn());
    }

    public <K> void addRegionDataColumn(String name, Class<K>clazz, RegionFile reg, Function<ValuedRegionList<RegionManager.RegionValue>, K> combine, Function<List<K>, K> svDataCombine) {
        // Adds two columns for the region file: one that combines region values through the given
        // functions, and a count column under the same name. Both are registered.
        DataColumn<K> dc = sampleCallModel.getColumnManager().addRegionDataColumn(name, clazz, reg, combine, svDataCombine);
        nameMap.put(dc.getTableColumn().getIdentifier().toString(), dc.getTableColumn());
        DataColumn<Integer> dcc = sampleCallModel.getColumnManager().addRegionCountColumn(name, reg);
        nameMap.put(dcc.getTableColumn().getIdentifier().toString(), dcc.getTableColumn());
    }

    public void addStaticDelegatedColumn(ColumnIdentifier id, DataColumn gdc) {
        sampleCallModel.getColumnManager().addStaticDelegatedColumn(id, gdc);
        nameMap.put(gdc.getTableColumn().getIdentifier().toString(), gdc.getTableColumn());
    }

    @Override
    public void preferencesChanged() {
        // An empty preference clears the search. Any other text becomes the new search term.
        String pref = (String)((EventFilterPreferenceValue)prefs.getNamedFilterPreference("STRING_SEARCH")).getValue();
        if (pref.length()==0)
            clearStringSearch();
        else
            updateStringSearch(pref);
    }

    /**
     * @return the types of events that are actually getting displayed
     */
    public EnumSet<CallDetails.CallType> getEventTypesVisible() {
        // Only view rows count, so filtered-out rows add nothing, and SV events count as
        // CallType.SV. An empty table gives an empty set.
        EnumSet<CallDetails.CallType> result = EnumSet.noneOf(CallDetails.CallType.class);
        int viewCount = table.getRowCount();
        for (int viewIndex=0; viewIndex < viewCount; viewIndex++) {
            int modelIndex = table.convertRowIndexToModel(viewIndex);
            if ( sampleCallModel.isSvEvent(modelIndex)) {
                result.add(CallDetails.CallType.SV);
            } else {
                CallDetails det = sampleCallModel.getDetail(modelIndex);
                result.add(det.callType);
            }
        }
        return result;
    }

    /**
     * Set string search text. Use given string or resubmit last string.
     * @param searchString to use if not null, otherwise resubmit last string.
     */
    public void updateStringSearch(String searchString) {
        // A null argument with no active filter does nothing. A null argument with an active
        // filter rebuilds it with the last term for the current visible columns.
        if (searchString==null && stringSearchFilter==null) {
            return;
        }
        if (searchString != null) {
            stringSearchTerm = searchString;
        }

        int[] visibleColumnIndexes = getVisibleColumnIndexes();
        // Pattern.quote makes the term match literally and (?i) ignores case. regexFilter matches
        // anywhere in a cell's text, so "brca" matches "BRCA1". Only visible columns are searched,
        // but an empty index array makes regexFilter check every column.
        stringSearchFilter = RowFilter.regexFilter("(?i)("+Pattern.quote(stringSearchTerm)+")", visibleColumnIndexes);
        filterState.setStringSearchFilter(stringSearchFilter);
    }

    public void clearStringSearch() {
        // Resetting both fields means later column changes no longer resubmit a search.
        stringSearchTerm = null;
        stringSearchFilter = null;
        filterState.clearStringSearchFilter();
    }

    /** Get all visible column indexes in current table. The indexes are the model indexes. */
    private int[] getVisibleColumnIndexes() {
        // get visible column indexes
        int visibleColumnCount = table.getColumnCount();
        // Position i in the view order maps to that column's model index, which is what RowFilter
        // expects.
        int[] visibleColumnModelIndexes = new int[visibleColumnCount];
        TableColumnModel columnModel = table.getColumnModel();
        for (int i = 0; i < visibleColumnCount; i++) {
            TableColumn column = columnModel.getColumn(i);
            visibleColumnModelIndexes[i] = column.getModelIndex();
        }
        return visibleColumnModelIndexes;
    }

    public void setSelectionModel(ListSelectionModel selectionModel) {
        // Replaces the table's selection model. Once a selection change stops adjusting, the lead
        // row is scrolled into view; an empty selection is ignored.
        table.setSelectionModel(selectionModel);
        selectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                ListSelectionModel lsm = (ListSelectionModel) listSelectionEvent.getSource();
                if (listSelectionEvent.getValueIsAdjusting()) {
                    return;
                }
                if (lsm.isSelectionEmpty()) return;

                Scrolling.scrollRowToVisible(getTable(), lsm.getLeadSelectionIndex());
            }
        });
    }

}
