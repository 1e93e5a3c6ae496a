/*
 * Builds the built-in track preferences, in a general set and an OGM set, and assigns default
 * track states by data type. Each built-in starts showing and takes its description from a
 * parallel array. Its state comes from setDefaultTrackState, which is public so it can be applied
 * to any TrackPreference.
 */
package bd.nexus.view.preferences.track;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.track.PlotTrackState;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexus.ui.options.DisplayOptions;

public class TrackPreferenceDefaults {
    /**
     * Index i here pairs with index i of builtinTrackDescs. The two arrays must keep the same
     * length and order, since getBuiltins sizes its loop by this array.
     */
    private static final String[] builtinTracks = new String[]{
            "Sequence", "Gene", "CNEvent", "SeqVar", "BAM Depth", "BAM Reads", "Probes",
            "Zygosity", "BAF", "DGV", "SV Events"
    };
    private static final String[] builtinTrackDescs = new String[]{
            "Reference Sequence", "Gene Regions", "Copy Number Variation", "Sequence Variants",
            "BAM Depth", "BAM Reads", "LogR Ratio", "Acquired Loss of Heterozygosity/Allelic Imbalance",
            "B-Allele Frequency", "Database of Genomic Variants", "Structural Variants"
    };

    private static final String[] builtinOgmTracks = new String[]{
            "OGM Coverage", "OGM Molecules"
    };
    private static final String[] builtinOgmTrackDescs = new String[]{
            "OGM Coverage", "OGM Molecules"
    };

    public static List<TrackPreferenceValue> getBuiltins(PrefTree prefTree) {
        return getBuiltins(prefTree, builtinTracks, builtinTrackDescs);
    }

    public static List<TrackPreferenceValue> getOgmBuiltins(PrefTree prefTree) {
        return getBuiltins(prefTree, builtinOgmTracks, builtinOgmTrackDescs);
    }

    private static List<TrackPreferenceValue> getBuiltins(PrefTree prefTree, String[] tracks, String[] desc) {
        List<TrackPreferenceValue> builtins = new ArrayList<TrackPreferenceValue>(tracks.length);
        for (int i = 0; i < tracks.length; ++i) {
            TrackPreferenceValue pref = new TrackPreferenceValue(prefTree, tracks[i]);
            pref.setDescription(desc[i]);
            // Showing starts false, so this call changes it and marks the TRACKS category changed
            // in the tree for every built-in created.
            pref.setIsShowing(true);
            setDefaultTrackState(pref);
            builtins.add(pref);
        }
        return builtins;
    }

    static public void setDefaultTrackState(TrackPreference trackPreference) {
        String dataType = trackPreference.getDataType();
        // Matching is by prefix, so any data type starting with "Probes" or "BAF" gets a plot
        // state. The two plot states differ only in their fourth and fifth arguments. Colors,
        // window size and line width are read from DisplayOptions at call time.
        if (dataType.startsWith("Probes")) {
            trackPreference.setTrackState(new PlotTrackState(
                    false,
                    true,
                    100.0,
                    -3.0,
                    3.0,
                    true,
                    true,
                    DisplayOptions.defaultDrillDownColorMap().get("Probe_color"),
                    true,
                    DisplayOptions.defaultDrillDownColorMap().get("Segment_color"),
                    true,
                    DisplayOptions.defaultDrillDownColorMap().get("Moving_average_line"),
                    DisplayOptions.getInstance().getMovingAverageWindowSize(),
                    DisplayOptions.getInstance().getMovingAverageLineWidth()
            ));
        } else if (dataType.startsWith("BAF")) {

            trackPreference.setTrackState(new PlotTrackState(
                    false,
                    true,
                    100.0,
                    0.0,
                    1.0,
                    true,
                    true,
                    DisplayOptions.defaultDrillDownColorMap().get("Probe_color"),
                    true,
                    DisplayOptions.defaultDrillDownColorMap().get("Segment_color"),
                    true,
                    DisplayOptions.defaultDrillDownColorMap().get("Moving_average_line"),
                    DisplayOptions.getInstance().getMovingAverageWindowSize(),
                    DisplayOptions.getInstance().getMovingAverageLineWidth()
            ));
        } else {
            // All other data types get no state. On a preference whose state is already null, this
            // neither changes anything nor marks the tree changed.
            trackPreference.setTrackState(null);
        }
    }
}
