/*
 * Holds a sample's linked-sample relationship and group id, read either from the stored sample or
 * from the edited factor map. affectedGroups compares the before and after values to find which
 * linked groups a save touches for UPD purposes.
 */
package bd.nexus.view.cn.drilldown.sampleinfo;

import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * Lombok generates the constructor over both final fields, the getters, equals, hashCode and
 * toString.
 */
@Data
final class UpdInfo {
    private final LinkedRelationship relationship;
    private final String groupId;

    /**
     * For example, FATHER in G1 before and PROBAND in G2 after gives {G1, G2}, while MOTHER in G1
     * before and MOTHER in G1 after gives an empty set. Relationships are compared by reference.
     */
    static Set<String> affectedGroups(UpdInfo before, UpdInfo after) {
        if (before.groupId.equals(after.groupId)) {
            if (! before.isUpdContributor() && ! after.isUpdContributor()) {
                // Neither relationships contributes to UPD. Return empty set
                return Collections.emptySet();
            } else if (before.relationship == after.relationship) {
                // Relationship unchanged. Return empty set
                return Collections.emptySet();
            } else {
                // Return set with just one pool of samples since linked sample ID remained unchanged
                return Collections.singleton(before.groupId);
            }
        } else {
            final Set<String> affectedGroups = new HashSet<String>(2);
            if (before.isUpdContributor()) affectedGroups.add(before.groupId);
            if (after.isUpdContributor()) affectedGroups.add(after.groupId);
            return affectedGroups;
        }
    }

    static UpdInfo extractFromInitSample(Sample target, final Map<String, LinkedRelationship> relationshipMeanings) {
        // A label missing from relationshipMeanings gives a null relationship, which does not
        // contribute to UPD.
        final String relationshipLabel = target.factorValue("Linked Sample Relationship");
        final LinkedRelationship relationship = relationshipMeanings.get(relationshipLabel);
        final String groupId = target.factorValue("Linked Sample Id");
        return new UpdInfo(relationship, groupId);
    }

    static UpdInfo extractFromUpdatedSample(Map<String, String> factors, final Map<String, LinkedRelationship> relationshipMeanings) {
        final String relationshipLabel = factors.get("Linked Sample Relationship");
        final LinkedRelationship relationship = relationshipMeanings.get(relationshipLabel);
        final String groupId = factors.get("Linked Sample Id");
        return new UpdInfo(relationship, groupId);
    }

    /**
     * Only father, mother and proband count as contributors; a null relationship returns false.
     */
    private boolean isUpdContributor() {
        return relationship == LinkedRelationship.FATHER || relationship == LinkedRelationship.MOTHER || relationship == LinkedRelationship.PROBAND;
    }
}
