package bd.nexus.view.profileview;

import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.NamedProperty;
import bd.nexus.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls the selection of global similarity profiles
 */
public class ProfileViewGlobalSimilaritySettingsMenu extends AbstractGlobalSimilaritySettingMenu {
	
	private final AggregateProfileViewSetting profileViewSetting;
	private final AggregateProfileViewSetting.TrackSelectionChangeListener prefListener;
	private final Property.Listener<Boolean> propListener;
	/**
	 * True while a preferences change is being pushed into the menu, so the property listener does
	 * not write it back.
	 */
	private boolean selfInduced = false;
	
	/**
	 * Creates a new profile settings menu, which avoids looping by monitoring a flag
	 * If a change originates from a preferences update it ignores the update
	 */
	ProfileViewGlobalSimilaritySettingsMenu(AggregateProfileViewSetting viewSetting) {
		profileViewSetting = viewSetting;
		propListener = createPropertyListener();
		prefListener = createPrefListener();
		profileViewSetting.addSelectionChangeListener(prefListener);
	}
	
	/**
	 * Creates a listener which updates the menu when the preferences change,
	 * setting the flag while doing so
	 */
	private AggregateProfileViewSetting.TrackSelectionChangeListener createPrefListener() {
		return n -> {
			// Flag is set around the update so menu changes caused here are not echoed to the
			// preferences.
			selfInduced = true;
			updateSelectedProfiles(profileViewSetting.getGlobalSimilarityProfiles());
			selfInduced = false;
		};
	}
	
	/**
	 * Creates a listener that looks for changes in the menu and updates the preferences
	 * Doesn't update the preferences if the update came from a preferences change
	 */
	private Property.Listener<Boolean> createPropertyListener() {
		return (oldValue, newValue) -> {
			if( !selfInduced ) {
				profileViewSetting.updateGlobalSimilarityProfiles(new ArrayList<>(getSelectedNames()));
			}
		};
	}
	
	@Override
	public void updateProperties(List<OncologyProfileEntry> allProfiles) {
		super.updateProperties(allProfiles);
		for( NamedProperty<Boolean> p : props ) {
			// Listeners are weak, so this menu holds the strong reference in propListener to keep
			// them alive.
			p.addWeakListener(propListener);
		}
	}
	
}
