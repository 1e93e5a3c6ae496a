package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.awt.Color;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParentOfOriginProbeColors {
    final static Color MOM_FULL_COLOR = Color.MAGENTA;
    final static Color DAD_FULL_COLOR = Color.BLUE;
    /**
     * Partial interpretations use lighter tints of the full colors so the two levels stay
     * distinguishable side by side.
     */
    private final static Color MOM_PART_COLOR = new Color(1.0f, 0.7f, 1.0f);
    private final static Color DAD_PART_COLOR = new Color(0.7f, 0.7f, 1.0f);

    private final static EnumMap<ProbeOriginInterp, Color> INTERPRETATION_COLOR = new EnumMap<>(ProbeOriginInterp.class);
    static {
        INTERPRETATION_COLOR.put(ProbeOriginInterp.MOM_FULL, MOM_FULL_COLOR);
        INTERPRETATION_COLOR.put(ProbeOriginInterp.DAD_FULL, DAD_FULL_COLOR);
        INTERPRETATION_COLOR.put(ProbeOriginInterp.MOM_PART, MOM_PART_COLOR);
        INTERPRETATION_COLOR.put(ProbeOriginInterp.DAD_PART, DAD_PART_COLOR);
    }

    private final Map<Integer, Color> probeColors = new HashMap<>();

    /**
     * True if the specified probe index has a registered color, false otherwise.
     */
    public boolean containsProbeIndex(int probeIndex) {
        return probeColors.containsKey(probeIndex);
    }

    /**
     * The color registered for a probe index.
     */
    public Color getColor(int probeIndex) {
        return probeColors.get(probeIndex);
    }

    /**
     * Set the color for a specific index.
     */
    private void setColor(int probeIndex, Color color) {
        probeColors.put(probeIndex, color);
    }

    /**
     * Updates the probe colors based on the interpretation.
     */
    void setProbeColors(List<ProbeInfo> probeInfos) {
        for (ProbeInfo probeInfo : probeInfos) {
            // An interpretation with no entry in the map yields null, which is stored and later
            // returned by getColor; containsProbeIndex still reports true for it.
            Color probeColor = INTERPRETATION_COLOR.get(probeInfo.getInterpretation());
            // A probe index seen twice keeps the color of its last occurrence in the list.
            setColor(probeInfo.getProbeIndex(), probeColor);
        }
    }

    /**
     * Reset color assigned to probe index.
     */
    void resetColor(int probeIndex) {
        // After removal getColor returns null and containsProbeIndex returns false for this index.
        probeColors.remove(probeIndex);
    }
}
