/*
 * Extends the profile model properties with read-only observable properties for a profile entry's
 * audit record and KB id, while the plain getters read straight from the entry. The properties are
 * looked up on the entry by the names "audit" and "kbId", and the constructor passes on
 * NoSuchMethodException from that step and from the superclass.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.cache.Audit;
import bd.kb.cache.KbId;
import bd.kb.dto.OncologyProfileEntry;

import javafx.beans.property.ReadOnlyObjectProperty;

public class ProfileEntryKbModelProperties extends ProfileKbModelProperties {
    private final OncologyProfileEntry entry;
    private final ReadOnlyObjectProperty<Audit> auditProperty;
    private final ReadOnlyObjectProperty<KbId> regionIdProperty;

    ProfileEntryKbModelProperties(OncologyProfileEntry entry) throws NoSuchMethodException {
        super(entry.getProfile());

        this.entry = entry;

        auditProperty = createReadOnlyObjectProperty(entry, "audit");
        // The field named for a region id is bound to the entry's kbId.
        regionIdProperty = createReadOnlyObjectProperty(entry, "kbId");
    }

    public Audit getAudit() {
        return entry.getAudit();
    }

    public KbId getKbId() {
        return entry.getKbId();
    }

    public ReadOnlyObjectProperty<Audit> getAuditProperty() {
        return auditProperty;
    }

    public ReadOnlyObjectProperty<KbId> getRegionIdProperty() {
        return regionIdProperty;
    }
}
