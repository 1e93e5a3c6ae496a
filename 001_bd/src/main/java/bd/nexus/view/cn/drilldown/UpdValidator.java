/*
 * Compares the parent samples recorded for UPD in a sample's DNA data with the father and mother
 * currently linked, and builds one message for each parent that was added, removed or replaced.
 * testFamilyChanges returns those messages, which is an empty list when nothing changed.
 * showFamilyChanges presents them in a warning dialog stating that the displayed UPD events are
 * invalid.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;

import java.awt.Window;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

class UpdValidator {
    private final Sample sample;
    private final List<LinkedSampleCreator> linkedSamples;

    UpdValidator(final Sample sample, final List<LinkedSampleCreator> linkedSamples) {
        this.sample = sample;
        this.linkedSamples = linkedSamples;
    }

    List<String> testFamilyChanges() {
        // EnumMap iterates in the enum's declaration order, so the messages follow
        // LinkedRelationship order rather than put order.
        final EnumMap<LinkedRelationship, String> map = new EnumMap<>(LinkedRelationship.class);
        map.put(LinkedRelationship.FATHER, DNASampleData.UPD_FATHER());
        map.put(LinkedRelationship.MOTHER, DNASampleData.UPD_MOTHER());
        return map.entrySet()
                .stream()
                .map((e) -> createUpdParentChangeMessage(e.getKey(), e.getValue()))
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    void showFamilyChanges(final Window topAncestor, final List<String> changes) {
        final StringBuilder builder = new StringBuilder("The parent samples used for UPD detection have changed.");
        builder.append("\nTherefore, the UPD events displayed are invalid.\n");
        for(final String item : changes) {
            // Each change becomes its own dash-prefixed line below the fixed header.
            builder.append("\n- ").append(item);
        }

        JOptionPane.showMessageDialog(topAncestor, builder.toString(), "Invalid UPD Events", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * A recorded name with no linked sample gives a removed message. A recorded name that differs
     * from the linked sample's name gives a replaced message. No recorded name but a linked sample
     * gives an added message. Matching names, or neither present, give "", which testFamilyChanges
     * filters out. The attribute value must be non-null, since isEmpty is called on it.
     */
    private String createUpdParentChangeMessage(final LinkedRelationship relationship, final String attributeName) {
        final String updParent = sample.dnaData().getAttributeVal(attributeName);
        final Optional<Sample> linkedSample = getLinkedSample(relationship);

        String result = "";
        if(!updParent.isEmpty()) {
            if (!linkedSample.isPresent()) {
                result = "Removed " + relationship.getDescription().toLowerCase() + ": " + updParent;
            } else if(!updParent.equals(linkedSample.get().name())) {
                result = relationship.getDescription() + " replaced with: " + linkedSample.get().name();
            }
        } else if(linkedSample.isPresent()) {
            result = "Added " + relationship.getDescription().toLowerCase() + ": " + linkedSample.get().name();
        }

        return result;
    }

    /**
     * Returns the first linked sample with this relationship; any later one with the same
     * relationship is ignored.
     */
    private Optional<Sample> getLinkedSample(final LinkedRelationship relationship) {
        return linkedSamples.stream()
                .filter(l -> l.getRelationship() == relationship)
                .map(LinkedSampleCreator::getSample)
                .findFirst();
    }
}
