/*
 * A single callback that receives the ProfileLink that was clicked.
 */
package bd.nexus.view.profileview;

public interface ProfileLinkHandler {
    void onLinkClicked(ProfileLink link);
}
