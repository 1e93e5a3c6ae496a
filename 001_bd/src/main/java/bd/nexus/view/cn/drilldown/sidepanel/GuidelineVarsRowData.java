/*
 * Holds one guideline row's name and its detected and not-detected flags, where a row with neither
 * flag set has no selection.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

public class GuidelineVarsRowData {
    private String name;
    private boolean detected;
    private boolean notDetected;

    GuidelineVarsRowData(String name, boolean detected, boolean notDetected) {
        this.name = name;
        this.detected = detected;
        this.notDetected = notDetected;
    }

    public String getName() {
        return name;
    }

    public boolean isDetected() {
        return detected;
    }

    public boolean isNotDetected() {
        return notDetected;
    }

    void setName(String name) {
        this.name = name;
    }

    void setDetected(boolean detected) {
        this.detected = detected;
        // Setting one flag true clears the other, but setting it false leaves the other unchanged,
        // so both can end up false.
        if (detected)
            notDetected = false;
    }

    void setNotDetected(boolean notDetected) {
        this.notDetected = notDetected;
        if (notDetected)
            detected = false;
    }

    boolean hasSelection() {
        return detected || notDetected;
    }
}
