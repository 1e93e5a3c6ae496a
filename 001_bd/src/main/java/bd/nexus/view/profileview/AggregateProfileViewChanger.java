/*
 * Supplies a combo box of storage scope names. Choosing one loads the aggregate view setting
 * stored for that scope and sample, using the current user's data store and remote knowledge base.
 * The combo and its name-to-scope map are filled once, from the setting's available scopes, when
 * the object is constructed.
 */
package bd.nexus.view.profileview;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.view.preferences.PrefStorageIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

public class AggregateProfileViewChanger {
    private final AggregateProfileViewSetting trackSettings;
	private final Sample sample;
	
	private JComboBox<String> views;
	private Map<String,PrefStorageIdentifier> scopeDisplayMap;
	
	public AggregateProfileViewChanger(AggregateProfileViewSetting tracks, Sample s) {
		this.sample = s;
		this.trackSettings = tracks;

		initComponents();
		setupActions();
	}
	
	private void initComponents() {
		views = new JComboBox<>();
		
		// The combo keeps the scopes' order; the map only resolves a selected name back to its
		// scope.
		scopeDisplayMap = new HashMap<>();
		List<PrefStorageIdentifier> storageScopes = trackSettings.availableSettings();
		for (PrefStorageIdentifier scope : storageScopes) {
			scopeDisplayMap.put(scope.getName(), scope);
			views.addItem(scope.getName());
		}
	}
	
	private void setupActions() {
		// The listener is added after the items, so the first item's automatic selection during
		// addItem does not trigger a load.
		views.addActionListener(e->viewSelectionChanged());
	}
	
	private void viewSelectionChanged() {
		String scopeName = (String) views.getSelectedItem();
		PrefStorageIdentifier scope = scopeDisplayMap.get(scopeName);
		trackSettings.performLoad(AggregateProfileViewSetting.getPrefStorageName(scope, sample),
				scope, 
				NexusUser.user().userDataStore(), 
				NexusUser.user().remoteKb());
	}
	
	JComboBox<String> getContent() {
		return views;
	}
}
