/*
 * A modal dialog that lets the user say which track of a loaded multi-track file holds which kind
 * of call, and set the sample count. The constructor indexes tracks by name, builds one label and
 * combo box per track, and preselects a type for each from keywords in its name. Every combo
 * selection flows through selectTrack, which updates mapping, clears the same type from every
 * other combo so that each type is held by at most one track, and refreshes the Done button. After
 * the dialog closes, callers check isTrackCommitted and then read getData, getSampleCount and
 * hasDataForType.
 */
package bd.nexus.view.profileview.loading;

import bd.nexus.admin.paramui.IntClampModel;
import bd.nexus.view.profileview.ProfileEventType;
import bd.nexus.view.profileview.loading.AggregateProfileBGRFileLoader.TrackData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.LayoutManager;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.IntModel;
import legacy.bd.ui.IntTextField;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog which allows users to select mapping between BGR file tracks and track types. Note that
 * a selected mapping is not guaranteed to be valid.
 */
class ProfileFileTrackMatcherDialog extends JDialog {

    /**
     * Display labels for the combo renderer; NONE shows as a blank.
     */
    private static final Map<TrackType, String> TRACKS = new EnumMap<TrackType, String>(TrackType.class) {
        {
            put(TrackType.NONE, " ");
            put(TrackType.UP, "High Gains");
            put(TrackType.LOW_UP, "Gains");
            put(TrackType.LOW_DOWN, "Losses");
            put(TrackType.DOWN, "Homozygous Losses");
            put(TrackType.HOMOZYGOUS, "AOH");
            put(TrackType.IMBALANCE, "Allelic Imbalance");
            put(TrackType.MISSING, "Missing");
            put(TrackType.ANYLOSS, "Allelic Loss");
        }
    };

    /**
     * Name substrings used by guessTrack, tried in enum order with case ignored, and the first hit
     * wins: a track named "High Gains" matches "high" before "gain" and is guessed as UP.
     */
    private static final Map<TrackType, String> HINTS = new EnumMap<TrackType, String>(TrackType.class) {
        {
            put(TrackType.UP, "high");
            put(TrackType.LOW_UP, "gain");
            put(TrackType.LOW_DOWN, "loss");
            put(TrackType.DOWN, "homozygous");
            put(TrackType.HOMOZYGOUS, "AOH");
            put(TrackType.IMBALANCE, "imbalance");
            put(TrackType.MISSING, "missing");
            put(TrackType.ANYLOSS, "loss");
        }
    };

    enum TrackType {

        NONE,

        UP,
        LOW_UP,
        LOW_DOWN,
        DOWN,

        HOMOZYGOUS,

        MISSING,
        ANYLOSS,
        IMBALANCE;

        /**
         * Type groups that hasDataForType checks for each event type; AVAILABLE is the list
         * offered in every combo box.
         */
        public static EnumSet<TrackType> CN = EnumSet.of(NONE, UP, LOW_UP, LOW_DOWN, DOWN);
        public static EnumSet<TrackType> AOH = EnumSet.of(NONE, HOMOZYGOUS);
        public static EnumSet<TrackType> AVAILABLE = EnumSet.of(NONE, UP, LOW_UP, LOW_DOWN, DOWN, HOMOZYGOUS);
    }

    /**
     * Maps each track name to its data; filled once in the constructor.
     */
    private final Map<String, TrackData> nameMapping;
    /**
     * Maps each chosen type to its track data; NONE is never stored as a key, and each type points
     * at one track at most.
     */
    private final Map<TrackType, TrackData> mapping;
    private final Map<String, JComboBox<TrackType>> combos;

    private IntTextField sampleCountField;
    private JButton doneButton;
    private boolean trackCommitted = false;
    /**
     * Set while updateComboModels resets other combos, so those programmatic changes do not run
     * selectTrack again.
     */
    private boolean muteInterpListeners = false;

    ProfileFileTrackMatcherDialog(Component invoker, List<TrackData> readData, int maxVal) {
        super(SwingUtilities.getWindowAncestor(invoker));
        mapping = new HashMap<>();
        combos = new HashMap<>();

        // Runs before any component is built, so a nameless or duplicate track stops construction
        // with a CompletionException.
        nameMapping = processAndVerifyTrackDataNames(readData);

        initComp(maxVal);
    }

    private void initComp(int maxVal) {
        setModal(true);
        setTitle("Select Tracks");
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Two columns, right-aligned labels and growing fields; wrap 2 turns each pair of adds
        // into one row.
        LayoutManager layout = new MigLayout("ins 5 5, fill, wrap 2", "[align right]16[fill, grow 75]");
        setLayout(layout);

        doneButton = new JButton("Done");
        JButton cancelButton = new JButton("Cancel");

        JLabel countLabel = new JLabel("Sample Count:");
        countLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        add(countLabel);
        sampleCountField = makeSampleCountField(nameMapping.values(), maxVal);
        add(sampleCountField);
        JLabel minCountHint = new JLabel("Sample count cannot be lower than " + maxVal + ".");
        minCountHint.setForeground(Color.gray);
        add(minCountHint, "align right, spanx 2");

        JLabel lheader = new JLabel("File Tracks");
        lheader.setFont(lheader.getFont().deriveFont(Font.BOLD));
        JLabel rheader = new JLabel("Interpretation");
        rheader.setFont(rheader.getFont().deriveFont(Font.BOLD));
        add(lheader, "gapy 10");
        add(rheader, "gapy 10");
        addAllTracks();

        // Done starts enabled; updateDoneButton only revises it after a selection is made.
        doneButton.addActionListener(e -> commitSelections());
        add(doneButton, "spanx 2, align right, split");
        cancelButton.addActionListener(e -> dispose());
        add(cancelButton, "align right");

        pack();
    }

    /**
     * Processes a list of track data and maps each track's name to its {@code TrackData}. If a
     * track with the same name occurs twice, an exception is thrown.
     */
    private Map<String, TrackData> processAndVerifyTrackDataNames(List<TrackData> d) {
        Map<String, TrackData> result = new HashMap<>();
        for (TrackData track : d) {
            String n = track.trackDef.getString("name");
            if (n == null) {
                throw new CompletionException("Track definition does not contain name.");
            }
            if (result.containsKey(n)) {
                throw new CompletionException("Duplicate track name " + n);
            }
            result.put(n, track);
        }

        return result;
    }

    private void addAllTracks() {
        for (String trackName : nameMapping.keySet()) {
            JLabel l = new JLabel(trackName + ":");
            add(l);
            JComboBox<TrackType> interpretation = makeComboBox(trackName);
            combos.put(trackName, interpretation);
            add(interpretation);
        }
        // The models must be in place before guessing, because each guess is a selection from
        // these items.
        resetAllInterpModels();
        makeGuesses();
    }

    private IntTextField makeSampleCountField(Collection<TrackData> d, int maxVal) {
        // maxVal is passed as the first two arguments and Integer.MAX_VALUE as the last; the hint
        // label tells the user the count cannot go below maxVal.
        IntModel m = new IntClampModel(maxVal, maxVal, Integer.MAX_VALUE);
        IntTextField result = new IntTextField(m);
        m.setValue(guessSampleCount(d));

        return result;
    }

    private void resetAllInterpModels() {
        for (JComboBox<TrackType> c : combos.values()) {
            c.setModel(createNewInterModel());
        }
    }

    /**
     * selectMapping's put has already pointed the type at the new track, replacing the old entry,
     * so only the other combos' displays need resetting. Muting keeps their listeners from calling
     * selectMapping for them. For example, choosing Gains on track B while track A shows Gains
     * sets A back to NONE.
     */
    private void updateComboModels(JComboBox<TrackType> source, TrackType t) {
        muteInterpListeners = true;
        for (JComboBox<TrackType> c : combos.values()) {
            if (c != source && c.getSelectedItem() == t) {
                c.setSelectedItem(TrackType.NONE);
            }
        }
        muteInterpListeners = false;
    }

    /**
     * Each setSelectedItem fires the combo's action listener, so guesses go through selectTrack
     * like user choices. If two names guess the same type, the combo that comes later in the map's
     * unspecified order keeps it.
     */
    private void makeGuesses() {
        for (Entry<String, JComboBox<TrackType>> e : combos.entrySet()) {
            TrackType guess = guessTrack(e.getKey());
            e.getValue().setSelectedItem(guess);
        }
    }

    private ComboBoxModel<TrackType> createNewInterModel() {
        DefaultComboBoxModel<TrackType> result = new DefaultComboBoxModel<>();
        for (TrackType t : TrackType.AVAILABLE) {
            result.addElement(t);
        }

        return result;
    }

    private JComboBox<TrackType> makeComboBox(String ftrack) {
        JComboBox<TrackType> result = new JComboBox<>();
        // Shows the readable label from TRACKS instead of the enum name.
        result.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    JList<?> list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus) {
                Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                TrackType type = (TrackType)value;
                String s = TRACKS.get(type);
                ((JLabel)result).setText(s);

                return result;
            }
        });
        result.addActionListener(e -> {
            if (!muteInterpListeners) {
                int sel = result.getSelectedIndex();
                // A negative index means nothing is selected, so the mapping is left unchanged.
                if (sel >= 0) {
                    selectTrack(result, result.getItemAt(sel), ftrack);
                }
            }
        });

        return result;
    }

    private void selectTrack(JComboBox<TrackType> source, TrackType selection, String t) {
        selectMapping(selection, t);
        updateComboModels(source, selection);
        updateDoneButton();
    }

    /**
     * Drops any type that currently points at track t, then maps the new selection to it; choosing
     * NONE therefore just unassigns the track.
     */
    private void selectMapping(TrackType selection, String t) {
        TrackType toRemove = null;
        for (Entry<TrackType, TrackData> entry : mapping.entrySet()) {
            if (t.equals(entry.getValue().trackDef.getString("name"))) {
                toRemove = entry.getKey();
            }
        }
        if (toRemove != null) {
            mapping.remove(toRemove);
        }

        if (selection != null && selection != TrackType.NONE) {
            mapping.put(selection, nameMapping.get(t));
        }
    }

    private void commitSelections() {
        // Pushes the typed text into the model before the flag is set, so getSampleCount sees the
        // edited value. Cancel and closing the window skip this step and leave trackCommitted
        // false.
        sampleCountField.updateModel();
        trackCommitted = true;
        dispose();
    }

    /**
     * Returns NONE when no hint occurs in the name.
     */
    private TrackType guessTrack(String trackName) {
        for (Entry<TrackType, String> hint : HINTS.entrySet()) {
            if (trackName.toUpperCase().contains(hint.getValue().toUpperCase())) {
                return hint.getKey();
            }
        }

        return TrackType.NONE;
    }

    /**
     * A type with no assigned track gives an empty genome for org rather than null.
     */
    public ValuedGenome<Integer> getData(TrackType track, OrganismInfo org) {
        TrackData data = mapping.get(track);
        if (data == null) {
            return emptyTrack(org);
        }
        return data.data;
    }

    public boolean isTrackCommitted() {
        return trackCommitted;
    }

    public int getSampleCount() {
        return sampleCountField.getValue();
    }

    /**
     * Returns true when any copy-number type, or the AOH type, has a track; NONE is in both groups
     * but is never a key. Event types other than CNV and AOH throw.
     */
    public boolean hasDataForType(ProfileEventType type) {
        EnumSet<TrackType> checkSet;
        if (type == ProfileEventType.CNV) {
            checkSet = TrackType.CN;
        } else if (type == ProfileEventType.AOH) {
            checkSet = TrackType.AOH;
        } else {
            throw new IllegalStateException("SeqVar track types are not supported.");
        }

        for (TrackType t : checkSet) {
            if (mapping.containsKey(t)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Guesses the maximum sample count by walking over all tracks and returning the maximum sample count
     * specified in the track data. If no track has the sample count defined, the default 100 is returned.
     */
    private int guessSampleCount(Collection<TrackData> tracks) {
        // For example, sampleCount values of 40 and 60 give 60; a missing key reads as -1 and
        // never raises the maximum.
        int result = -1;
        for (TrackData t : tracks) {
            int tcount = t.trackDef.getInt("sampleCount", -1);
            if (tcount > result) {
                result = tcount;
            }
        }
        return result == -1 ? 100 : result;
    }

    private void updateDoneButton() {
        doneButton.setEnabled(shouldEnableDoneButton());
    }

    /**
     * NONE never becomes a key, so this is true exactly when at least one track is assigned.
     */
    private boolean shouldEnableDoneButton() {
        for (Entry<TrackType, TrackData> entry : mapping.entrySet()) {
            if (entry.getKey() != TrackType.NONE) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shared fallback that getData returns for unmapped types.
     */
    public static ValuedGenome<Integer> emptyTrack(OrganismInfo org) {
        return new ValuedGenome<>(org, DefaultValuedRegionListBuilder.emptyRegionList(org));
    }
}
