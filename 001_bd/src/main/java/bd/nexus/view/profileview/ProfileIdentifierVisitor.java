/*
 * Declares one callback per kind of profile identifier, each returning a result type T chosen by
 * the caller. visitDefault takes the general ProfileIdentifier rather than a specific subtype.
 */
package bd.nexus.view.profileview;

import bd.nexus.view.profileview.selection.FileProfileIdentifier;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;

/**
 * Visitor to handle the multiple types of extended profiles.
 */
public interface ProfileIdentifierVisitor<T> {
    T visitKbProfile(KbProfileIdentifier profile);
    T visitQueryAggregate(QueryAggregateIdentifier profile);
    T visitFileAggregate(FileProfileIdentifier profile);
    T visitDefault(ProfileIdentifier profile);
}
