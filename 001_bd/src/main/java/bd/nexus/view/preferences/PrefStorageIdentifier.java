package bd.nexus.view.preferences;

import java.util.Objects;

/**
 * Identifies a preference set by its scope and an identifying name (sample ID, sample type, or user).
 */
public abstract class PrefStorageIdentifier {
	final PrefStorageScope scope;
	
	PrefStorageIdentifier(PrefStorageScope scope) {
		this.scope = scope;
	}

	public PrefStorageScope getScope() {
		return scope;
	}
	
	public abstract String getName();
	
	@Override
	public int hashCode() {
		return Objects.hash(scope, getName());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PrefStorageIdentifier) {
			PrefStorageIdentifier that = (PrefStorageIdentifier)obj;
			return (this.scope == that.scope) && this.getName().equals(that.getName());
		} else {
			return false;
		}
	}
}
