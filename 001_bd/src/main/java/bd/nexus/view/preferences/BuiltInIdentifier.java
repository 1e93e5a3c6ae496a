package bd.nexus.view.preferences;

/**
 * A storage id for built-in preferences.
 */
public class BuiltInIdentifier extends PrefStorageIdentifier {

	/** Construct an id for a built-in identifier, at the given personalization scope.
	 * 
	 * @param scope the personalization scope the built-in is marked at. Never 'null'.
	 */
	public BuiltInIdentifier(PrefStorageScope scope) {
		// The scope must not be null, since getName reads its display label.
		super(scope);
	}
	
	// Use the scope's label as the name.
	@Override
	public String getName() {
		return scope.getDisplayLabel();
	}
	
}
