package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinationObservers;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.uiutil.I18nFilterNodesLabels;
import bd.uiutil.ShapeIcon;
import bd.uiutil.UIShapes;

import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * The graphical component representing a single filter node
 * in a filter tree diagram.
 */
@SuppressWarnings("serial")
class FilterUnitComponent extends JPanel {

	// main content
	private static int MAIN_CONTENT_WIDTH=160;
	private static int MAIN_CONTENT_HEIGHT = 61;
	private static int DECORATOR_HEIGHT = 23;
	private static int DECORATOR_WIDTH = 24;
	static String UNIT_CONSTRAINT = "alignx center, width " + MAIN_CONTENT_WIDTH
			+ ", height " + MAIN_CONTENT_HEIGHT;
	private static Color MAIN_COLOR = new Color(228, 228, 228);
	private static Color CONTROL_COLOR = new Color(205, 205, 210);
	private static Color	BORDER_COLOR = new Color(205, 205, 210);
	private static Color GEAR_COLOR = Color.darkGray;
	private static float scale=0.8f;
	private static Shape SETTING_SHAPE = UIShapes.getShape("gear", scale);
	private static Shape PREF_LINK_INDICATOR = UIShapes.getShape("arrow_brackets", scale);
	private static Shape OUT_DATA =	UIShapes.getShape("forwards_info", scale);
	private static Shape IN_DATA = UIShapes.getShape("accepts_info", scale);

	private static final String ACTIVATED_CARD = "activated";
	private static final String INACTIVATED_CARD = "inactivated";

	private CardLayout cardLayout;

	private JButton paramButton;
	private JLabel dataTransferLabel;
	protected JLabel quickTextLabel;
	private String name;
	private PipelineFilterNode unit;
	private ContentCreator gearContentCreator;
	private FilterCompSettingAction gearAction;
	private JCheckBox bypassCheckbox;
	protected NodeBypassController bypassController;
	private LockableFilterNodeController nodeLockController;
	private NodeInactivationController inactivationController;

	// some inner state of the component to decide on indicators and features
	private boolean isPrefLinked=false;
	private boolean isInclusion=false;
	private boolean acceptsData=false;
	private boolean forwardsData=false;
	private String sideArrowsTooltip=null;

	// ======== constructors and state setters =======
	/**
	 * Constructor for component that is editable
	 *
	 * @param unit
	 *            - the chain unit that this UI element is to represent
	 * @param prefAction
	 *            - the action content creator from which the
	 *            parameter settings GUI can be created
	 * @param bypassController - bypass checkbox control
	 * @param nodeLockController - lock control for the bypass checkbox
	 */
	FilterUnitComponent(PipelineFilterNode unit,
			ContentCreator prefAction,
			ModelFilterCoordinationObservers cursorUpdater,
			NodeBypassController bypassController,
			NodeInactivationController inactivationController,
			LockableFilterNodeController nodeLockController) {
		
		// The shown label is the node's own name, translated later in getText.
		this(unit.getName(), unit, prefAction, cursorUpdater,
				bypassController, inactivationController, nodeLockController);
	}

	/**
	 * Constructor for a representation for non editable filter
	 * labeling purposes rather than for actual control on the reference filter
	 * run
	 *
	 * @param nameOnly
	 *            - text that shows in the filter component
	 */
	FilterUnitComponent(String nameOnly,
			ContentCreator prefContent) {
		
		// Name-only components have no node and no bypass or lock controller, so no bypass
		// checkbox is added; the no-op inactivation controller keeps the registration in initComps
		// from failing.
		this(nameOnly, null, prefContent,
				ModelFilterCoordinationObservers.EMPTY_IMPL,
				null, NodeInactivationController.NO_OP_NODE_ACTIVATION_CONTROLLER, null);
	}

	/**
	 * Hidden common constructor for this component
	 */
	private FilterUnitComponent(String name,
			PipelineFilterNode unit, ContentCreator prefAction,
			ModelFilterCoordinationObservers cursorUpdater,
			NodeBypassController bypassController,
			NodeInactivationController inactivationController,
			LockableFilterNodeController nodeLockController) {

		this.unit = unit;
		this.name = name;
		gearContentCreator = prefAction;
		
		// the gear button action provides
		// a panel edit view on the underlying filter setting.
		gearAction = new SampleReviewFilterSettingAction(this, cursorUpdater);
		
		bypassCheckbox = new JCheckBox();
		this.bypassController=bypassController;
		this.inactivationController=inactivationController;
		this.nodeLockController=nodeLockController;

		// Must run after the controllers are assigned, since building the bottom controls and the
		// inactivation registration both read them.
		initComps();
	}

	/**
	 * Applies sufficient UI markers/indicators to show that the filter unit
	 * performs inclusion filtering.
	 */
	void setInclusion(boolean isInclusion) {
		this.isInclusion = isInclusion;
		updateParamButton();
	}

	/**
	 * Applies sufficient UI markers/indicators to show that this
	 * filter has preferences linked across tabs.
	 */
	void setGlobal(boolean isGlobalFilterUnit) {
		isPrefLinked = isGlobalFilterUnit;
		updateParamButton();
	}

	// shows the data transfer arrows at the bottom of the component
	void addSideDecorator(boolean acceptsData, boolean forwardsData, String sideArrowsTooltip) {
		// Each call replaces both flags, so the last call decides which arrows are shown.
		this.forwardsData=forwardsData;
		this.acceptsData=acceptsData;
		this.sideArrowsTooltip=sideArrowsTooltip;
		updateDataLabel();
	}

	// refreshes the gear button and the quick text together
	void updateIndicators() {
		updateParamButton();
		updateQuickText();
	}

	void setEditable(boolean editable) {
		if (gearContentCreator != null) {
			gearContentCreator.setEditable(editable);
		}
		bypassCheckbox.setEnabled(editable);
	}
	
	void setCustomGearAction(FilterCompSettingAction action) {
		gearAction=action;
	}

	// ========== behaviors =======
	/**
	 * Switches the graphical component between its activated and inactivated representation
	 * @param isInactivated - whether this unit should be shown as inactivated
	 */
	void setInactivated(boolean isInactivated) {
		if (isInactivated) {
			cardLayout.show(this, INACTIVATED_CARD);
		} else {
			cardLayout.show(this, ACTIVATED_CARD);
		}
	}


	// ======= private helper methods =======
	private void initComps() {
		// construct the normal activated UI
		JPanel activatedCard = new JPanel(new MigLayout("fill, inset 0, gap 0"));
		activatedCard.setBackground(MAIN_COLOR);
		JLabel activatedLabel = new JLabel(getText());
		activatedLabel.setHorizontalAlignment(SwingConstants.CENTER);
		activatedCard.add(activatedLabel, "grow, spanx, wrap");
		activatedCard.add(constructBottomControls(),
				"grow, spanx, height " + DECORATOR_HEIGHT);
		activatedCard.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));

		// construct the inactivated UI
		JPanel inactivatedCard = new JPanel(new MigLayout("fill, inset 0, gap 0"));
		inactivatedCard.setBackground(MAIN_COLOR);
		JLabel inactivatedLabel = new JLabel(getText());
		inactivatedLabel.setHorizontalAlignment(SwingConstants.CENTER);
		inactivatedLabel.setForeground(Color.LIGHT_GRAY);
		inactivatedLabel.setToolTipText("Inactivated because recessive Inheritance " +
				"Pattern filtering is being applied");
		inactivatedCard.add(inactivatedLabel, "grow, spanx, wrap");
		
		JPanel bottomPanel = new JPanel();
		   bottomPanel.setBackground(CONTROL_COLOR);
		   // a minimum height forces the panel to be given a specific size
		   bottomPanel.setMinimumSize(new Dimension(0,DECORATOR_HEIGHT));
		   inactivatedCard.add(bottomPanel,
		      "grow, spanx, height " + DECORATOR_HEIGHT);
		inactivatedCard.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));

		cardLayout = new CardLayout();
		setLayout(cardLayout);

		// The card names are what setInactivated uses to pick a card, so they must match the
		// constants.
		add(activatedCard, ACTIVATED_CARD);
		add(inactivatedCard, INACTIVATED_CARD);
		cardLayout.show(this, ACTIVATED_CARD);

		// Registers this component with the inactivation controller, which is expected to switch
		// its cards through setInactivated.
		inactivationController.setNodeComponent(unit, this);
	}

	// controls on the bottom of the component includes:
	// - checkbox to enable the "bypass filter" interceptor mode
	// - indicator if the filter uses or forwards data across pipelines
	// - quick text label
	// - button to expose the editing panel for the filter
	private JPanel constructBottomControls() {
		JPanel result = new JPanel(new MigLayout("fill, ins 1, gap 1"));
		result.setBackground(CONTROL_COLOR);

		// The bypass checkbox is added only when there is a bypass controller, and the lock
		// controller is used only alongside it.
		if (bypassController != null) {
			bypassCheckbox.addActionListener(bypassController);
			bypassController.setNodeItem(unit, bypassCheckbox);
			if (nodeLockController!=null) {
				nodeLockController.setNodeItem(unit, bypassCheckbox);
			}
			bypassCheckbox.setBackground(CONTROL_COLOR);
			// A width ending in "!" fixes the width, so all decorators stay exactly
			// DECORATOR_WIDTH wide.
			result.add(bypassCheckbox, "growy, growx, width " + DECORATOR_WIDTH + "!, hidemode 0");
		}

	    dataTransferLabel = new JLabel();
	    dataTransferLabel.setToolTipText(null);
	    result.add(dataTransferLabel,
	         "growy, growx, width " + DECORATOR_WIDTH + "!, hidemode 2");

	    quickTextLabel = new JLabel();
	      quickTextLabel.setToolTipText(null);
	      quickTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
	      // wmin 0 allows the quick text to shrink below its preferred width, so long text does
	      // not push the buttons out of the fixed-width component.
	      result.add(quickTextLabel, "growy, growx, pushx, wmin 0");

	    paramButton = buildPrefButton();
	      result.add(paramButton,
	         "growy, growx, width " + DECORATOR_WIDTH + "!, hidemode 0");

	    // The updates run only after every label and the button exist, because each of them writes
	    // to those fields.
	    updateDataLabel();
	    updateParamButton();
	    updateQuickText();

		return result;
	}

	private JButton buildPrefButton() {
		JButton paramButton = new JButton();
		paramButton.setHorizontalAlignment(SwingConstants.CENTER);


		// the button opens the settings through the gear action;
		// without a content creator there is nothing to edit, so it is hidden
		if (gearContentCreator != null) {
			paramButton.addActionListener(new ActionListener() {
	         @Override
	         public void actionPerformed(ActionEvent e) {
	            // The gear action is read when the button is clicked, so a later
	            // setCustomGearAction still takes effect.
	            if (gearAction != null) {
	               gearAction.handleGearAction(gearContentCreator, name);
	            }
	         }
			} );
		} else {
			// The button stays hidden even though updateParamButton keeps setting its icon.
			paramButton.setVisible(false);
		}

		paramButton.setRolloverEnabled(true);
		paramButton.setContentAreaFilled(false);
		paramButton.setBorderPainted(false);
		paramButton.setFocusPainted(false);

		return paramButton;
	}
	
	
	private String getText() {
		StringBuilder builder = new StringBuilder();
		builder.append("<html>");
		builder.append("<p>");
		builder.append("<center>");
		builder.append("<b>");
		// The name is put into HTML without escaping, so markup characters in a translated name
		// would be read as HTML.
		builder.append(I18nFilterNodesLabels.translate(name));
		builder.append("</b>");
		builder.append("</center>");
		builder.append("</p>");
		builder.append("</html>");
		return builder.toString();
	}


	private Shape[] getDataIconShape() {
		List<Shape> result = new ArrayList<Shape>();
		if (acceptsData) {
			result.add(IN_DATA);
		}
		if (forwardsData) {
			result.add(OUT_DATA);
		}
		// The empty array is the type hint for toArray; the array returned holds IN_DATA before
		// OUT_DATA when both are present.
		return result.toArray(new Shape[0]);
	}

	private void updateDataLabel() {
		// Hidden only when neither flag is set; with hidemode 2 its space is freed as well.
		if (!acceptsData && !forwardsData) {
			dataTransferLabel.setVisible(false);
		} else {				
				ShapeIcon icon = new ShapeIcon(getDataIconShape());
				icon.setPadding(2, 2);
				icon.setFillColor(null);
				icon.setStroke(new BasicStroke());
				icon.setStrokeColor(Color.gray);	   
				dataTransferLabel.setIcon(icon);
				// A null tooltip leaves the earlier tooltip in place instead of clearing it.
				if (sideArrowsTooltip!=null) {
					dataTransferLabel.setToolTipText(sideArrowsTooltip);
				}
				dataTransferLabel.setVisible(true);
		}
	}

	// the gear is always shown, with an extra indicator for linked preferences
	private Shape[] getParamIconShape() {
		List<Shape> result = new ArrayList<Shape>();
		result.add(SETTING_SHAPE);
		if (isPrefLinked) {
			result.add(PREF_LINK_INDICATOR);
		}
		return result.toArray(new Shape[0]);
	}

	// returns null when there is nothing to tell about the filter
	private String getParamButtonTooltip() {
		List<String> tiplist = new ArrayList<String>();
		if (isInclusion) {
			tiplist.add("Adds events rather than remove");
		}
		if (isPrefLinked) {
			tiplist.add(I18nFilterNodesLabels.translate("Has preferences linked across tabs"));
		}

		if (!tiplist.isEmpty()) {
			StringBuilder tipText = new StringBuilder();
			tipText.append("<html>");
			tipText.append("This filter").append("<br>");
			for (String info: tiplist) {
				tipText.append(info + "<br>");
			}
			tipText.append("</html>");
			return tipText.toString();
		}
		// A null tooltip removes any tooltip from the button.
		return null;
	}


	// the content of the little quick text label will be set to
	// whatever arbitrary text is provided by the creator. The creators
	// might never decide to say anything with this
	protected void updateQuickText() {
		if (gearContentCreator != null) {
			// Empty or null quick text leaves the label blank; it is the creator's choice whether
			// to show anything here.
			quickTextLabel.setText(gearContentCreator.getQuickText());
			quickTextLabel.setToolTipText(gearContentCreator.getQuickText());
		}
	}

	private void updateParamButton() {
		Shape[] shapes = getParamIconShape();
		Color normalColor = GEAR_COLOR;

		// -- settings button
		// normal state button
		ShapeIcon defaultIcon = new ShapeIcon(shapes);
		defaultIcon.setFillColor(normalColor);
		paramButton.setIcon(defaultIcon);

		// hover state button
		ShapeIcon hoverIcon = new ShapeIcon(shapes);
		// The rollover icon is a brighter gear, giving hover feedback because the button paints no
		// border or background.
		hoverIcon.setFillColor(normalColor.brighter());
		paramButton.setRolloverIcon(hoverIcon);
		paramButton.setToolTipText(getParamButtonTooltip());
	}
}
