package bd.nexus;

import bd.nexus.eventautomaticclassification.api.SvDtEvent;
import bd.nexus.io.sv.SvEffectiveRegionVisitor;
import bd.nexus.io.sv.SvEvent;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Structural variant events as the automatic classification (decision tree) sees them.
 */
public final class SvDtUtil {

    private SvDtUtil() {
    }

    /**
     * The event's id, type ("DEL", "BND" ...; "" when it has none), signed length and the regions
     * it affects on the organism.
     */
    public static SvDtEvent asDtSvEventDetails(OrganismInfo organism, SvEvent event) {
        // A missing SV type becomes "". The affected regions come from visiting the event's vendor
        // SV info with the event and organism.
        return new SvDtEvent(event.getUid(), event.getSvType() == null ? "" : event.getSvType().name(), event.getSvLen(),
                event.getVendorSvInfo().accept(new SvEffectiveRegionVisitor(event, organism)));
    }
}
