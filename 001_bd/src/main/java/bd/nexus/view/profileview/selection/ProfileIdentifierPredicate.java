/*
 * A visitor that answers a fixed yes or no for each identifier kind, chosen at construction: one
 * flag each for knowledge-base profiles, query aggregates, file aggregates and any other kind
 * reached through visitDefault.
 */
package bd.nexus.view.profileview.selection;

import bd.nexus.view.profileview.ProfileIdentifierVisitor;

public class ProfileIdentifierPredicate implements ProfileIdentifierVisitor<Boolean> {
    private final boolean profile;
    private final boolean query;
    private final boolean file;
    private final boolean unknown;

    /**
     * Each constant turns on exactly one kind: QUERY_ONLY, for instance, gives true for a
     * QueryAggregateIdentifier and false for a KbProfileIdentifier or anything else.
     */
    public static final ProfileIdentifierPredicate QUERY_ONLY = new ProfileIdentifierPredicate( false,true, false, false);
    public static final ProfileIdentifierPredicate FILE_ONLY =  new ProfileIdentifierPredicate(false,false, true, false);
    public static final ProfileIdentifierPredicate KB_ONLY = new ProfileIdentifierPredicate(true, false, false, false);

    @Override
    public Boolean visitKbProfile(KbProfileIdentifier profId) {
        return this.profile;
    }

    @Override
    public Boolean visitQueryAggregate(QueryAggregateIdentifier profId) {
        return this.query;
    }

    @Override
    public Boolean visitFileAggregate(FileProfileIdentifier profId) {
        return this.file;
    }

    @Override
    public Boolean visitDefault(ProfileIdentifier profId) {
        return this.unknown;
    }

    /**
     * Argument order is KB profile, query, file, unknown, matching the visit methods above.
     */
    public ProfileIdentifierPredicate(boolean profile, boolean query, boolean file, boolean unknown) {
        this.profile = profile;
        this.query = query;
        this.file = file;
        this.unknown = unknown;
    }
}
