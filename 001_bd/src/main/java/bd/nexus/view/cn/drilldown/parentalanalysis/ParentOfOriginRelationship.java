/*
 * Names the three trio members, marks which of them are parents, and maps LinkedRelationship
 * values onto them.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

enum ParentOfOriginRelationship {

    PROBAND(false),
    FATHER(true),
    MOTHER(true);

    private final boolean parent;

    ParentOfOriginRelationship(boolean parent) {
        this.parent = parent;
    }

    boolean isParent() {
        return this.parent;
    }

    /**
     * Any other value, including null, falls through to null, because equals on a constant returns
     * false for a null argument; callers must handle the null.
     */
    static ParentOfOriginRelationship valueOfLinkedRelationship(LinkedRelationship linkedRelationship) {
        if (LinkedRelationship.PROBAND.equals(linkedRelationship)) {
            return PROBAND;
        } else if (LinkedRelationship.FATHER.equals(linkedRelationship)) {
            return FATHER;
        } else if (LinkedRelationship.MOTHER.equals(linkedRelationship)) {
            return MOTHER;
        } else {
            return null;
        }
    }
}
