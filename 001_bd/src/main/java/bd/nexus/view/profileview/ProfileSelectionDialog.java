/*
 * Shows a modal tree table of sample aggregates and knowledge-base profiles, with one checkbox row
 * for each track type, and lets the user order the checked tracks in a reorderable list. Every
 * selection node shares that list's model, so checking a box appends the track and unchecking
 * removes it. The constructor fills the list from the previous selection before building the tree,
 * and it marks tree rows that are already selected. showSelector blocks until the dialog closes
 * and returns the list order and the auto-scale flag only when Ok was pressed. Subclasses can
 * override buildProfileFolder, which runs during this constructor.
 */
package bd.nexus.view.profileview;

import bd.domainentities.core.SampleAggregateQuery;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.domain.OncologyData;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.cn.preftree.PrefsTreeTableModel;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifierPredicate;
import bd.nexus.view.profileview.selection.ProfileTrackIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;
import bd.uiutil.OptionalBooleanCellRenderer;
import bd.uiutil.ReorderableJList;

import java.awt.Window;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import legacy.bd.ui.DialogUtil;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

import scala.collection.JavaConversions;

/**
 * A dialog to let the user select the aggregates and profiles that should be shown.
 */
public class ProfileSelectionDialog extends JDialog{

    /**
     * The order here must match NAME_COL, SELECT_COL and DESC_COL below.
     */
    private static final List <String> colNames = Arrays.asList("Aggregate / Profile", "Show", "Description");
    private static final List<Class> colClasses = Arrays.asList(String.class, Boolean.class, String.class);
    private static final int NAME_COL = 0;
    private static final int SELECT_COL = 1;
    private static final int DESC_COL = 2;
    private JPanel mainContent;
    private JXTreeTable profileTable;
    private ProfAggFolderNode root;
    private JCheckBox autoScaleCheckBox;
    private JButton okButton;
    private JButton cancelButton;
    private ReorderableJList<ProfileTrackIdentifier> layoutList;
    private DefaultListModel<ProfileTrackIdentifier> layoutModel;
    private String currentBuild;
    /**
     * Set only by the Ok button. It decides whether showSelector returns a Result or null.
     */
    private boolean committed = false;

    ProfileSelectionDialog(Window ancestor, String build, LoadedData data, Collection<ProfileTrackIdentifier> prevSelected, boolean prevAutoScale) {
        super(ancestor);
        currentBuild = build;
        initComponents();
        assignBehavior();
        loadPrevLayoutModel(prevSelected);
        fillTableFromData(data, prevSelected);
        autoScaleCheckBox.setSelected(prevAutoScale);
    }

    private void initComponents() {
        this.setTitle("Select Aggregates/Profiles");
        layoutModel = new DefaultListModel<>();
        mainContent = new JPanel(new MigLayout("fill"));
        root = new ProfAggFolderNode("Aggregates/Profiles");
        // The table starts with an empty root, and fillTableFromData replaces its model with the
        // real tree.
        profileTable = new JXTreeTable(new PrefsTreeTableModel(root, colNames, colClasses));
        profileTable.setDefaultRenderer(Boolean.class, new OptionalBooleanCellRenderer());
        profileTable.setRootVisible(false);
        JScrollPane tableScroll = new JScrollPane(profileTable);
        mainContent.add(tableScroll, "grow, wrap, push");
        mainContent.add(new JLabel("Track Layout"), "align left, wrap");
        layoutList = new ReorderableJList<>();
        layoutList.setDragEnabled(true);
        layoutList.setModel(layoutModel);
        mainContent.add(new JScrollPane(layoutList), "grow, height 20%, wrap");
        autoScaleCheckBox = new JCheckBox("Auto scale");
        mainContent.add( autoScaleCheckBox, "split 3, gapafter push");
        okButton = new JButton("Ok");
        mainContent.add(okButton, "align right");
        cancelButton = new JButton("Cancel");
        mainContent.add(cancelButton, "align right");
        add(mainContent);
    }

    private void assignBehavior() {
        // Cancel disposes without setting committed, so showSelector returns null.
        cancelButton.addActionListener( e -> dispose());
        okButton.addActionListener( e -> {
            committed = true;
            dispose();
        });
    }

    private void loadPrevLayoutModel(Collection<ProfileTrackIdentifier> prevSelection) {
        for (ProfileTrackIdentifier prev : prevSelection) {
            layoutModel.addElement(prev);
        }
    }

    private void fillTableFromData(LoadedData data, Collection<ProfileTrackIdentifier> prevSelection) {
        root = constructTreeFromData(data, prevSelection);
        profileTable.setTreeTableModel(new PrefsTreeTableModel(root, colNames, colClasses));
        // The Show column holds only a checkbox, so it is capped at 46 pixels.
        profileTable.getColumnModel().getColumn(SELECT_COL).setMaxWidth(46);
        // The root is hidden, so row 0 is the first top-level folder, Aggregates, which is
        // expanded.
        profileTable.expandRow(0);
    }

    private ProfAggFolderNode constructTreeFromData(LoadedData data, Collection<ProfileTrackIdentifier> prevSelection) {
        ProfAggFolderNode result = new ProfAggFolderNode("Aggregates/Profiles");
        // The Aggregates folder is added before the Profiles folder, and that is the order they
        // appear in.
        result.add(buildAggregateFolder(data.aggregateData, prevSelection));
        result.add(buildProfileFolder(data.approvedProfileData, data.pendingProfileData, prevSelection));
        return result;
    }


    /**
     * Builds the profile folder with the approved profiles. The pending data is only used
     * to mark approved profiles that also have a pending entry.
     */
    protected ProfAggFolderNode buildProfileFolder(List<OncologyProfileEntry> approvedData, List<OncologyProfileEntry> pendingData, Collection<ProfileTrackIdentifier> prevSelection) {
        ProfAggFolderNode result = new ProfAggFolderNode("Profiles");
        // Keys are "build:label" strings. Approved entries whose key appears here are flagged as
        // also having a pending entry.
        Set<String> pendingHashes = pendingData.stream().map(this::makeKbHashKey).collect(Collectors.toSet());
        result.add(makeKbFolder(ApprovalStatus.APPROVED, approvedData, pendingHashes, prevSelection));
        return result;
    }

    protected ProfAggFolderNode makeKbFolder(ApprovalStatus approvalStatus, List<OncologyProfileEntry> data, Set<String> existingPendingNames, Collection<ProfileTrackIdentifier> prevSelection) {
        ProfAggFolderNode folder = new ProfAggFolderNode(approvalStatus.displayName);
        // Entries are listed alphabetically by label.
        List<OncologyProfileEntry> sortedData = data.stream().sorted(Comparator.comparing(entry -> entry.getProfile().getData().getLabel())).collect(Collectors.toList());
        for (OncologyProfileEntry d : sortedData) {
            OncologyData oncData = d.getProfile().getData();
            ProfileKbNode toAdd = new ProfileKbNode(oncData);
            // One checkbox row is made for each event kind that has sample counts, and each row is
            // pre-checked when prevSelection contains an equal track id.
            for (EventKind kind : d.getProfile().getKindSampleCounts().keySet()) {
                KbProfileIdentifier id = new KbProfileIdentifier(d, approvalStatus, existingPendingNames.contains(makeKbHashKey(d)));
                ProfileTrackIdentifier trackId = new ProfileTrackIdentifier(id, KbProfileIdentifier.kindToType(kind));
                toAdd.add( new ProfAggSelectionNode(layoutModel, trackId, prevSelection.contains(trackId)));
            }
            folder.add(toAdd);
        }
        return folder;
    }

    private String makeKbHashKey(OncologyProfileEntry dto) {
        // For example, build "B1" and label "Tumor" give "B1:Tumor".
        return dto.getProfile().getBuild() + ":" +dto.getProfile().getData().getLabel();
    }

    private ProfAggFolderNode buildAggregateFolder(List<SampleAggregateQuery> data, Collection<ProfileTrackIdentifier> prevSelection) {
        ProfAggFolderNode aggsnode = new ProfAggFolderNode("Aggregates");
        for (SampleAggregateQuery s : data) {
            // Queries that mix in a sample type from another build are left out of the tree
            // entirely.
            if (currentSampleBuildMatchesQuery(currentBuild,s)) {
                AggregateQueryNode q = new AggregateQueryNode(s);
                // Every aggregate gets exactly two rows, CNV then AOH, in enum order.
                EnumSet<ProfileEventType> availableTypes = EnumSet.of(ProfileEventType.CNV, ProfileEventType.AOH);
                for (ProfileEventType type : availableTypes) {
                    ProfileTrackIdentifier trackId = new ProfileTrackIdentifier(new QueryAggregateIdentifier(s), type);
                    q.add( new ProfAggSelectionNode(layoutModel, trackId, prevSelection.contains(trackId)));
                }
                aggsnode.add(q);
            }
        }
        return aggsnode;
    }

    /**
     * Returns true only when every build in the query's sample type map equals sampleBuild. An
     * empty map returns true.
     */
    private boolean currentSampleBuildMatchesQuery(String sampleBuild, SampleAggregateQuery query) {
        for (String buildOfType : JavaConversions.asJavaMap(query.getSampleTypeMap()).values()) {
            if (!buildOfType.equals(sampleBuild)) {
                return false;
            }
        }
        return true;
    }


    public Result showSelector() {
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setModal(true);
        setSize(DialogUtil.getProportionalScreenDimension(0.5f, 0.5f));
        DialogUtil.center(getOwner(), this);
        // Because the dialog is modal, this call blocks until Ok, Cancel or the window close
        // disposes the dialog.
        setVisible(true);
        Result result = null;
        if (committed) {
            // The selection follows the layout list order, including any drag reordering, not the
            // tree order.
            List<ProfileTrackIdentifier> selection = Collections.list(layoutModel.elements());
            boolean enableAutoScale = autoScaleCheckBox.isSelected();
            result = new  Result(selection, enableAutoScale);
        }
        return result;
    }



    /**
     * Gives every node the three columns, with null for any cell a subclass does not fill.
     */
    private static abstract class ProfAggTreeNode extends AbstractMutableTreeTableNode {

        public Object getValueAt(int column) {
            return null;
        }
        @Override
        public int getColumnCount() {
            return colNames.size();
        }
    }

    protected static class ProfAggFolderNode extends ProfAggTreeNode {

        private final String name;

        public Object getValueAt(int column) {
            if (column == NAME_COL) {
                return name;
            }
            return null;
        }

        public ProfAggFolderNode(String name) {
            this.name = name;
        }
    }

    private static class ProfileKbNode extends ProfAggTreeNode{

        private final OncologyData data;

        public Object getValueAt(int column) {
            if (column == NAME_COL) {
                return data.getLabel();
            }
            if (column == DESC_COL) {
                return data.getNote();
            }
            return null;
        }

        public ProfileKbNode(OncologyData data) {
            this.data = data;
        }
    }


    private static class AggregateQueryNode extends ProfAggTreeNode {

        private final SampleAggregateQuery data;

        public Object getValueAt(int column) {
            if (column == NAME_COL) {
                return data.name();
            }
            if (column == DESC_COL) {
                return data.getDescription();
            }
            return null;
        }

        public AggregateQueryNode(SampleAggregateQuery data) {
            this.data = data;
        }
    }

    /**
     * A checkbox row for one track. Its selected flag and the shared layout list are updated
     * together, so they stay in step for toggles made here.
     */
    private static class ProfAggSelectionNode extends ProfAggTreeNode {

        private final ProfileTrackIdentifier selectionObj;
        private boolean selected;
        private final DefaultListModel<ProfileTrackIdentifier> layoutModel;

        ProfAggSelectionNode(DefaultListModel<ProfileTrackIdentifier> layoutModel, ProfileTrackIdentifier selectionObj, boolean selected) {
            this.layoutModel = layoutModel;
            this.selectionObj = selectionObj;
            this.selected = selected;
        }

        public Object getValueAt(int column) {
            if (column == NAME_COL) {
                return selectionObj.getType().getDisplayString();
            }
            if (column == SELECT_COL) {
                return selected;
            }
            return null;
        }

        public boolean isEditable(int column) {
            return column == SELECT_COL;
        }

        /**
         * The new value is ignored, and each edit of the Show cell flips the current state.
         */
        public void setValueAt(Object aValue, int column) {
            if (column == SELECT_COL) {
                toggleSelection();
            }
        }

        /**
         * True when the layout list already holds a file-based track whose name equals this
         * track's name.
         */
        private boolean nameCollidesWithFileSelection() {
            return Collections.list(layoutModel.elements()).stream().filter(sel -> sel.getProfileIdentifier().acceptVisitor(ProfileIdentifierPredicate.FILE_ONLY))
                            .anyMatch(sel -> sel.getProfileIdentifier().getName().equals(selectionObj.getProfileIdentifier().getName()));
        }

        private void toggleSelection() {
            // A query-based track whose name matches a listed file track cannot be toggled.
            // Because the check runs before both directions, it also blocks unchecking.
            if (selectionObj.getProfileIdentifier().acceptVisitor(ProfileIdentifierPredicate.QUERY_ONLY)
                    && nameCollidesWithFileSelection()) {
                return;
            }
            selected = !selected;

            if (selected) {
                layoutModel.addElement(selectionObj);
            } else {
                layoutModel.removeElement(selectionObj);
            }
        }
    }

    /**
     * The raw lists the tree is built from. constructTreeFromData reads the fields directly.
     */
    public static class LoadedData {

        List<SampleAggregateQuery> aggregateData;
        List<OncologyProfileEntry> approvedProfileData;
        List<OncologyProfileEntry> pendingProfileData;

        public LoadedData(List<SampleAggregateQuery> aggregateData, List<OncologyProfileEntry> approvedProfileData, List<OncologyProfileEntry> pendingProfileData) {
            this.aggregateData = aggregateData;
            this.approvedProfileData = approvedProfileData;
            this.pendingProfileData = pendingProfileData;
        }
    }

    /**
     * Built only when Ok was pressed. The selection is the layout list in its final order.
     */
    public static class Result {
        private final List<ProfileTrackIdentifier> selection;
        private final boolean enableAutoScale;


        public Result(List<ProfileTrackIdentifier> selection, boolean enableAutoScale) {
            this.selection = selection;
            this.enableAutoScale = enableAutoScale;
        }

        public List<ProfileTrackIdentifier> getSelection() {
            return selection;
        }

        public boolean isEnableAutoScale() {
            return enableAutoScale;
        }
    }
}
