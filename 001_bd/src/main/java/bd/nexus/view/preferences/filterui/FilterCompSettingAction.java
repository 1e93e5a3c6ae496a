/*
 * Callback installed on every unit of a tab through setGearAction, receiving a content creator and
 * a name.
 */
package bd.nexus.view.preferences.filterui;

public interface FilterCompSettingAction {

    public void handleGearAction(ContentCreator contentCreator, String name);
}
