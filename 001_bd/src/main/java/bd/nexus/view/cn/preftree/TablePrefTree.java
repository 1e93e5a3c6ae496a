/*
 * Shows a table's column preferences as a checkable tree above a preview strip of the visible
 * columns, and keeps both in step with a TablePreferencesTarget. Group nodes are built from fixed
 * identifier orders, region paths and lists the target supplies; leaf nodes wrap one preference
 * each. Ticking a leaf's Show box edits the layout list, and dragging or resizing preview headers
 * writes order and widths back to the target. Two target listeners rebuild changed groups or
 * reapply an outside layout. nameMap, keyed by full name, lets preview columns, whose identifiers
 * are full names, be resolved back to preferences.
 */
package bd.nexus.view.cn.preftree;

import static bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier.*;

import bd.domainentities.newregions.RegionList;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.uiutil.I18nSampleReviewTablePreferencesLabels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;

public class TablePrefTree {

	private JXTreeTable tree;
	private PrefsTreeTableModel model;
	private boolean editable = true;
	private TablePreferencesTarget target;

	private PrefGroupNode rootNode;
	private PrefGroupNode regionsGroupNode;
	/**
	 * Full name to preference, for every preference that may appear as a preview column; each
	 * set... method drops its old entries before adding new ones, so a name in both lists stays
	 * mapped.
	 */
	private final Map<String, ColumnPreference> nameMap;
	private PrefGroupNode rules;
	private PrefGroupNode customvcf;
	private PrefGroupNode seqvarGroup;
	private PrefGroupNode dataTypeSpecificGroup;
	private JXTable table;
	private DefaultTableModel tableModel;
	private JComponent comp;
	/**
	 * The last lists applied per section, kept so the structure listener can compare by equals and
	 * so each rebuild knows which nameMap entries to drop.
	 */
	private List<ColumnPreferenceValue> rulePreferences;
	private List<RegionColumnPreference> regionPreferences;
	private List<ColumnPreferenceValue> customVcfPreferences;
	private List<ColumnPreferenceValue> dataTypeSpecificPreferences;
	private List<ColumnPreferenceValue> testTypeSpecificPreferences;
	
	/**
	 * Rebuilds only the sections whose list from the target no longer equals the one last applied,
	 * in the same order the constructor uses.
	 */
	private final PrefTree.StructureListener prefStructureListener = new PrefTree.StructureListener() {
		
		@Override
		public void preferencesStructureChanged() {
			List<ColumnPreferenceValue> newTestTypeSpecificColumns = target.getTestTypeSpecificColumnPreferences();
			if (!testTypeSpecificPreferences.equals(newTestTypeSpecificColumns)) {
				setTestTypeSpecificColumns(newTestTypeSpecificColumns, target.getColumnPreferencesById());
			}
			List<RegionColumnPreference> newRegionPrefs = target.getRegionColumnPreferences();
			if (! regionPreferences.equals(newRegionPrefs)) {
				setRegions(newRegionPrefs);
			}
			List<ColumnPreferenceValue> newRulePrefs = target.getRuleColumnPreferences();
			if (! rulePreferences.equals(newRulePrefs)) {
				setRules(newRulePrefs);
			}
			List<ColumnPreferenceValue> newCustomVcfPrefs = target.getCustomVcfColumnPreferences();
			if (! customVcfPreferences.equals(newCustomVcfPrefs)) {
				setCustomVcfAnnotationColumns(newCustomVcfPrefs);
			}
			List<ColumnPreferenceValue> newDataTypeSpecificColumns = target.getDataTypeSpecificColumnPreferences();
			if (! dataTypeSpecificPreferences.equals(newDataTypeSpecificColumns)) {
				setDataTypeSpecificColumns(newDataTypeSpecificColumns);
			}
		}
	};
	
	private static String i18nTranslate(String text) {
		return I18nSampleReviewTablePreferencesLabels.translate(text);
	}

	/**
	 * Applies a layout set elsewhere on the target, skipping the rebuild of preview columns when
	 * order and widths already match.
	 */
	private final PrefTree.PreferencesListener prefListener = new PrefTree.PreferencesListener() {

		@Override
		public void preferencesChanged() {
			List<ColumnPreference> newLayout = target.getColumnLayout();
			if (isLayoutDifferent(newLayout)) {
				setLayout(newLayout);
			}
		}
	};

	private static final String PREF_NODE_PATH_SEPARATOR = "/";

	public TablePrefTree(TablePreferencesTarget target) {
		this.target = target;
		// Empty lists let the first set... call run its remove loops over nothing.
		this.regionPreferences = Collections.emptyList();
		this.rulePreferences = Collections.emptyList();		
		this.customVcfPreferences = Collections.emptyList();
		this.dataTypeSpecificPreferences = Collections.emptyList();
		this.testTypeSpecificPreferences = Collections.emptyList();
		// Seeded with all of the target's preferences so layout names resolve even for preferences
		// not placed in the tree.
		nameMap = new HashMap<>();
		for (ColumnPreference pref : target.getColumnPreferences()) {
			nameMap.put(pref.getFullName(), pref);
		}

		rootNode = new PrefGroupNode(""); // $NON-NLS-1$
		// The Boolean class for the Show column is what gives it checkbox rendering and editing.
		model = new PrefsTreeTableModel(rootNode, Arrays.asList(
				i18nTranslate("Column"), i18nTranslate("Show"), i18nTranslate("Description")), Arrays.asList(
				String.class, Boolean.class, String.class)); // $NON-NLS-1$
		// Must run before setLayout, which needs the preview table and its model.
		comp = initComponents();
		Map<ColumnIdentifier, ColumnPreferenceValue> prefsById = target.getColumnPreferencesById();
		populateColumns(prefsById);

		// Added after the general groups so Regions sits below them; it stays attached even when
		// empty.
		regionsGroupNode = new PrefGroupNode("Regions");
		model.insertNodeInto(regionsGroupNode, rootNode, rootNode.getChildCount());

		// Created detached; setRules attaches it only once a non-empty list arrives.
		rules = new PrefGroupNode("Decision Trees");
		setTestTypeSpecificColumns(target.getTestTypeSpecificColumnPreferences(), prefsById);
		setRegions(target.getRegionColumnPreferences());
		setRules(target.getRuleColumnPreferences());
		setCustomVcfAnnotationColumns(target.getCustomVcfColumnPreferences());
		setDataTypeSpecificColumns(target.getDataTypeSpecificColumnPreferences());

		// update layout from target
		setLayout(target.getColumnLayout());

		target.addTablePreferencesListener(prefListener);
		target.addStructureListener(prefStructureListener);
		setEditable(target.isEditable());
	}

	/**
	 * Copies each preview column's current width into its preference; every column identifier is
	 * expected to be in nameMap.
	 */
	private void setColumnWidths() {
		TableColumnModel model = table.getColumnModel();
		for (Enumeration<TableColumn> cols = model.getColumns(); cols.hasMoreElements();) {
			TableColumn col = cols.nextElement();
			ColumnPreference pref = nameMap.get(col.getIdentifier().toString());
			pref.setWidth(col.getWidth());
		}
	}
	
	/**
	 * Returns the preferences in the preview's current column order; identifiers missing from
	 * nameMap are reported and skipped rather than failing.
	 */
	private List<ColumnPreference> getLayout() {
		List<ColumnPreference> result = new ArrayList<>();
		JXTable jxTable = table;
		TableColumnModel model = jxTable.getColumnModel();
		for (Enumeration<TableColumn> cols = model.getColumns(); cols.hasMoreElements();) {
			TableColumn col = cols.nextElement();
			ColumnPreference pref = nameMap.get(col.getIdentifier().toString());
			if (pref == null) {
				System.err.println("ERROR name not found: " +col.getIdentifier());
				System.err.println(nameMap);
				continue;
			}
			result.add(pref);
		} 
		return result;
	}

	/**
	 * Appends a leaf at the end of the group and registers its full name, so the name resolves
	 * when it becomes a preview column.
	 */
	private PrefValueNode addPreference(ColumnPreference pref, PrefGroupNode groupNode) {
		PrefValueNode valueNode = new PrefValueNode(pref, target, this, pref.getColumnName());
		model.insertNodeInto(valueNode, groupNode, groupNode.getChildCount());
		nameMap.put(pref.getFullName(), pref);
		return valueNode;
	}
	
	private void removePreference(ColumnPreference pref) {
		nameMap.remove(pref.getFullName());
	}

	/**
	 * An empty list detaches the group; a non-empty one reattaches it at the end of the root if
	 * needed, then replaces all its children.
	 */
	private void setRules(List<ColumnPreferenceValue> rulePrefs) {
		if (rulePrefs.isEmpty()) {
			if (rules.getParent() != null) {
				model.removeNodeFromParent(rules);
			}
		} else {
			if (rules.getParent() == null) {
				model.insertNodeInto(rules, rootNode, rootNode.getChildCount());
			}
			model.removeAllChildrenFromParent(rules);
			for (ColumnPreference pref : rulePreferences) {
				removePreference(pref);
			}
			for (ColumnPreference pref : rulePrefs) {
				addPreference(pref, rules);
			}
		}
		
		rulePreferences = rulePrefs;
	}

	/**
	 * Builds the fixed top-level groups and the two subgroups under Sequence Variant Events, each
	 * filled in its accumulator order.
	 */
	private void populateColumns(Map<ColumnIdentifier, ColumnPreferenceValue> prefsById) {
		ColGroupAccumulator accumulator = new ColGroupAccumulator();
		accumulator.accumulate(prefsById);
		
		// seed columns and top-level column groups
		for (ColumnPreference v : accumulator.general) {
			addPreference(v, rootNode);
		}
		makeColGroup("CN and Allelic Events", accumulator.cnAndAllelic, rootNode);
		// Kept because custom VCF columns are later inserted under this group.
		seqvarGroup = makeColGroup("Sequence Variant Events", accumulator.seqVar, rootNode);
		makeColGroup("Structural Variant Events", accumulator.sv, rootNode);
		
		// Level 2
		makeColGroup("Transcripts", accumulator.seqVarTranscript, seqvarGroup);
		makeColGroup("In-Silico Predictions", accumulator.seqVarInSilico, seqvarGroup);
	}

	private PrefGroupNode makeColGroup(String groupName, List<? extends ColumnPreference> columnPrefs, PrefGroupNode parentGroup) {
		PrefGroupNode groupNode = new PrefGroupNode(groupName);
		model.insertNodeInto(groupNode, parentGroup, parentGroup.getChildCount());
		for (ColumnPreference v : columnPrefs) {
			addPreference(v, groupNode);
		}
		return groupNode;
	}
	

	/**
	 * The group node is reused: emptied and detached each time, then reattached at the end of the
	 * sequence variant group only if the new list has entries.
	 */
	private void setCustomVcfAnnotationColumns(List<ColumnPreferenceValue> prefs) {
		if (customvcf != null) {
			for (ColumnPreference pref : customVcfPreferences) {
				removePreference(pref);
			}
			model.removeAllChildrenFromParent(customvcf);
			if (customvcf.getParent() != null) {
				model.removeNodeFromParent(customvcf);
			}
		}
		
		if (prefs.size() != 0) {
			if (customvcf == null) {
				customvcf = new PrefGroupNode("Custom Info Fields"); 
			}
			model.insertNodeInto(customvcf, seqvarGroup, seqvarGroup.getChildCount());
			for (ColumnPreferenceValue p : prefs) {
				addPreference(p, customvcf);
			}
		}
		
		customVcfPreferences = prefs;
	}
	
	/**
	 * Drops old names, clears the Regions group and rebuilds its nested subgroups from each
	 * preference's slash-separated full name.
	 */
	public void setRegions(List<RegionColumnPreference> prefs) {
		for (RegionColumnPreference oldPref : regionPreferences) {
			removePreference(oldPref);
		}
		model.removeAllChildrenFromParent(regionsGroupNode);
		buildRegionPrefsSubtree(regionsGroupNode, prefs);	
		regionPreferences = prefs;	
	}
	
	/**
	 * The group is recreated each call, labelled with the target's data type and appended to the
	 * end of the root.
	 */
	public void setDataTypeSpecificColumns(List<ColumnPreferenceValue> prefs) {
		for (ColumnPreferenceValue oldPref : dataTypeSpecificPreferences) {
			removePreference(oldPref);
		}
		if (dataTypeSpecificGroup != null) {
			model.removeNodeFromParent(dataTypeSpecificGroup);
			dataTypeSpecificGroup = null;
		}
		if (! prefs.isEmpty()) {
			String dataType = target.getDataType();
			dataTypeSpecificGroup = makeColGroup(dataType, prefs, rootNode);
		}
		dataTypeSpecificPreferences = prefs;	
	}
	
	/**
	 * Leaves under the root are rebuilt from the general identifiers in allPrefs, placed first at
	 * indices 0 upward; newTestTypePrefs only gain nameMap entries.
	 */
	public void setTestTypeSpecificColumns(List<ColumnPreferenceValue> newTestTypePrefs, Map<ColumnIdentifier, ColumnPreferenceValue> allPrefs) {
		for (ColumnPreferenceValue oldPref : testTypeSpecificPreferences) {
			removePreference(oldPref);
		}
		ColGroupAccumulator accumulator = new ColGroupAccumulator();
		accumulator.accumulate(allPrefs);
		
		// Walks backwards so removing a child does not shift the indices still to be visited; only
		// nodes that cannot have children are removed, so every group stays.
		for (int i = rootNode.getChildCount() - 1; i >= 0; i--) {
			MutableTreeTableNode node = (MutableTreeTableNode) rootNode.getChildAt(i);
			if (!node.getAllowsChildren()) {
				model.removeNodeFromParent(node);
			}
		}
		
		int i=0;
		for (ColumnPreference pref : accumulator.general) {
			// Built directly instead of through addPreference so each leaf can be placed by index
			// ahead of the groups.
			PrefValueNode newPrefNode = new PrefValueNode(pref, target, this, pref.getColumnName());			
			model.insertNodeInto(newPrefNode, rootNode, i);
			i++;
		}
		for (ColumnPreferenceValue newPref : newTestTypePrefs) {
			nameMap.put(newPref.getFullName(), newPref);	
		}
		testTypeSpecificPreferences = newTestTypePrefs;
	}

	/**
	 * All path elements but the last become nested groups. For "A/B/C/Col", groups A, B, C are
	 * found or made; if A equals the display name of the main region source it is skipped and only
	 * B and C are used.
	 */
	private void buildRegionPrefsSubtree(PrefGroupNode parent, List<RegionColumnPreference> prefs) {
		for (RegionColumnPreference pref : prefs) {
			String fullName = pref.getFullName(); 
			String[] pathElements = fullName.split("/");
			int cpyStart = 0;
			if (PrefTree.getRegionSourceDisplayName(RegionList.REGION()).equals(pathElements[0])) {
				cpyStart = 1;
			}
			String[] groupPath = Arrays.copyOfRange(pathElements, cpyStart, pathElements.length - 1);
			PrefGroupNode containingGroup = parent;	
			for (String element : groupPath) {
				containingGroup = findOrCreateSubgroup(containingGroup, element);
			}
			addPreference(pref, containingGroup);
		}		
	}

	/**
	 * Returns an existing child group with the given translated label, or inserts a new one. A new
	 * group goes before the first leaf so groups stay above leaves, or, under the one parent label
	 * checked here, before the "For Decision Tree" group, which takes priority. Example: children
	 * [A, For Decision Tree, x-leaf] give indices 2 and 1, so the new group goes in at 1.
	 */
	private PrefGroupNode findOrCreateSubgroup(PrefGroupNode parent, String groupName) {
		int specialDtNodeIndex = -1;
		int firstNonGroupIndex = -1;
		for (int i = 0; i < model.getChildCount(parent); i++) {

			Object subNode = model.getChild(parent, i);
			if (subNode instanceof PrefGroupNode) {
				PrefGroupNode childNode = (PrefGroupNode) model.getChild(parent, i);

				// Labels are translated at construction, so this match is against the translated
				// text.
				if (groupName.equals(childNode.getLabel())) {
					return childNode;
				}

				if (parent.getLabel().equals("BioDiscovery Provided Regions")
						&& childNode.getLabel().equals("For Decision Tree")) {
					specialDtNodeIndex = i;
				}
			} else if (subNode instanceof PrefValueNode) {
				if (firstNonGroupIndex < 0) {
					firstNonGroupIndex = i;
				}
			}
		}

		PrefGroupNode newNode = new PrefGroupNode(groupName);
		int insertIndex = parent.getChildCount();
		if (firstNonGroupIndex >= 0) {
			insertIndex = firstNonGroupIndex;
		}
		if (specialDtNodeIndex >= 0) {
			insertIndex = specialDtNodeIndex;
		}
		model.insertNodeInto(newNode, parent, insertIndex);
		return newNode;
	}
	

	public JComponent getComponent() {
		return comp;
	}

	/**
	 * compares passed layout with Table to see if they are different
	 */
	private boolean isLayoutDifferent(List<ColumnPreference> newLayout) {
		TableColumnModel uiColumnModel = table.getColumnModel();
		if (uiColumnModel.getColumnCount() != newLayout.size()) {
			return true;
		}
		Enumeration<TableColumn> uiColumns = uiColumnModel.getColumns();
		Iterator<ColumnPreference> newIterator = newLayout.iterator();
		while (uiColumns.hasMoreElements() && newIterator.hasNext()) {
			TableColumn uiCol = uiColumns.nextElement();
			ColumnPreference newCol = newIterator.next();
			if (!uiCol.getIdentifier().equals(newCol.getFullName()) || uiCol.getWidth() != newCol.getWidth()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resetting the identifiers makes the preview recreate one column per layout entry, so column
	 * i matches layout entry i in the loop below.
	 */
	void setLayout(List<ColumnPreference> layout) {
		Vector<String> layoutIdentifiers = new Vector<>();
		for (ColumnPreference p : layout) {
			layoutIdentifiers.add(p.getFullName());
		}
		tableModel.setColumnIdentifiers(layoutIdentifiers);
		TableColumnModel uiColumnModel = table.getColumnModel();
		for (int i = 0; i < layout.size(); i++) {
			ColumnPreference p = layout.get(i);
			TableColumn c = uiColumnModel.getColumn(i);
			updateColumn(c, p);
		}
		// Refreshes the tree from the root so Show checkboxes reflect the new layout.
		model.firePathChanged(new TreePath(rootNode));
	}

	public void setEditable(boolean value) {
		editable = value;
		updateEditable();
	}

	/**
	 * Null checks cover calls made before initComponents has created the components.
	 */
	void updateEditable() {
		boolean value = editable;
		if (tree != null) {
			tree.setEditable(value);
		}
		if (table != null) {
			table.setEditable(value);
		}
	}

	/**
	 * Updates the table column whose identifier matches the preference's full name
	 */
	private void updateColumn(ColumnPreference pref) {
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			TableColumn col = table.getColumnModel().getColumn(i);
			if (pref.getFullName().equals(col.getIdentifier())) {
				updateColumn(col, pref);
				break;
			}
		}
	}

	/**
	 * Changes the column only if its identifier already equals the preference's full name; the
	 * cast holds because JXTable creates TableColumnExt columns.
	 */
	private void updateColumn(TableColumn tableColumn, ColumnPreference pref) {
		TableColumnExt col = (TableColumnExt) tableColumn;
		Object id = col.getIdentifier();
		if (id == null) {
			System.err.println("pref=" + pref.getFullName());
			System.err.println("id=" + id);
		} else if (id != null && id.toString().equals(pref.getFullName())) {
			if (pref instanceof RegionColumnPreference) {
				RegionColumnPreference reg = (RegionColumnPreference) pref;
				col.setToolTipText(reg.region.fullNameFromBuild());
			}
			col.setIdentifier(pref.getFullName());
			col.setHeaderValue(i18nTranslate(pref.getColumnName()));
			// Both widths are set so the width holds with auto-resize off.
			col.setWidth(pref.getWidth());
			col.setPreferredWidth(pref.getWidth());
		}
	}

	/**
	 * Writes the preview's order and widths back to the target and notifies listeners; nothing
	 * happens when not editable.
	 */
	private void updateColumnLayout() {
		if (editable) {
			setColumnWidths();
			target.setColumnLayout(getLayout());
			target.fireTablePreferencesChanged();
		}
	}

	JComponent initComponents() {
		// Tooltips come from the node under the mouse; group nodes give null, so no tooltip.
		tree = new JXTreeTable() {
			@Override
			public String getToolTipText(MouseEvent event) {
				TreePath path = getPathForLocation(event.getX(), event.getY());
				if (path == null) {
					return null;
				}
				PrefNode prefNode = (PrefNode) path.getLastPathComponent();
				return prefNode.getTooltip();
			}
		};
		tree.addKeyListener(new JXTreeTableArrowKeyListener(tree));

		tree.getTableHeader().setReorderingAllowed(false);
		tree.setLeafIcon(null);

		tree.setTreeTableModel(model);
		TableCellRenderer booleanRenderer = tree.getDefaultRenderer(Boolean.class);
		// Group nodes return null for Show, so the stock checkbox renderer is wrapped by one named
		// for null values.
		tree.getColumnModel().getColumn(1).setCellRenderer(new NullableValueCellRenderer(booleanRenderer));

		TableCellEditor booleanEditor = tree.getDefaultEditor(Boolean.class);

		tree.getColumnModel().getColumn(1).setCellEditor(new SelectedBackgroundCellEditor(booleanEditor));

		// The Column column keeps at least 300 pixels, and Show is fixed at 80 and cannot be
		// resized.
		tree.getColumnModel().getColumn(0).setWidth(300);
		tree.getColumnModel().getColumn(0).setPreferredWidth(300);
		tree.getColumnModel().getColumn(0).setMinWidth(300);
		tree.getColumnModel().getColumn(1).setWidth(80);
		tree.getColumnModel().getColumn(1).setPreferredWidth(80);
		tree.getColumnModel().getColumn(1).setMinWidth(80);
		tree.getColumnModel().getColumn(1).setMaxWidth(80);
		tree.getColumnModel().getColumn(1).setResizable(false);

		tree.getColumnModel().getColumn(2).setPreferredWidth(600);

		tree.getSelectionModel().setSelectionInterval(0, 0);
		
		JPanel rootPanel = new JPanel(new BorderLayout());		
		JScrollPane treeScroll = new JScrollPane(tree);
		rootPanel.add(treeScroll, BorderLayout.CENTER);

		table = new JXTable();
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setColumnSelectionAllowed(editable);
		table.setHorizontalScrollEnabled(true);
		// A preview only: three rows of empty, non-editable cells, so the headers carry all
		// meaning.
		tableModel = new DefaultTableModel() {
			@Override
			public int getRowCount() {
				return 3;
			}

			@Override
			public Object getValueAt(int row, int col) {
				return "";
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};

		table.setModel(tableModel);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Header drags and resizes end with a mouse release; comparing with the target's layout
		// skips writes when nothing changed.
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (isLayoutDifferent(target.getColumnLayout())) {
					updateColumnLayout();
				}
			}
		});
		// Cell selection lets a column be selected, which setColumnVisible uses as the insert
		// point.
		table.setCellSelectionEnabled(true); 
		
		JLabel title = new JLabel();
		title.setText(i18nTranslate("Column Layout"));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setOpaque(true);
		JPanel titlePanel = new JPanel(new BorderLayout());
		titlePanel.add(title, BorderLayout.PAGE_START);
		titlePanel.add(new JScrollPane(table), BorderLayout.CENTER);
		titlePanel.setMinimumSize(new Dimension(1, 120));
		titlePanel.setPreferredSize(new Dimension(1, 120));
		rootPanel.add(titlePanel, BorderLayout.PAGE_END);
		return rootPanel;
	}

	/**
	 * Showing inserts the preference at the selected preview column (0 if none) and selects it;
	 * hiding removes it. Example: layout [A, B, C], column 1 selected, showing D gives [A, D, B,
	 * C] with column 1 selected. The layout is always written to the target, even if unchanged.
	 */
	void setColumnVisible(PrefValueNode v, boolean setVisible) {
		ColumnPreference prefValue = v.getPreference();
		prefValue.setIsShowing(setVisible);
		List<ColumnPreference> layout = getLayout();
		// Uses the preferences' equals, so an equal preference already in the layout counts as
		// visible.
		boolean alreadyVisible = layout.contains(prefValue);
		if (setVisible) {
			if (!alreadyVisible) {
				int insertIndex = table.getSelectedColumn();
				if (insertIndex < 0) {
					insertIndex = 0;
				}
				layout.add(insertIndex, prefValue);
				setLayout(layout);
				table.setColumnSelectionInterval(insertIndex, insertIndex);
			}
		} else {
			if (alreadyVisible) {
				layout.remove(prefValue);
				setLayout(layout);
			}
		}
		target.setColumnLayout(layout);
	}

	/**
	 * Splits preferences by fixed identifier arrays; each list follows its array's order and omits
	 * identifiers absent from the map.
	 */
	private static class ColGroupAccumulator {

		List<ColumnPreference> general = new ArrayList<>();
		List<ColumnPreference> cnAndAllelic = new ArrayList<>();
		List<ColumnPreference> seqVar = new ArrayList<>();
		List<ColumnPreference> seqVarTranscript = new ArrayList<>();
		List<ColumnPreference> seqVarInSilico = new ArrayList<>();
		List<ColumnPreference> sv = new ArrayList<>();
		
		void accumulate(Map<ColumnIdentifier, ColumnPreferenceValue> columnPrefs) {
			// Each call replaces the lists, so an accumulator reflects only the last map passed.
			general = collectFromMap(columnPrefs, generalOrder);
			cnAndAllelic = collectFromMap(columnPrefs, cnAndAllelicOrder);
			seqVar = collectFromMap(columnPrefs, seqVarOrder);
			seqVarTranscript = collectFromMap(columnPrefs, seqVarTranscriptOrder);
			seqVarInSilico = collectFromMap(columnPrefs, seqVarInSilicoOrder);
			sv = collectFromMap(columnPrefs, svOrder);
		}

		List<ColumnPreference> collectFromMap(Map<ColumnIdentifier, ColumnPreferenceValue> prefMap, ColumnIdentifier[] ids) {
			return Arrays.stream(ids).map(prefMap::get).filter(Objects::nonNull).collect(Collectors.toList());
		}

		private static final ColumnIdentifier[] generalOrder = {
				MARK_EVENT, SAMPLE, EVNT, CALL_REG, CYTO, LEN,
				CLASSIFICATION, ACMG_INTERPRETATION, AUDIT_LOG, NOTES, VARIANT_INTERPRETATION,
				RELEVANT_GENES,
				PRECLASSIFICATION, GENES, GENE_COUNT, PHENOTYPES,
				SAP_SCORE, SAP_COMMENT,
				SIMILAR_CASES, ISCN_NOMENCLATURE, PARENT_OF_ORIGIN, INHERITANCE_COMMENTS
		};

		private static final ColumnIdentifier[] cnAndAllelicOrder = {
				MIN_REGION, MIN_SIZE, MAX_REGION, MAX_SIZE, NO_OF_PROBES, PROBE_MEDIAN, ABER_CELL_FRACTION, COPY_NUMBER, MOSAIC,
				BAF_SEGMENT_VALUE, PCT_HETERO,
				BP_GENES, CALL_PVALUE, PRCNT_CNV_OVERLAP, CNV_SIMILARITY, CNV_SIMILARITY_EXPLAIN,
				VCF_FILTER_VALUES
		};

		private static final ColumnIdentifier[] seqVarOrder = {
				SV_FILTER_LABEL, SV_QUALITY, SV_READ_FRACTION, SV_TOTAL_DEPTH, SV_ALLELE_DEPTH, SV_GENOTYPE,
				SV_ANCESTRAL_ALLELE, SV_REF_ALLELE, SV_ALT_ALLELE,
				SV_PHYLOP_SCORE, SV_DBSNP, SV_GMAF, SV_CLINVAR, SV_COSMIC, SV_REGULATORY,
				SV_ALLELE_FREQ,
		};

		private static final ColumnIdentifier[] seqVarTranscriptOrder = {
				SV_TRANSCRIPTS, SV_TRANSCRIPTS_ID, SV_TRANSCRIPTS_HGNC, SV_TRANSCRIPTS_HGVSC, SV_TRANSCRIPTS_HGVSP,
				SV_TRANSCRIPTS_CODONS, SV_TRANSCRIPTS_CONSEQUENCE,
				SV_TRANSCRIPTS_POLYPHEN_SCORE, SV_TRANSCRIPTS_POLYPHEN_PREDICTION,
				SV_TRANSCRIPTS_SIFT_SCORE, SV_TRANSCRIPTS_SIFT_PREDICTION,
				SV_TRANSCRIPTS_PROTEIN_ID, SV_TRANSCRIPTS_AMINO_ACIDS, SV_TRANSCRIPTS_PROTEIN_POSITION,
				SV_TRANSCRIPTS_CDS_POSITION, SV_TRANSCRIPTS_CDNA_POSITION,
				SV_TRANSCRIPTS_EXONS
		};

		private static final ColumnIdentifier[] seqVarInSilicoOrder = {
				SV_INSILICO_MUT_ASSESSOR, SV_INSILICO_METASVM, SV_INSILICO_METALR,
				SV_INSILICO_FATHMM_PREDICTION, SV_INSILICO_FATHMM_SCORE,
		};

		/**
		 * VCF_FILTER_VALUES also appears in cnAndAllelicOrder, so when present it gets a leaf in
		 * both groups.
		 */
		private static final ColumnIdentifier[] svOrder = {
				FUSION_JUNCTION_1, FUSION_JUNCTION_2, SV_EVENT_QUALITY,
				SV_MOLECULE_COUNT, VCF_FILTER_VALUES, PERCENT_IN_OGM_CONTROL_DATABASE, SV_VAF, SV_ZYGOSITY
		};
	}

	/**
	 * The node's user object is the untranslated label; the label field holds the translated one
	 * shown and matched on.
	 */
	abstract static class PrefNode extends DefaultMutableTreeTableNode {

		String label;

		private PrefNode(String label, boolean allowsChildren) {
			super(label, allowsChildren);
			this.label = i18nTranslate(label);
		}

		String getLabel() {
			return label;
		}

		String getTooltip() {
			return null;
		}
	}

	/**
	 * Group rows show only their label; Show and Description are null and cannot be edited.
	 */
	static class PrefGroupNode extends PrefNode {

		static final String PREF_NODE_ROOT_LABEL = ""; // $NON-NLS-1$

		PrefGroupNode(String groupLabel) {
			super(groupLabel, true);
		}

		@Override
		public void setValueAt(Object value, int col) {
			// Reached only if editing is attempted despite isEditable returning false.
			throw new UnsupportedOperationException("No value to set on PrefGroup column " + col);
		}

		@Override
		public Object getValueAt(int i) {
			switch (i) {
			case 0:
				return getLabel();
			case 1:
				return null;
			case 2:
				return null;
			default:
				return ""; // $NON-NLS-1$
			}
		}

		@Override
		public boolean isEditable(int i) {
			return false;
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

	}

	/**
	 * Leaf for one preference; the Show column reads and sets its visibility through the owning
	 * tree.
	 */
	static class PrefValueNode extends PrefNode {
		ColumnPreference preference;
		TablePrefTree prefTreeUI;
		TablePreferencesTarget prefTarget;

		PrefValueNode(ColumnPreference pref, TablePreferencesTarget prefTarget, TablePrefTree prefTreeUI, String label) {
			super(label, false);
			this.preference = pref;
			this.prefTarget = prefTarget;
			this.prefTreeUI = prefTreeUI;
		}

		ColumnPreference getPreference() {
			return preference;
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public Object getValueAt(int i) {
			switch (i) {
			case 0:
				return getLabel();
			case 1:
				return preference.isShowing();
			case 2:
				return preference.getDescription();
			default:
				return ""; // $NON-NLS-1$
			}
		}

		@Override
		public void setValueAt(Object value, int i) {
			switch (i) {
			case 1:
				prefTreeUI.setColumnVisible(this, (Boolean) value);
				prefTarget.fireTablePreferencesChanged();
				break;
			}
		}

		@Override
		public boolean isEditable(int i) {			
			return i == 1;
		}

		/**
		 * Builds an HTML table of label, Show state and, when present, the description.
		 */
		@Override
		public String getTooltip() {
			String result = "<html><table border='0'>"; // $NON-NLS-1$
			result += "<tr><td valign='top'>" + i18nTranslate("Column") + ":</td><td>" + getLabel() + "</td></tr>"; // $NON-NLS-2$ $NON-NLS-3$
			result += "<tr><td valign='top'>" + i18nTranslate("Show") + ":</td><td>" + (preference.isShowing() ? i18nTranslate("Yes") : i18nTranslate("No"))
					+ "</td></tr>"; // $NON-NLS-2$ $NON-NLS-3$
			if (preference.getDescription() != null && !preference.getDescription().isEmpty()) {
				result += "<tr><td valign='top'>Description:</td><td width='250'>" + preference.getDescription() + "</td></tr>"; // $NON-NLS-2$ $NON-NLS-3$
			}
			result += "</table></html>"; // $NON-NLS-1$
			return result;

		}

		@Override
		public String toString() {
			return getLabel();
		}
	}
}
