/*
 * Holds one user account's username, real name, email, status code and privileges for the
 * administrator's view; the constructor sets every field once and each accessor returns its field
 * as stored.
 */
package bd.domainentities.core;

/**
 * A user account as the administrator sees it.
 */
public class UserInfo {
    private final String username;
    private final String realname;
    private final String email;
    private final int status;
    private final Privilege[] privileges;

    public UserInfo(String username, String realname, String email, int status, Privilege[] privileges) {
        this.username = username;
        this.realname = realname;
        this.email = email;
        this.status = status;
        this.privileges = privileges;
    }

    public String username() {
        return username;
    }

    public String realname() {
        return realname;
    }

    public String email() {
        return email;
    }

    /** 0 active, 1 inactive. */
    public int status() {
        return status;
    }

    /**
     * Returns the same array given to the constructor, so changes made to its elements through it
     * are seen by this object.
     */
    public Privilege[] privileges() {
        return privileges;
    }
}
