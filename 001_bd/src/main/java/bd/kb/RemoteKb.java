package bd.kb;

import bd.dbentities.core.DataStore;
import bd.kb.cache.Audit;
import bd.kb.cache.KbId;
import bd.kb.cache.RevToken;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.domain.ReviewOperation;
import bd.kb.dto.ConstitutionalDto;
import bd.kb.dto.OncologyDto;
import bd.kb.dto.OncologyProfile;
import bd.kb.dto.OncologyProfileEntry;

import com.google.gson.reflect.TypeToken;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import legacy.bd.util.CompletionException;

/**
 * The knowledge base of classified constitutional and oncology events and of oncology profiles,
 * kept in the data layer (one document per kind of record under the store given).
 * <p>
 * Each entry has a UUID and numbered revisions. A submission is revision 1, pending review. An
 * approved entry is changed by creating a new revision (only one may be pending at a time); a
 * pending revision may be edited in place. Approving a pending revision replaces (archives) the
 * entry's approved revision, rejecting it leaves the approved one as it is. Deleting archives the
 * entry. Edits and reviews present the {@link RevToken} of the revision as read, and are refused
 * when the revision changed since. Refusals are {@link CompletionException}s with a message for
 * the user.
 */
public class RemoteKb {
    private final String userName;
    private final Lifecycle<ConstitutionalDto> constitutional;
    private final Lifecycle<OncologyDto> oncology;
    private final Lifecycle<OncologyProfileEntry> profiles;

    public RemoteKb(DataStore kbStore, String userName) {
        this.userName = userName;
        // Each kind is one document named after it; events are identified by their region id,
        // profiles by their KbId.
        this.constitutional = new Lifecycle<>(new KbTable<>(kbStore, "constitutional", ConstitutionalDto.class,
            new TypeToken<List<ConstitutionalDto>>() {}.getType(), ConstitutionalDto::getRegionId,
            ConstitutionalDto::setRegionId, ConstitutionalDto::getAudit, ConstitutionalDto::setAudit));
        this.oncology = new Lifecycle<>(new KbTable<>(kbStore, "oncology", OncologyDto.class,
            new TypeToken<List<OncologyDto>>() {}.getType(), OncologyDto::getRegionId,
            OncologyDto::setRegionId, OncologyDto::getAudit, OncologyDto::setAudit));
        this.profiles = new Lifecycle<>(new KbTable<>(kbStore, "profiles", OncologyProfileEntry.class,
            new TypeToken<List<OncologyProfileEntry>>() {}.getType(), OncologyProfileEntry::getKbId,
            OncologyProfileEntry::setKbId, OncologyProfileEntry::getAudit, OncologyProfileEntry::setAudit));
    }

    // ------------------------------------------------------------------ constitutional events

    public Optional<ConstitutionalDto> getConstitutionalEvent(KbId id, ApprovalStatus status) {
        return constitutional.get(id, status);
    }

    /** Every entry of the build and kind with the status. */
    public List<ConstitutionalDto> getConstitutionalEvents(String build, EventKind kind, ApprovalStatus status) {
        return constitutional.find(status, d -> build.equals(d.getBuild()) && d.getEventKind() == kind);
    }

    /** Approved entries of the kind overlapping the region. */
    public List<ConstitutionalDto> searchOverlappingConstitutionalEvents(String build, EventKind kind, String chromName,
                                                                         int start, int end) {
        return constitutional.find(ApprovalStatus.APPROVED, d -> build.equals(d.getBuild()) && d.getEventKind() == kind
            && overlaps(d.getChr(), d.getStart(), d.getEnd(), chromName, start, end));
    }

    /** Approved entries of the kind and of one of the event types (call type names) overlapping the region. */
    public List<ConstitutionalDto> searchOverlappingConstitutionalEvents(String build, EventKind kind, List<String> callTypes,
                                                                         String chromName, int start, int end) {
        return constitutional.find(ApprovalStatus.APPROVED, d -> build.equals(d.getBuild()) && d.getEventKind() == kind
            && callTypes.contains(d.getEvent()) && overlaps(d.getChr(), d.getStart(), d.getEnd(), chromName, start, end));
    }

    /** Submits a new entry, pending review. */
    public KbId putConstitutionalEvent(ConstitutionalDto dto) {
        // Events have no rule beyond the lifecycle's own, hence a check that does nothing.
        return constitutional.put(dto, (records, r) -> { });
    }

    /** Submits the edited approved entry as its next revision, pending review. */
    public KbId createRevisionConstitutionalEntry(ConstitutionalDto dto) {
        // The dto's region id must be the id of the approved revision being revised.
        return constitutional.createRevision(dto.getRegionId(), dto, (records, r) -> { });
    }

    /** Replaces the content of the pending revision the dto was read from. */
    public void updatePendingConstitutionalEvent(ConstitutionalDto dto, RevToken revToken) {
        // The dto's region id names the pending revision, and the token must still match that
        // revision's current one.
        constitutional.updatePending(dto.getRegionId(), revToken, dto, (records, r) -> { });
    }

    public void reviewConstitutionalEvent(KbId id, RevToken revToken, ReviewOperation operation) {
        constitutional.review(id, revToken, operation);
    }

    public void archiveConstitutionalEvent(KbId id) {
        constitutional.archive(id);
    }

    // ------------------------------------------------------------------ oncology events

    public Optional<OncologyDto> getOncologyEvent(KbId id, ApprovalStatus status) {
        return oncology.get(id, status);
    }

    /** Every entry of the build and kind with the status. */
    public List<OncologyDto> getOncologyEvents(String build, EventKind kind, ApprovalStatus status) {
        return oncology.find(status, d -> build.equals(d.getBuild()) && d.getEventKind() == kind);
    }

    /** Approved entries of the kind overlapping the region. */
    public List<OncologyDto> searchOverlappingOncologyEvents(String build, EventKind kind, String chromName,
                                                             int start, int end) {
        return oncology.find(ApprovalStatus.APPROVED, d -> build.equals(d.getBuild()) && d.getEventKind() == kind
            && overlaps(d.getChr(), d.getStart(), d.getEnd(), chromName, start, end));
    }

    /** Approved entries of the kind and of one of the event types (call type names) overlapping the region. */
    public List<OncologyDto> searchOverlappingOncologyEvents(String build, EventKind kind, List<String> callTypes,
                                                             String chromName, int start, int end) {
        return oncology.find(ApprovalStatus.APPROVED, d -> build.equals(d.getBuild()) && d.getEventKind() == kind
            && callTypes.contains(d.getEvent()) && overlaps(d.getChr(), d.getStart(), d.getEnd(), chromName, start, end));
    }

    public KbId putOncologyEvent(OncologyDto dto) {
        return oncology.put(dto, (records, r) -> { });
    }

    public KbId createRevisionOncologyEntry(OncologyDto dto) {
        return oncology.createRevision(dto.getRegionId(), dto, (records, r) -> { });
    }

    public void updatePendingOncologyEvent(OncologyDto dto, RevToken revToken) {
        oncology.updatePending(dto.getRegionId(), revToken, dto, (records, r) -> { });
    }

    public void reviewOncologyEvent(KbId id, RevToken revToken, ReviewOperation operation) {
        oncology.review(id, revToken, operation);
    }

    public void archiveOncologyEvent(KbId id) {
        oncology.archive(id);
    }

    // ------------------------------------------------------------------ oncology profiles

    /** Submits a new profile, pending review; its name (label) must not be taken in the build. */
    public KbId putOncologyProfile(OncologyProfile profile) {
        // Both ids are null here; put assigns a new UUID at revision 1 and the initial audit.
        return profiles.put(new OncologyProfileEntry(null, null, profile), this::checkProfileName);
    }

    /** Submits the edited profile as the next revision of the approved entry, pending review. */
    public KbId createRevisionProfileEntry(KbId approvedId, OncologyProfile profile) {
        // The entry carries approvedId so that, in the name check, the entry's own revisions are
        // not taken as a clash.
        return profiles.createRevision(approvedId, new OncologyProfileEntry(approvedId, null, profile), this::checkProfileName);
    }

    public void updatePendingProfile(KbId id, RevToken revToken, OncologyProfile profile) {
        // Carrying the id lets the name check ignore this entry's own revisions.
        profiles.updatePending(id, revToken, new OncologyProfileEntry(id, null, profile), this::checkProfileName);
    }

    public void reviewOncologyProfile(KbId id, RevToken revToken, ReviewOperation operation) {
        profiles.review(id, revToken, operation);
    }

    public void archiveOncologyProfile(KbId id) {
        profiles.archive(id);
    }

    /** The profile revision, approved or pending. */
    public Optional<OncologyProfileEntry> getOncologyProfile(KbId id) {
        // The approved revision is preferred; a pending one is returned only when no approved
        // revision has this id.
        Optional<OncologyProfileEntry> approved = profiles.get(id, ApprovalStatus.APPROVED);
        return approved.isPresent() ? approved : profiles.get(id, ApprovalStatus.TO_BE_REVIEWED);
    }

    /** The entry's revision with the status (the latest, should there be several). */
    public Optional<OncologyProfileEntry> getOncologyProfileByUuid(UUID uuid, ApprovalStatus status) {
        // Several revisions of one entry can share a status (ARCHIVED, for example), so the
        // highest revision number wins.
        return profiles.latest(status, e -> e.getKbId().getUuid().equals(uuid));
    }

    /** The build's profiles with the status, by name. */
    public List<OncologyProfileEntry> getAllOncologyProfiles(String build, ApprovalStatus status) {
        List<OncologyProfileEntry> result = profiles.find(status, e -> build.equals(e.getProfile().getBuild()));
        // String.valueOf turns a null label into "null", so sorting never throws; case is ignored.
        result.sort(Comparator.comparing(e -> String.valueOf(e.getProfile().getData().getLabel()), String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /** The build's profile with this name and status. */
    public Optional<OncologyProfileEntry> searchOncologyProfile(String build, String name, ApprovalStatus status) {
        // The name must match exactly, case included.
        return profiles.latest(status, e -> build.equals(e.getProfile().getBuild())
            && name.equals(e.getProfile().getData().getLabel()));
    }

    /** A profile name is unique among the build's active profiles of other entries. */
    private void checkProfileName(List<OncologyProfileEntry> records, OncologyProfileEntry entry) {
        OncologyProfile profile = entry.getProfile();
        String name = profile.getData().getLabel();
        // Null for a new submission, so no record is excluded as the entry's own.
        UUID own = entry.getKbId() == null ? null : entry.getKbId().getUuid();
        // Only approved or pending revisions count, so names of rejected or archived entries can
        // be reused. Names equal but for case clash, and a null name never clashes.
        boolean taken = records.stream()
            .filter(e -> isActive(e.getAudit().getStatus()))
            .filter(e -> !e.getKbId().getUuid().equals(own))
            .anyMatch(e -> profile.getBuild().equals(e.getProfile().getBuild())
                && name != null && name.equalsIgnoreCase(e.getProfile().getData().getLabel()));
        if (taken) {
            throw new CompletionException("A profile named \"" + name + "\" already exists in the knowledge base.");
        }
    }

    // ------------------------------------------------------------------ common rules

    private static boolean isActive(ApprovalStatus status) {
        // The states that still count for an entry: approved, or awaiting review.
        return status == ApprovalStatus.APPROVED || status == ApprovalStatus.TO_BE_REVIEWED;
    }

    private static String chromKey(String chrom) {
        // A null chromosome becomes empty, and a leading "chr" is dropped in any case, so "chrX",
        // "CHRx" and "x" all give "X".
        String c = chrom == null ? "" : chrom.trim();
        return c.regionMatches(true, 0, "chr", 0, 3) ? c.substring(3).toUpperCase() : c.toUpperCase();
    }

    private static boolean overlaps(String chr, int start, int end, String queryChr, int queryStart, int queryEnd) {
        // Both ends are inclusive: an entry spanning 100 to 200 overlaps a query from 200 to 300,
        // but not one from 201 to 300.
        return chromKey(chr).equals(chromKey(queryChr)) && start <= queryEnd && end >= queryStart;
    }

    /**
     * The revision and review rules, the same for every kind of record.
     */
    private final class Lifecycle<R> {
        private final KbTable<R> table;

        Lifecycle(KbTable<R> table) {
            this.table = table;
        }

        Optional<R> get(KbId id, ApprovalStatus status) {
            // Hands out copies, so callers may change the results without touching the shared
            // cached list.
            return table.records().stream()
                .filter(r -> id.equals(table.idOf(r)) && table.auditOf(r).getStatus() == status)
                .findFirst()
                .map(table::copy);
        }

        List<R> find(ApprovalStatus status, Predicate<R> filter) {
            return table.records().stream()
                .filter(r -> table.auditOf(r).getStatus() == status && filter.test(r))
                .map(table::copy)
                .collect(Collectors.toList());
        }

        Optional<R> latest(ApprovalStatus status, Predicate<R> filter) {
            return table.records().stream()
                .filter(r -> table.auditOf(r).getStatus() == status && filter.test(r))
                .max(Comparator.comparingInt(r -> table.idOf(r).getRevision()))
                .map(table::copy);
        }

        /**
         * Runs inside the change, so each retry looks the id (UUID and revision) up in that
         * attempt's records.
         */
        private R find(List<R> records, KbId id) {
            return records.stream().filter(r -> id.equals(table.idOf(r))).findFirst()
                .orElseThrow(() -> new CompletionException("The knowledge base entry no longer exists."));
        }

        private void requirePending(R record, RevToken revToken) {
            Audit audit = table.auditOf(record);
            // The status is checked first, so a revision that was already reviewed reports that
            // rather than a token mismatch.
            if (audit.getStatus() != ApprovalStatus.TO_BE_REVIEWED) {
                throw new CompletionException("The knowledge base entry is no longer awaiting review.");
            }
            if (!audit.getRevToken().equals(revToken)) {
                throw new CompletionException(
                    "The knowledge base entry was changed by another user meanwhile; reopen it to see the changes.");
            }
        }

        KbId put(R submitted, BiConsumer<List<R>, R> check) {
            // The id and audit are prepared once, outside the retried change, so every attempt
            // adds the same record and returns the same id.
            R record = table.copy(submitted);
            KbId id = new KbId(UUID.randomUUID(), 1);
            table.setId(record, id);
            table.setAudit(record, Audit.createInitial(userName, new Date()));
            return table.update(records -> {
                // The check runs inside the change, so it sees the records of the attempt that
                // gets written.
                check.accept(records, record);
                records.add(record);
                return id;
            });
        }

        KbId createRevision(KbId baseId, R edited, BiConsumer<List<R>, R> check) {
            if (baseId == null) {
                throw new CompletionException("Only an entry of the knowledge base can be revised.");
            }
            R record = table.copy(edited);
            // Pending and by this user; the id is set only once the next revision number is known.
            table.setAudit(record, Audit.createInitial(userName, new Date()));
            return table.update(records -> {
                R base = find(records, baseId);
                if (table.auditOf(base).getStatus() != ApprovalStatus.APPROVED) {
                    throw new CompletionException("Only an approved knowledge base entry can be revised.");
                }
                UUID uuid = baseId.getUuid();
                // The next number is one past the entry's highest, counting archived and rejected
                // revisions: with revisions 1 archived, 2 approved and 3 rejected, the new one is
                // 4.
                int lastRevision = 0;
                for (R r : records) {
                    KbId rid = table.idOf(r);
                    if (rid.getUuid().equals(uuid)) {
                        // An entry may have only one revision awaiting review.
                        if (table.auditOf(r).getStatus() == ApprovalStatus.TO_BE_REVIEWED) {
                            throw new CompletionException("A revision of this knowledge base entry is already awaiting review.");
                        }
                        lastRevision = Math.max(lastRevision, rid.getRevision());
                    }
                }
                KbId id = new KbId(uuid, lastRevision + 1);
                table.setId(record, id);
                check.accept(records, record);
                records.add(record);
                return id;
            });
        }

        void updatePending(KbId id, RevToken revToken, R edited, BiConsumer<List<R>, R> check) {
            R record = table.copy(edited);
            // Keeps the pending revision's id, whatever id the edited object carried.
            table.setId(record, id);
            table.update(records -> {
                R current = find(records, id);
                requirePending(current, revToken);
                // Keeps the status and approval fields of the current revision and gives a new
                // token, so older tokens are refused from now on.
                table.setAudit(record, table.auditOf(current).revised(userName, new Date()));
                check.accept(records, record);
                // Replaces the revision at its position in the list.
                records.set(records.indexOf(current), record);
                return null;
            });
        }

        void review(KbId id, RevToken revToken, ReviewOperation operation) {
            table.update(records -> {
                R current = find(records, id);
                requirePending(current, revToken);
                Date now = new Date();
                if (operation == ReviewOperation.APPROVE) {
                    // Archives every approved revision of the entry, so at most one stays
                    // approved.
                    for (R r : records) {
                        if (table.idOf(r).getUuid().equals(id.getUuid())
                            && table.auditOf(r).getStatus() == ApprovalStatus.APPROVED) {
                            table.setAudit(r, table.auditOf(r).withStatus(ApprovalStatus.ARCHIVED));
                        }
                    }
                    // Keeps who last revised it and records the approver.
                    table.setAudit(current, table.auditOf(current).approved(userName, now));
                } else {
                    // Any operation other than APPROVE rejects.
                    table.setAudit(current, table.auditOf(current).withStatus(ApprovalStatus.REJECTED));
                }
                return null;
            });
        }

        void archive(KbId id) {
            table.update(records -> {
                R current = find(records, id);
                // The given revision must be active. Then every active revision of the entry,
                // pending ones included, is archived.
                if (!isActive(table.auditOf(current).getStatus())) {
                    throw new CompletionException("The knowledge base entry has already been removed.");
                }
                for (R r : records) {
                    if (table.idOf(r).getUuid().equals(id.getUuid()) && isActive(table.auditOf(r).getStatus())) {
                        table.setAudit(r, table.auditOf(r).withStatus(ApprovalStatus.ARCHIVED));
                    }
                }
                return null;
            });
        }
    }
}
