package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.ClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.TaggingPipelineNode;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.ClassificationPrefValue;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.uiutil.UIResources;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import legacy.bd.ui.DialogUtil;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog content for a classification filter node, showing one row per classification with one
 * radio button per filter action. Every click writes straight into the shared
 * ClassificationPrefValue and applies the change immediately.
 */
public class ClassificationSettingDialogCreator extends
		FilterSettingsContentCreator<ClassificationFilter> {
	
	/** classification preference associated with this dialog */
	private ClassificationPrefValue classificationPrefValue;

	/** define the order of the columns. */
    private TaggingPipelineNode.FilterAction[] columnOrder = new TaggingPipelineNode.FilterAction[] { 
			TaggingPipelineNode.FilterAction.SHOW, 
			TaggingPipelineNode.FilterAction.PASS, 
			TaggingPipelineNode.FilterAction.REMOVE
    };

	/** Info icon for column help. */
	private static final Icon infoIcon = UIResources.loadIcon("info.png");

	/** the text to display in the column header for each filter action */
	private static final EnumMap<TaggingPipelineNode.FilterAction, String> headerText = new EnumMap<>(TaggingPipelineNode.FilterAction.class);

	/** the text to display as tooltip for each filter action */
	private static final EnumMap<TaggingPipelineNode.FilterAction, String> infoText = new EnumMap<>(TaggingPipelineNode.FilterAction.class);

	/** initialize the text maps static */
	static {
		// The static block runs after the two EnumMap fields above are initialized, so
		// initTextMaps can fill them. Moving the block above those declarations would make it run
		// against null maps.
		initTextMaps();
	}

	public ClassificationSettingDialogCreator(PrefTree prefTree, ClassificationFilter unit,
											  NodeBypassController bypassController) {
		super(prefTree, unit.getName(), unit, bypassController);
	}

	@Override
	public Container makeContent() {
		JPanel content = new JPanel();
		// The layout has four columns, the name followed by the three entries of columnOrder.
		// "wrap 4" must equal 1 + columnOrder.length, or the rows shift across lines.
		content.setLayout(new MigLayout("wrap 4", "[]10[center]20[center]20[center]"));
		content.add(headerLabel(null)); // column with classification names
		content.add(headerLabel(columnOrder[0]));
		content.add(headerLabel(columnOrder[1]));
		content.add(headerLabel(columnOrder[2]));
		// The preference is stored in a field so every row controller built below writes to this
		// same instance.
		classificationPrefValue = getClassificationPreference();
		Map<String, TaggingPipelineNode.FilterAction> actionMap = classificationPrefValue.getFilterActions();
		addClassificationContent(content, actionMap);
		JScrollPane result = new JScrollPane(content);
		result.setBorder(BorderFactory.createEmptyBorder());
		result.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		Dimension psize = result.getPreferredSize();
		// The scroll pane's preferred height is capped at the height-relative screen size. For
		// example, with a 1200 px preferred height and a 900 px cap, 900 is used and the rest
		// scrolls.
		Dimension screen = DialogUtil.getHeightRelativeScreenSize(0.5,0.5);
		psize.height = Math.min(screen.height, psize.height);
		result.setPreferredSize(psize);
		return result;
	}

	/**
	 * Create a header label for the selection given by the filter action passed or return a label for the classification names
	 * if the filter action is <code>null</code>
	 * @param action selection value or <code>null</code> for classification names
	 * @return JLabel header label
	 */
	static JLabel headerLabel(TaggingPipelineNode.FilterAction action) {
		// A null action gives the name-column header. Any other action must have entries in
		// headerText and infoText, otherwise the label gets null text and a null tooltip.
		JLabel label = new JLabel();
		if (action == null) {
			label.setText("Classification");
		} else {
			label.setText(headerText.get(action));
			label.setToolTipText(infoText.get(action));
			label.setIcon(infoIcon);
			label.setHorizontalTextPosition(SwingConstants.LEFT);
			label.setIconTextGap(0);
		}
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		return label;
	}

	/**
	 * Extract the classification preference value from the {@link PrefTree}
	 * @return classification preference associated to this dialog
	 */
	private ClassificationPrefValue getClassificationPreference() {
		// This assumes the tree returns at least one preference for "Classified Events" and that
		// the first one is a ClassificationPrefValue. An empty list throws
		// IndexOutOfBoundsException, and another type throws ClassCastException.
		List<EventFilterPreference> prefList = prefTree.getNamedFilterPreferences(Collections.singletonList("Classified Events"));
		return (ClassificationPrefValue)prefList.get(0);
	}
	
	/**
	 * Add rows for the classifications and preselect the value stored in the preference
	 * @param content the container to add the classifications
	 * @param actionMap a precreated map of the current filter actions for all classifications
	 */
	private void addClassificationContent(Container content, Map<String, TaggingPipelineNode.FilterAction> actionMap) {
		// Row order follows the map's iteration order. The null key is skipped here so that the
		// unclassified row always comes last.
		for(Entry<String, TaggingPipelineNode.FilterAction> entry: actionMap.entrySet()) {
			String classificationName = entry.getKey();
			TaggingPipelineNode.FilterAction action = entry.getValue();
			/* do not use unclassified */
			if (classificationName != null) {
				ButtonGroupController controller = new ButtonGroupController(classificationName, classificationPrefValue);
				addClassificationRow(content, classificationName, controller, action);
			}
		}
		// The unclassified row is added even when the map has no null key. In that case the
		// selection is null and addClassificationRow fails on it.
		TaggingPipelineNode.FilterAction unclassifiedSelection = actionMap.get(null);
		ButtonGroupController unclassifiedController = new ButtonGroupController(null, classificationPrefValue);
		addClassificationRow(content, "unclassified", unclassifiedController, unclassifiedSelection);
	}

	/**
	 * Add a classification row to the container using the classification name, creating buttons and linking them to
	 * the controller. The radio button corresponding to the selection will be checked
	 * @param content target container
	 * @param displayName classification name
	 * @param controller controller for linking all radio buttons
	 * @param selection selection that should be preset when adding
	 */
	private void addClassificationRow(Container content, String displayName, ButtonGroupController controller, TaggingPipelineNode.FilterAction selection) {
		// A button is created for every FilterAction value, but only those listed in columnOrder
		// are added to the panel.
		EnumMap<TaggingPipelineNode.FilterAction, AbstractButton> buttons = new EnumMap<>(TaggingPipelineNode.FilterAction.class);
		Map<AbstractButton, TaggingPipelineNode.FilterAction> controllerMap = new HashMap<>();
		ButtonGroup group = new ButtonGroup();
		/* buttons are not shown in this order */
		for (TaggingPipelineNode.FilterAction filterAction: TaggingPipelineNode.FilterAction.values()) {
			JRadioButton radioButton = new JRadioButton();
			radioButton.setActionCommand(filterAction.toString());
			radioButton.setEnabled(editable);
			group.add(radioButton);
			buttons.put(filterAction, radioButton);
			controllerMap.put(radioButton, filterAction);
		}
		// The selection must be a FilterAction that has a button. A null selection makes
		// selectedButton null and throws a NullPointerException.
		AbstractButton selectedButton = buttons.get(selection);
		// This preset happens before the controller registers its listeners. Selecting the button
		// programmatically does not fire an action event either way, so no preference write
		// happens here.
		selectedButton.setSelected(true);
		JLabel classificationLabel = new JLabel(displayName);
		content.add(classificationLabel);
		// Buttons are added in column order, which matches the header order in makeContent.
		for (TaggingPipelineNode.FilterAction column : columnOrder) {
			AbstractButton btn = buttons.get(column);
			content.add(btn);
		}
		// Listeners are attached only after the preset, so building the row never triggers
		// applySettingsChange.
		controller.setButtons(controllerMap);
	}


	private static void initTextMaps() {
		headerText.put(TaggingPipelineNode.FilterAction.SHOW, "Always Show");
		headerText.put(TaggingPipelineNode.FilterAction.PASS, "Do Nothing");
		headerText.put(TaggingPipelineNode.FilterAction.REMOVE, "Remove");
		StringBuilder showBuilder = new StringBuilder();
		showBuilder.append("<html>");
		showBuilder.append("Display events with selected classification regardless of filter setting after this stage.");
		showBuilder.append("</html>");
		infoText.put(TaggingPipelineNode.FilterAction.SHOW, showBuilder.toString());
		StringBuilder passBuilder = new StringBuilder();
		passBuilder.append("<html>");
		passBuilder.append("Pass events with selected classification to the next filter stage");
		passBuilder.append("</html>");
		infoText.put(TaggingPipelineNode.FilterAction.PASS, passBuilder.toString());
		StringBuilder removeBuilder = new StringBuilder();
		removeBuilder.append("<html>");
		removeBuilder.append("Remove events with selected classification.");
		removeBuilder.append("</html>");
		infoText.put(TaggingPipelineNode.FilterAction.REMOVE, removeBuilder.toString());
	}

	/**
	 * A button group class for synchronizing the radio buttons.
	 */
	private class ButtonGroupController implements ActionListener {
		/** the actions associated with the buttons */
		private Map<AbstractButton, TaggingPipelineNode.FilterAction> itemActions;
		/** the classification name that is associated with this controller */
		final String classification;
		final ClassificationPrefValue classificationPref;

		ButtonGroupController(String classification, ClassificationPrefValue classificationPref) {
			this.classification = classification;
			this.classificationPref = classificationPref;
			itemActions = new HashMap<AbstractButton, TaggingPipelineNode.FilterAction>();
		}

		/** set the map between the buttons and the actions. */
		void setButtons(Map<AbstractButton, TaggingPipelineNode.FilterAction> buttonMap) {
			this.itemActions = buttonMap;
			for (Entry<AbstractButton, TaggingPipelineNode.FilterAction> entry : buttonMap.entrySet()) {
				AbstractButton btn = entry.getKey();
				btn.addActionListener(this);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String actionCommand = e.getActionCommand();
			// This relies on each button's action command being FilterAction.toString(), as set in
			// addClassificationRow. That holds only while toString() returns the constant name
			// that valueOf expects.
			TaggingPipelineNode.FilterAction filterAction = TaggingPipelineNode.FilterAction.valueOf(actionCommand);
			// A null classification stands for the unclassified row.
			classificationPref.setFilterAction(classification, filterAction);
			applySettingsChange();
		}
	}
}
