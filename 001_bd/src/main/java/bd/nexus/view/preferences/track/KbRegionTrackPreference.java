/*
 * Names a Knowledge Base track for one event kind, using the approval status display name as the
 * data type. The full name, and so equality, combines both.
 */
package bd.nexus.view.preferences.track;

import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.nexus.view.cn.preftree.PrefTree;

public class KbRegionTrackPreference extends TrackPreferenceValue {
    private final EventKind eventKind;

    public final static String KB_PATH_STR = "Knowledge Base";

    public KbRegionTrackPreference(PrefTree prefTree, ApprovalStatus approvalStatus, EventKind eventKind) {
        super(prefTree, approvalStatus.displayName);
        this.eventKind = eventKind;
    }

    public String getEventKindName() {
        return eventKindDisplayName(eventKind);
    }

    public static String getTrackPath(String eventKindName, String dataType) {
        // For kind CNV and data type D this yields "Knowledge Base/CNV/D[CNV]", so the kind
        // appears both as a path segment and in brackets.
        return KB_PATH_STR + "/" + eventKindName + "/" + dataType + "[" + eventKindName + "]";
    }

    @Override public String getFullName() {
        return getTrackPath(eventKindDisplayName(eventKind), getDataType());
    }

    public static String eventKindDisplayName(EventKind eventKind) {
        switch (eventKind) {
            case CNV: return "CNV";
            case ZYGOSITY: return "Zygosity";
            case SEQVAR: return "SeqVar";
        }
        // Reached only for an event kind without a case above.
        throw new IllegalStateException("Unrecognized event kind: " + eventKind.name());
    }
}
