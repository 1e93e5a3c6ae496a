/*
 * Identifies stored preferences in the USER_DEFINED scope by a name fixed at construction and
 * returned unchanged by getName.
 */
package bd.nexus.view.preferences;

public class UserDefinedIdentifier extends PrefStorageIdentifier {
	private String name;
	
	public UserDefinedIdentifier(String name) {
		super(PrefStorageScope.USER_DEFINED);
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

}
