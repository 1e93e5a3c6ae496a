/*
 * Wraps a sample aggregate query as a selectable profile identifier whose name, text form and
 * identity all come from the query's name.
 */
package bd.nexus.view.profileview.selection;

import bd.domainentities.core.SampleAggregateQuery;
import bd.nexus.view.profileview.ProfileIdentifierVisitor;

public class QueryAggregateIdentifier extends ProfileIdentifier {
    final SampleAggregateQuery query;

    public QueryAggregateIdentifier(SampleAggregateQuery q) {
        this.query = q;
    }

    public String getName() {
        return query.name();
    }

    public String getDescription() {
        return query.getDescription();
    }

    @Override
    public String toString() {
        return query.name();
    }

    public String getQueryName() {
        return query.name();
    }

    public SampleAggregateQuery getQuery() {
        return query;
    }

    /**
     * Two identifiers are equal when their queries have equal names, even if the query objects
     * differ in other fields. hashCode uses the same name, so the two stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof QueryAggregateIdentifier) {
            QueryAggregateIdentifier other = (QueryAggregateIdentifier)obj;
            return this.query.name().equals(other.query.name());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.query.name().hashCode();
    }

    @Override
    public <T> T acceptVisitor(ProfileIdentifierVisitor<T> visitor) {
        return visitor.visitQueryAggregate(this);
    }
}
