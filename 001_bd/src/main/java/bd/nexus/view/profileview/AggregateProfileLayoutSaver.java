/*
 * Attaches a modal dialog to a given button so the current aggregate view layout can be saved or
 * reset under a storage scope chosen for the current user. The constructor builds the panel, fills
 * the scope combo from the setting's available scopes, and registers listeners. The dialog is
 * created on the first click and reused after that. Save and reset both turn the selected scope
 * name back into a PrefStorageIdentifier through availableScopeMap. Each passes a storage name
 * derived from that scope and the sample.
 */
package bd.nexus.view.profileview;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.view.preferences.PrefStorageIdentifier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class AggregateProfileLayoutSaver {
    /**
     * The external button that opens the dialog, given to the constructor as its saveButton
     * parameter; the saveButton field is the dialog's own Save button.
     */
    private JButton settingsButton;

	
	private JDialog saveDialog;
	private JPanel content;
	private JComboBox<String> saveContextSelection;
	private JButton saveButton;
	private JButton deleteResetButton;
	private JButton cancelButton;
	private AggregateProfileViewSetting currentSetting;
	private Sample sample;
	private Map<String,PrefStorageIdentifier> availableScopeMap;
	
	public AggregateProfileLayoutSaver(AggregateProfileViewSetting setting, Sample s, JButton saveButton) {
		this.sample = s;
		this.currentSetting = setting;
		this.settingsButton = saveButton;
		// makeContent must run first: it creates the combo and buttons that loadData fills and
		// addActions attaches listeners to.
		makeContent();
		loadData();
		addActions();
		
	}
	
	private void loadData() {
		updateComboBox();
	}
	
	private void addActions() {
				
		settingsButton.addActionListener(e-> {
			if (saveDialog == null) {
				saveDialog = new JDialog();
				
				setContent(saveDialog);
			}
			
			showDialog(saveDialog);
		});
		
		saveButton.addActionListener(e->{
			save();
		});
		
		cancelButton.addActionListener(e->{
			dispose();
		});
		
		deleteResetButton.addActionListener(e-> {
			deleteResetSetting();
		});
	}
	
	private void makeContent() {
		content = new JPanel(new MigLayout());
		content.add(new JLabel("Save current layout to:"), "split 2");
		saveContextSelection = new JComboBox<>();
		// The prototype value fixes the combo's preferred width, so pack does not size it from the
		// longest scope name.
		saveContextSelection.setPrototypeDisplayValue("AAAAAAAAAA");
		content.add(saveContextSelection, "wrap");
		content.add(new JLabel("For user " + NexusUser.user().name()), "wrap");
		
		saveButton = new JButton("Save");
		cancelButton = new JButton("Cancel");
		deleteResetButton = new JButton("Reset");
		
		content.add(new JLabel(), "split4, pushx");
		content.add(saveButton);
		content.add(deleteResetButton);
		content.add(cancelButton);
	}
	
	private void updateComboBox() {
		List<PrefStorageIdentifier> scopes = currentSetting.availableSettings();
		this.availableScopeMap = new LinkedHashMap<>();
		
		saveContextSelection.removeAllItems();
		for (PrefStorageIdentifier s : scopes) {
			this.availableScopeMap.put(s.getName(), s);
			saveContextSelection.addItem(s.getName());
		}
	}
	
	private void setContent(JDialog dialog) {
		dialog.setTitle("Save Aggregate View...");
		dialog.setResizable(false);
		dialog.setModal(true);
		dialog.setContentPane(content);
	}

	/**
	 * The modal setVisible blocks until the dialog closes; dispose then frees the window, while
	 * the content pane is kept so the dialog can be shown again.
	 */
	private void showDialog(JDialog dialog) {
		dialog.pack();
		dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(settingsButton));
		dialog.setVisible(true);
		dialog.dispose();
	}
	
	private void save() {
		int selInd = saveContextSelection.getSelectedIndex();
		// An index of -1 (empty combo or no selection) does nothing.
		if (selInd >= 0 ) {
			String scopeKey = saveContextSelection.getItemAt(selInd);
			PrefStorageIdentifier scope = availableScopeMap.get(scopeKey);
			// dispose is passed as a callback so the dialog closes after saving; reset leaves the
			// dialog open.
			currentSetting.performSave(saveDialog, 
					AggregateProfileViewSetting.getPrefStorageName(scope, sample), 
					scope, NexusUser.user().userDataStore(), this::dispose);
		}
	}
	
	private void deleteResetSetting() {
		int selInd = saveContextSelection.getSelectedIndex();
		if (selInd >= 0 ) {
			String scopeKey = saveContextSelection.getItemAt(selInd);
			PrefStorageIdentifier scope = availableScopeMap.get(scopeKey);
			currentSetting.performReset(saveDialog, 
					AggregateProfileViewSetting.getPrefStorageName(scope, sample), 
					scope, NexusUser.user().userDataStore());
		}
	}
	
	private void dispose() {
		if (this.saveDialog != null) {
			saveDialog.dispose();
		}
	}
	
	/**
	 * Matches by exact name; a name not in the combo leaves the current selection unchanged.
	 */
	void setScopeSelection(String name) {
		int index = -1;
		for (int i=0; i<saveContextSelection.getItemCount(); i++) {
			if (saveContextSelection.getItemAt(i).equals(name)) {
				index = i;
				break;
			}
		}
				
		if (index >= 0) {
			saveContextSelection.setSelectedIndex(index);
		}
	}
}
