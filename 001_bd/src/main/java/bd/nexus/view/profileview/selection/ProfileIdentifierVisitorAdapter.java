/*
 * A visitor base that returns the one value given at construction from every visit method. A
 * subclass overrides only the kinds it treats differently, and the rest fall back to that value,
 * as the KB filter in ProfileExtractor does.
 */
package bd.nexus.view.profileview.selection;

import bd.nexus.view.profileview.ProfileIdentifierVisitor;

public abstract class ProfileIdentifierVisitorAdapter<T> implements ProfileIdentifierVisitor<T>  {
    private final T defaultVal;

    ProfileIdentifierVisitorAdapter(T defaultVal) {
        this.defaultVal = defaultVal;
    }

    @Override
    public T visitKbProfile(KbProfileIdentifier profId) {
        return defaultVal;
    }

    @Override
    public T visitQueryAggregate(QueryAggregateIdentifier profId) {
        return defaultVal;
    }


    @Override
    public T visitFileAggregate(FileProfileIdentifier profId) {
        return defaultVal;
    }

    @Override
    public T visitDefault(ProfileIdentifier profId) {
        return defaultVal;
    }
}
