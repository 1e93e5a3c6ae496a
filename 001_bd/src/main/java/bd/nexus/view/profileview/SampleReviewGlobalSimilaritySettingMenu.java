/*
 * Keeps the menu's selection of global similarity profiles and the PrefTree selection in step in
 * both directions. Preference changes arrive through prefListener and are applied with selfInduced
 * set, so applying them writes nothing back. Toggling one of the boolean properties stores the
 * selected names in the preferences without firing a change, while a direct call to
 * updateSelectedProfiles both stores and fires. Only updateProperties loads the stored selection
 * into newly built properties and attaches the property listener to them.
 */
package bd.nexus.view.profileview;

import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.List;

public class SampleReviewGlobalSimilaritySettingMenu extends AbstractGlobalSimilaritySettingMenu {

     public static final String PREF_KEY = "globalSimilarityProfiles";

     private final PrefTree prefTree;
     private final PrefTree.PreferencesListener prefListener;
     private final Property.Listener<Boolean> propListener;

     /**
      * True only while updateFromPrefs applies the stored selection; the property listener and
      * updateSelectedProfiles both skip their write-back then.
      */
     private boolean selfInduced = false;

     public SampleReviewGlobalSimilaritySettingMenu(PrefTree prefs) {
          super();
          this.prefTree = prefs;
          this.prefListener = createPrefListener();
          this.propListener = createPropertyListener();
          prefTree.addProfilesPreferencesListener(prefListener);
     }

     private PrefTree.PreferencesListener createPrefListener() {
          return this::updateFromPrefs;
     }

     private Property.Listener<Boolean> createPropertyListener() {
          return (oldValue, newValue) -> {
               if (!selfInduced) {
                    prefTree.setSelectedGlobalSimilarityProfiles(new ArrayList<>(getSelectedNames()));
               }
          };
     }

     private void updateFromPrefs() {
          List<String> selected = prefTree.getCurrentGlobalSimilaritySelection();
          selfInduced = true;
          updateSelectedProfiles(selected);
          selfInduced = false;
     }

     @Override
     public void updateSelectedProfiles(List<String> profileNames) {
          super.updateSelectedProfiles(profileNames);
          if (!selfInduced) {
               prefTree.setSelectedGlobalSimilarityProfiles(profileNames);
               prefTree.fireProfilePreferencesChanged();
          }
     }

     @Override
     public void updateProperties(List<OncologyProfileEntry> allProfiles) {
          super.updateProperties(allProfiles);
          updateFromPrefs();
          // Listeners are attached after the stored selection is applied, so loading that
          // selection does not trigger them.
          for (NamedProperty<Boolean> p : props) {
               p.addWeakListener(propListener);
          }
     }
}
