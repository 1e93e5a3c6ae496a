package bd.nexus.view.profileview;

/**
 * A link to a knowledge-base profile, named within its genome build.
 */
public class ProfileLink {
    private final String name;
    private final String build;

    /**
     * The name alone does not identify a profile; it is looked up within its build.
     */
    public ProfileLink(String name, String build) {
        this.name = name;
        this.build = build;
    }

    public String getName() {
        return name;
    }

    public String getBuild() {
        return build;
    }
}
