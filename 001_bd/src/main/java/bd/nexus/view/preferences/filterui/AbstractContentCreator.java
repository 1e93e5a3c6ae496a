/*
 * Shared base for builders of Swing filter-settings content, turning event filter preferences into
 * rows of checkbox, text field and unit label. A checkbox activator toggles a preference's enabled
 * flag, and numeric text fields are backed by DoubleModel or LongModel, whose change listeners
 * push each new value into the preference. Every edit, whether a toggle or a value, ends in the
 * subclass's applySettingsChange, so subclasses decide how a change is propagated.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.LongFilterValue;
import bd.nexus.view.preferences.NumericalFilterValue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.LongModel;
import legacy.bd.ui.LongTextField;
import legacy.bd.ui.ValidatingTextField;

public abstract class AbstractContentCreator implements ContentCreator {
	protected PrefTree prefTree;
	
	AbstractContentCreator(PrefTree prefTree) {
		this.prefTree = prefTree;
	}

	/**
	 * Returns true when a numeric preference has been given a full row with its own activator, so
	 * the caller need add nothing more. A non-numeric value gets only a checkbox spanning two
	 * cells and false, and anything that is not an EventFilterPreferenceValue adds nothing and
	 * returns false.
	 */
	protected boolean makeComponentForParam(EventFilterPreference p, final JPanel content, final boolean editable) {
		if (!(p instanceof EventFilterPreferenceValue)) {
			return false;
		}
		
		EventFilterPreferenceValue param = (EventFilterPreferenceValue) p;
		JCheckBox activator = createStandardActivator(param, editable);
		boolean canSubsume = (param instanceof NumericalFilterValue);
		
		if (canSubsume) {
			if (param instanceof LongFilterValue) {
				addStandardLongContent((LongFilterValue) param, content, editable, true);
			} else if (param instanceof DoubleFilterValue) {
				addStandardDoubleContent((DoubleFilterValue) param, content, editable, true);
			}
			
			return true;
		} else {
			content.add(activator, "spanx 2, wrap");
			return false;
		}
	}

	protected JCheckBox createStandardActivator(EventFilterPreferenceValue param, final boolean editable) {
		final JCheckBox activator = new JCheckBox(param.getDisplayName());
		// The checkbox starts from the preference's stored enabled flag and is disabled, not
		// hidden, when the content is read-only.
		activator.setSelected(param.isEnabled());
		activator.setEnabled(editable);
		activator.addActionListener(createStandardActivatorAction(activator, param, editable));
		return activator;
	}

	protected ActionListener createStandardActivatorAction(final JCheckBox activator, final EventFilterPreferenceValue param, final boolean editable) {
		return new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				// Enabled is recorded only if the box is checked and the content is editable, so
				// with editable false this always stores false.
				param.setEnabled(activator.isSelected() && editable);
				applySettingsChange();
			}
		};
	}

	protected abstract void applySettingsChange();

	protected void addStandardDoubleContent(final DoubleFilterValue dv, JPanel content, final boolean editable, boolean addActivator) {
		DoubleModel doubleModel = createDoubleModel(dv);
        doubleModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The model value is written into the preference before applySettingsChange so the
                // change handler sees the new value.
                dv.setValue(doubleModel.getValue());
                applySettingsChange();
            }
        });
        
        final ValidatingTextField field = new DoubleTextField(doubleModel);
        field.setEnabled(editable);
        field.setHorizontalAlignment(SwingConstants.RIGHT);

        JLabel unitText = new JLabel();
        unitText.setText(dv.getUnit());
        
        if (addActivator) {
        	final JCheckBox activator = createStandardActivator(dv, editable);
    		// Starts the field disabled when the activator is unchecked; the item listener then
    		// follows the checkbox, which cannot be clicked when editable is false.
    		field.setEnabled(activator.isSelected() && editable); //propagate activator state
    		activator.addItemListener(new ItemListener() {
    			@Override
    			public void itemStateChanged(ItemEvent e) {
    				field.setEnabled(activator.isSelected());
    			}
    		});
        	content.add(activator);
        } else {
        	// Without an activator the display name goes in a plain label, so the row still has
        	// three cells: name, growing field, and the unit that ends the row.
        	content.add(new JLabel(dv.getDisplayName()));
        }
        content.add(field, "growx");
        content.add(unitText, "wrap");
	}

	protected DoubleModel createDoubleModel(DoubleFilterValue dv) {
		return new DoubleModel(dv.getValue(), dv.getLowerBound(), dv.getUpperBound());
	}

	protected void addStandardLongContent(final LongFilterValue longValue, JPanel content, final boolean editable, boolean addActivator) {
		LongModel longModel = createLongModel(longValue);
        longModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                // Same order as the double case: the value is stored first, then
                // applySettingsChange runs.
                longValue.setValue(longModel.getValue());
                applySettingsChange();
            }
        });

        final ValidatingTextField field = new LongTextField(longModel);
        field.setEnabled(editable);
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        JLabel unitText = new JLabel();
        unitText.setText(longValue.getUnit());

        if (addActivator) {
        	final JCheckBox activator = createStandardActivator(longValue, editable);
    		field.setEnabled(activator.isSelected() && editable); //propagate activator state
    		activator.addItemListener(new ItemListener() {
    			@Override
    			public void itemStateChanged(ItemEvent e) {
    				field.setEnabled(activator.isSelected());
    			}
    		});
        	content.add(activator);
        } else {
        	content.add(new JLabel(longValue.getDisplayName()));
        }
        content.add(field, "growx");
        content.add(unitText, "wrap");
	}

	protected LongModel createLongModel(LongFilterValue longValue) {
		// Unlike the double model, the long range is fixed at 0 to Long.MAX_VALUE rather than
		// taken from the preference.
		return new LongModel(longValue.getValue(), 0, Long.MAX_VALUE);
	}

	@Override
	public String getQuickText() {
		// Default of no quick text; subclasses may override.
		return null;
	}
}
