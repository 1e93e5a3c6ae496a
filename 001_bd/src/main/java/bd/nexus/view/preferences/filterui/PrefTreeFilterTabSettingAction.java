package bd.nexus.view.preferences.filterui;

/**
 * Handles gear actions by showing the chosen content in an EventFilterParamDetailPanel.
 */
public class PrefTreeFilterTabSettingAction implements FilterCompSettingAction {

    private EventFilterParamDetailPanel target;

    public PrefTreeFilterTabSettingAction(EventFilterParamDetailPanel target) {
        this.target = target;
    }

    @Override
    public void handleGearAction(ContentCreator contentCreator, String name) {
        this.target.setCreator(contentCreator);
        this.target.updateContent();
    }
}
