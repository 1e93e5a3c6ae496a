/*
 * Base type for the selectable profile kinds, making each subclass define its name, text form,
 * equality, hash and visitor dispatch.
 */
package bd.nexus.view.profileview.selection;

import bd.nexus.view.profileview.ProfileIdentifierVisitor;

public abstract class ProfileIdentifier {
    public abstract String getName();
    public abstract String toString();
    public abstract boolean equals(Object obj);
    public abstract int hashCode();
    public abstract <T> T acceptVisitor(ProfileIdentifierVisitor<T> visitor);
}
