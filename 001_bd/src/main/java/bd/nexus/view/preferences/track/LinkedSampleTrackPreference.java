/*
 * Track preference for a linked sample, identified by relationship and data type, so equality
 * tells apart same-type tracks of different relationships.
 */
package bd.nexus.view.preferences.track;

import bd.nexus.view.cn.preftree.PrefTree;

public class LinkedSampleTrackPreference extends TrackPreferenceValue {
    private final String relationshipDescription;

    public LinkedSampleTrackPreference(PrefTree prefTree, String relationshipDescription, String dataType) {
        super(prefTree, dataType);
        this.relationshipDescription = relationshipDescription;
    }

    @Override
    public String getFullName() {
        // For relationship R and data type D this gives "Linked Sample Relationship/R/D[R]".
        return "Linked Sample Relationship" + "/" + getRelationshipDescription() + "/" + getDataType() +
                "[" + getRelationshipDescription() + "]";
    }

    public String getRelationshipDescription() { return relationshipDescription; }
}
