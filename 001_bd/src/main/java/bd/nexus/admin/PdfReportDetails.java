/*
 * Builds a three-column Swing form of check boxes, radio buttons and multiselection boxes, and
 * keeps each control bound both ways to a Boolean property of a ReportSelectionModel. setModel
 * clears and rebuilds the whole form for a model, binding each control through a Link or RadioLink
 * that copies control state into the property and property values back into the control. Each
 * bound property also gets mainListener, which reports changes to the owning PdfReportPanel
 * through markDirty. That listener stays silent until setModel has finished, because
 * enableMainListener is false during the build. updateEditable walks the component tree to enable
 * or disable the controls together.
 */
package bd.nexus.admin;

import bd.common.util.Fun;
import bd.domainentities.core.CNEventClassificationModel;
import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.view.MultiselectionBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * Main panel for configuring the PDF reports.
 */
public class PdfReportDetails extends JPanel {
	
	private final JCheckBox includeSampleAttributes = new JCheckBox("Include Sample Attributes");
	private final JCheckBox includeISCNNomenclature = new JCheckBox("Include ISCN Nomenclature");
	private final JCheckBox includeOverviewIdeogram = new JCheckBox("Include Overview Ideogram");
	private final JCheckBox includeWholeGenomePlot = new JCheckBox("Include Whole Genome Plot");
	
	private final JCheckBox includeEventTable = new JCheckBox("Include Events");
	private final JCheckBox eventTableColumns = new JCheckBox("Include Selected Attributes");
	private final JCheckBox includeIndividualChromosomePlots = new JCheckBox("Include Individual Chromosome Overviews");
	private final JRadioButton allChromosomes = new JRadioButton("All Chromosomes");
	private final JRadioButton onlyChromosomesWithSelectedEvents = new JRadioButton("Only Chromosomes with Selected Events");
	private final JCheckBox includeSelectedTracks = new JCheckBox("Include Selected Tracks");
	private final JCheckBox eventInformationWithEachChromosome = new JCheckBox("Include Event Information with each Chromosome");
	private final JCheckBox chromEventTableColumns = new JCheckBox("Include Selected Attributes");
	private final JCheckBox includeSelectedChromTracks = new JCheckBox("Include Selected Tracks");
			
	
	/**
	 * Groups allChromosomes and onlyChromosomesWithSelectedEvents so that selecting one deselects
	 * the other.
	 */
	private final ButtonGroup bg = new ButtonGroup();
	/**
	 * Applied by updateEditable to every check box, radio button and MultiselectionBox in the
	 * tree; starts true.
	 */
	private boolean editable = true;
	/**
	 * Gates mainListener; it is false while setModel binds controls, so the initial syncing and
	 * the forced write at includeSelectedChromTracks do not mark the report dirty.
	 */
	private boolean enableMainListener;
	private ReportSelectionModel model;
	private final PdfReportPanel parent;
	/**
	 * setModel replaces this with a fresh instance; properties register it through
	 * addWeakListener, and this field holds the reference to the current instance.
	 */
	private Property.Listener<Boolean> mainListener = new Property.Listener<Boolean>() {
		@Override
		public void onChange(Boolean oldValue, Boolean newValue) {
			if (enableMainListener) {
				markDirty();
			}
		}};
	
	/**
	 * setModel runs before parent is assigned; markDirty, which uses parent, is not reached then
	 * because mainListener stays disabled until setModel ends.
	 */
	PdfReportDetails(PdfReportPanel parent, ReportSelectionModel model) {
		this.setModel(model);
		this.parent = parent;
	}

	/**
	 * Removes RadioLinks left by an earlier setModel so the buttons stop writing into the previous
	 * model's properties, then links each button i to props[i]; props must have at least as many
	 * entries as buttons.
	 */
	private void bind(JRadioButton[] buttons, Property<Boolean>[] props, Property<Boolean> visibility) {
		for (JRadioButton b : buttons) {
			for (ChangeListener l : b.getChangeListeners()) {
				if (l instanceof RadioLink) {
					b.removeChangeListener(l);
				}
			}
		}
		for (int i = 0; i < buttons.length; i++) {
			RadioLink link = new RadioLink(buttons, props, i, visibility);
			props[i].addWeakListener(mainListener);
			// The button is synced before its link is attached, so this initial setSelected does
			// not feed back into the property.
			buttons[i].setSelected(props[i].get());
			buttons[i].addChangeListener(link);
			props[i].addWeakListener(link);
		}
	}
	
	/**
	 * Uses a visibility property fixed at true, so the box stays visible.
	 */
	private void bind(JCheckBox box, Property<Boolean> prop) {
		bind(box, prop, new Property<Boolean>(true));
	}
	
	/**
	 * Strips any earlier Link first, for the same reason as the radio variant, then syncs the box
	 * from the property before attaching the new link.
	 */
	private void bind(JCheckBox box, Property<Boolean> prop, Property<Boolean> visibility) {
		for (ChangeListener l : box.getChangeListeners()) {
			if (l instanceof Link) {
				box.removeChangeListener(l);
			}
		}
		box.setSelected(prop.get());
		Link link = new Link(box, prop, visibility);
		box.addChangeListener(link);
		prop.addWeakListener(link);
		prop.addWeakListener(mainListener);
	}
	
	/**
	 * props must have at least as many entries as boxes; each pair is bound with the same
	 * visibility property.
	 */
	private void bind(JCheckBox boxes[], Property<Boolean> props[], Property<Boolean> visibility) {
		for (int i = 0; i < boxes.length; i++)
			bind(boxes[i], props[i], visibility);
	}
	
	/**
	 * Creates one unbound check box per classification, labelled "All <name> Events"; binding is
	 * left to the caller.
	 */
	private JCheckBox[]createClassifiers(CNEventClassificationModel[] classificationModels) {
		JCheckBox classifiers[] = new JCheckBox[classificationModels.length];
		for (int i = 0; i < classificationModels.length; i++) 
			classifiers[i] = new JCheckBox("All "+classificationModels[i].name()+" Events");
		return classifiers;
	}
	
	/**
	 * One radio button per named property, labelled with its name and joined to the given group,
	 * so selecting one clears the others; the group's buttons are then bound to the properties.
	 */
	private JRadioButton[] createClassifierOptions(ButtonGroup bg, NamedProperty<Boolean> cases[], Property<Boolean> vis) {
		JRadioButton classifiers[] = new JRadioButton[cases.length];
		for (int i = 0; i < cases.length; i++) 
			classifiers[i] = new JRadioButton(cases[i].getName());
		for (JRadioButton classifier : classifiers)
			bg.add(classifier);
		bind(classifiers, cases, vis);
		return classifiers;
	}
	
	/**
	 * Needs at least three classifier options (indices 0 to 2). Option 1 and eventTableColumns
	 * each lose their text to a MultiselectionBox placed on the same row, so the button or box and
	 * its dropdown read as one labelled control.
	 */
	private void addEventTableControls(JComponent left, JCheckBox includeEventTable, NamedProperty<Boolean>[] classifierProps, JRadioButton classifierOptions[], JCheckBox eventTableColumns, NamedProperty<Boolean>[] props) {
		left.add(includeEventTable, "wrap");
		left.add(classifierOptions[0] ,"gapLeft 20, wrap");
		MultiselectionBox box0 = new MultiselectionBox();
		box0.setConjunction(true);
		box0.setText(classifierOptions[1].getText());
		box0.setProperties(classifierProps);
		// Cleared only after box0 has copied the text.
		classifierOptions[1].setText("");
		left.add(classifierOptions[1],"gapLeft 20, split");
		left.add(box0, "gap 0, align left, wrap");
		left.add(classifierOptions[2],"gapLeft 20, wrap");
		eventTableColumns.setText("");
		MultiselectionBox box1 = new MultiselectionBox();
		box1.setConjunction(true);
		box1.setText("Include Selected Attributes");
		left.add(eventTableColumns,"gapLeft 20, split");
		left.add(box1, "gap 0, align left, wrap");
		box1.setProperties(props);
	}
	
	public ReportSelectionModel getModel() {
		return model;
	}

	public void markDirty() {
		parent.markDirty();
	}
	
	/**
	 * Rebuilds the form from scratch: the left column holds sample-level options, the middle one
	 * the event table and track options, and the right one the per-chromosome options. It ends by
	 * applying the current editable state to the new controls.
	 */
	void setModel(ReportSelectionModel model) {
		this.removeAll();
		
		// A fresh listener is created for this model's properties; the field now points to it.
		mainListener = new Property.Listener<Boolean>() {
			@Override
			public void onChange(Boolean oldValue, Boolean newValue) {
				if (enableMainListener) {
					markDirty();
				}
			}};
			
		// Silences dirty tracking while the bindings below push model values into the controls.
		enableMainListener = false;
		this.model = model;

		CNEventClassificationModel classificationModels[] = model.getClassifications();

		
		JPanel c = new JPanel();
		ButtonGroup classGroup = new ButtonGroup();
		JCheckBox[] classifiers = createClassifiers(classificationModels);
		bind(classifiers, model.classifiers, new Property<Boolean>(true));
		// classGroup is local, so each rebuild gets a new group for the event-table classifier
		// options.
		JRadioButton classifierOptions[] = createClassifierOptions(classGroup, model.classifierOptions, new Property<Boolean>(true));
		JCheckBox[] chromClassifiers = createClassifiers(classificationModels);
		bind(chromClassifiers, model.chromClassifiers, new Property<Boolean>(true));
		JCheckBox[] chromTableClassifiers = createClassifiers(classificationModels);

		
		bind(includeISCNNomenclature, model.includeISCNNomenclature, new Property<Boolean>(true));
		bind(includeSampleAttributes, model.includeSampleAttributes, new Property<Boolean>(true));
		bind(includeOverviewIdeogram, model.includeOverviewIdeogram, new Property<Boolean>(true));
		bind(includeWholeGenomePlot, model.includeWholeGenomePlot, new Property<Boolean>(true));
						
		JPanel left = new JPanel();
		left.setLayout(new MigLayout("hidemode 3"));
		JPanel right = new JPanel();
		JPanel mid = new JPanel();
		mid.setLayout(new MigLayout("hidemode 3"));
		right.setLayout(new MigLayout("hidemode 3"));
		// The "[top]" row constraint top-aligns the three columns, which differ in height.
		c.setLayout(new MigLayout("", "", "[top]"));
		
		left.add(includeISCNNomenclature, "wrap");
		// The MultiselectionBox beside it carries the label, so the check box text is cleared.
		includeSampleAttributes.setText("");
		MultiselectionBox box1 = new MultiselectionBox();
		box1.setConjunction(true);
		box1.setText("Include Sample Attributes");
		left.add(includeSampleAttributes,"split");
		left.add(box1, "gap 0, align left, wrap");
		
		box1.setProperties(model.sampleAttributes);
		// These properties are not bound to a control here, so mainListener is attached directly
		// for their changes to mark the report dirty.
		for (int i = 0; i < model.sampleAttributes.length; i++) {
			model.sampleAttributes[i].addWeakListener(mainListener);
		}

		left.add(includeOverviewIdeogram, "wrap");
		left.add(includeWholeGenomePlot, "wrap");
		
		bind(includeEventTable, model.includeEventTable, new Property<Boolean>(true));
		bind(eventTableColumns, model.eventTableColumns);
		addEventTableControls(mid, includeEventTable, model.classifiers, classifierOptions, eventTableColumns,model.includedColumns);
		for (int i = 0; i < model.includedColumns.length; i++) {
			model.includedColumns[i].addWeakListener(mainListener);
		}
		
		bind(includeSelectedTracks, model.includeSelectedTracks);
		box1 = new MultiselectionBox();
		box1.setConjunction(true);
		box1.setText("Include Selected Tracks");
		includeSelectedTracks.setText("");
		mid.add(includeSelectedTracks,"gapLeft 20, split");
		mid.add(box1, "gap 0, align left, wrap");
		box1.setProperties(model.includedTracks);
		for (int i = 0; i < model.includedTracks.length; i++) {
			model.includedTracks[i].addWeakListener(mainListener);
		}
		

		right.add(includeIndividualChromosomePlots, "wrap");

		bind(includeIndividualChromosomePlots, model.includeIndividualChromosomePlots, new Property<Boolean>(true));
		
		bg.add(allChromosomes);
		bg.add(onlyChromosomesWithSelectedEvents);
		
		// Arrays pair positionally: allChromosomes with model.allChromosomes, the second button
		// with model.onlyChromosomesWithSelectedEvents.
		bind(new JRadioButton[]{allChromosomes, onlyChromosomesWithSelectedEvents}, new Property[]{model.allChromosomes, model.onlyChromosomesWithSelectedEvents}, new Property<Boolean>(true));

		right.add(allChromosomes, "gapLeft 20, wrap");
		
		MultiselectionBox box0 = new MultiselectionBox();
		box0.setConjunction(true);
		// The box label comes from the property's name, not from the button text, which is cleared
		// just below.
		box0.setText(model.onlyChromosomesWithSelectedEvents.getName());
		box0.setProperties(model.chromClassifiers);
		onlyChromosomesWithSelectedEvents.setText("");
		right.add(onlyChromosomesWithSelectedEvents, "gapLeft 20, split");
		right.add(box0, "gap 0, align left, wrap");
		
		bind(eventInformationWithEachChromosome, model.eventInformationWithEachChromosome);
		
		bind(chromTableClassifiers, model.chromTableClassifiers, new Property<Boolean>(true));

		bind(chromEventTableColumns, model.chromEventTableColumns, new Property<Boolean>(true));
		for (int i = 0; i < model.includedChromColumns.length; i++) {
			model.includedChromColumns[i].addWeakListener(mainListener);
		}
		
		bind(includeSelectedChromTracks, model.includeSelectedChromTracks);
		box1 = new MultiselectionBox();
		box1.setText("Include Selected Tracks");
		box1.setConjunction(true);
		includeSelectedChromTracks.setText("");
		right.add(box1, "gapLeft 20, align left, wrap");
		// Forced to true on every rebuild; with enableMainListener still false, this does not mark
		// the report dirty.
		model.includeSelectedChromTracks.set(true);
		box1.setProperties(model.includedChromTracks);
		for (int i = 0; i < model.includedChromTracks.length; i++) {
			model.includedChromTracks[i].addWeakListener(mainListener);
		}
		
		c.add(left);
		c.add(mid);
		c.add(right);

		this.setLayout(new BorderLayout());
		// The three columns sit in a scroll pane so a small window can still reach every control.
		this.add(new JScrollPane(c), BorderLayout.CENTER);
		

		// Turned back on only after every binding is made, so only later user or model changes
		// reach markDirty.
		enableMainListener = true;
		updateEditable();
	}
	
	/**
	 * Depth-first, pre-order: f sees each component before its children; recursion depth follows
	 * the nesting of containers.
	 */
	private void visit(Component comp, Fun<Component, Void> f) {
		f.eval(comp);
		if (comp instanceof Container) {
			Container c = (Container)comp;
			for (int i = 0; i < c.getComponentCount(); i++) {
				visit(c.getComponent(i), f);
			}			
		}
	}
	
	private void updateEditable() {
		this.visit(this, new Fun<Component, Void>() {
			@Override
			public Void eval(Component component) {
				// Panels and scroll panes are left alone; only the input controls change state.
				if ((component instanceof JCheckBox) || (component instanceof JRadioButton)) {
					component.setEnabled(editable);
				} else if (component instanceof MultiselectionBox) {
					((MultiselectionBox) component).setEditable(editable);
				} 
				return null;
			}});
	}
	
	/**
	 * Walks the tree only when the value actually changes.
	 */
	void setEditable(boolean value) {
		if (editable != value) {
			editable = value;
			updateEditable();
		}
	}
	
	/**
	 * Two-way bridge between one check box and one property; it also shows or hides the box as the
	 * visibility property changes.
	 */
	static class Link implements ChangeListener, Property.Listener<Boolean> {
		final JCheckBox box;
		final Property<Boolean> prop;
		final Property<Boolean> vis;
		final Property.Listener<Boolean> visibilityListener = new Property.Listener<Boolean>(){
			@Override
			public void onChange(Boolean oldValue, Boolean newValue) {
				box.setVisible(newValue);
			}};
		
		Link(JCheckBox box, Property<Boolean> prop, Property<Boolean> visibility) {
			this.box = box;
			this.prop = prop;
			this.vis = visibility;
			// Initial visibility comes from vis before its listener can fire.
			box.setVisible(vis.get());
			vis.addWeakListener(visibilityListener);
		}
		@Override
		public void stateChanged(ChangeEvent changeEvent) {
			// A ChangeListener also fires on rollover and press, not just on selection; each
			// firing writes the box's current selection into the property.
			prop.set(box.isSelected());
		}
		@Override
		public void onChange(Boolean oldValue, Boolean newValue) {
			box.setSelected(newValue);
		}
	}
	
	/**
	 * Like Link, but for button k of a radio group; a visibility change shows or hides every
	 * button in the group.
	 */
	static class RadioLink implements ChangeListener, Property.Listener<Boolean> {
		final JRadioButton buttons[];
		final Property<Boolean>[] props;
		final int k;
		final Property<Boolean> vis;
		final Property.Listener<Boolean> visibilityListener = new Property.Listener<Boolean>(){
			@Override
			public void onChange(Boolean oldValue, Boolean newValue) {
				for (JRadioButton b : buttons) {
					b.setVisible(newValue);
				}
			}};
		
		RadioLink(JRadioButton boxes[], Property<Boolean> props[], int k, Property<Boolean> visiblity) {
			this.buttons = boxes;
			this.props = props;
			this.k = k;
			this.vis = visiblity;
			vis.addWeakListener(visibilityListener);
			for (JRadioButton b : buttons) {
				b.setVisible(vis.get());
			}
		}
		@Override
		public void stateChanged(ChangeEvent changeEvent) {
			// When another button in the group is selected, the ButtonGroup deselects button k and
			// this writes false; choosing onlyChromosomesWithSelectedEvents therefore sets its
			// property true and model.allChromosomes false.
			props[k].set(buttons[k].isSelected());
		}
		@Override
		public void onChange(Boolean oldValue, Boolean newValue) {
			buttons[k].setSelected(newValue);
		}
	}
}
