/*
 * Offers the profiles returned by a knowledge-base query as a sorted list of checkboxes, one per
 * profile label, and maps the ticked labels back to their profile entries. Call updateProperties
 * first: it rebuilds the checkboxes and the label-to-entry map together, so getSelectedProfiles
 * can resolve a name only after it has run. Selection can be read back as names or as entries, or
 * set from a list of names.
 */
package bd.nexus.view.profileview;

import bd.kb.RemoteKb;
import bd.kb.domain.ApprovalStatus;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.view.MultiselectionBox;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Base class for menu items that set global similarity profile(s).
 */
public abstract class AbstractGlobalSimilaritySettingMenu extends MultiselectionBox {

    // profile label -> profile entry
    private Map<String, OncologyProfileEntry> nameToProfileMap = new HashMap<>();

    AbstractGlobalSimilaritySettingMenu() {}

    /**
     * Asks the knowledge base for the organism's profiles, restricted to approved ones.
     */
    public static List<OncologyProfileEntry> queryAllProfiles(OrganismInfo organism, final RemoteKb remoteKb) {
        return remoteKb.getAllOncologyProfiles(
                organism.build(), ApprovalStatus.APPROVED
        );
    }

    /**
     * Every checkbox starts unticked, and the menu is disabled when the list is empty so no empty
     * popup can open.
     */
    public void updateProperties(List<OncologyProfileEntry> allProfiles) {
        var newProps = profileEntriesToProperties(allProfiles);
        updateNameToProfileEntryMap(allProfiles);
        setProperties(newProps.toArray(new NamedProperty[0]));
        setEnabled(!newProps.isEmpty());
    }

    /**
     * Ticks exactly the properties whose names appear in the list and unticks all others; names
     * with no matching property are ignored, and duplicates collapse in the set.
     */
    public void updateSelectedProfiles(List<String> profileNames) {
        Set<String> profileNamesSet = new HashSet<>(profileNames);
        for (NamedProperty<Boolean> p : props) {
            p.set(
                    profileNamesSet.contains(p.getName())
            );
        }
    }

    /**
     * Sorting by label makes the display order independent of the order the server returns, e.g.
     * labels "b", "a" show as "a", "b".
     */
    private List<NamedProperty<Boolean>> profileEntriesToProperties(List<OncologyProfileEntry> allProfiles) {
        return allProfiles
                .stream()
                .map(prof -> {
                    String name = prof.getProfile().getData().getLabel();
                    return new NamedProperty<>(name, false);
                })
                .sorted(Comparator.comparing(NamedProperty::getName))
                .collect(Collectors.toList());
    }

    /**
     * Collectors.toMap throws IllegalStateException if two profiles share a label.
     */
    private void updateNameToProfileEntryMap(List<OncologyProfileEntry> allProfiles) {
        nameToProfileMap = allProfiles
                .stream()
                .collect(Collectors.toMap(
                        p -> p.getProfile().getData().getLabel(),
                        p -> p
                ));
    }

    Set<String> getSelectedNames() {
        return props.stream()
                .filter(Property::get)
                .map(NamedProperty::getName)
                .collect(Collectors.toSet())
                ;
    }

    /**
     * Returns empty rather than an empty list when nothing is ticked, so callers can tell "no
     * choice" from a result.
     */
    Optional<List<OncologyProfileEntry>> getSelectedProfiles() {
        List<OncologyProfileEntry> result = props.stream()
                .filter(Property::get)
                .map(p -> nameToProfileMap.get(p.getName()))
                .collect(Collectors.toList())
                ;
        return result.isEmpty() ? Optional.empty() : Optional.of(result);
    }

}
