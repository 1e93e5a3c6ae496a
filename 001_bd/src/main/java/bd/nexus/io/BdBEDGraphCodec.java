package bd.nexus.io;

import htsjdk.tribble.bed.BEDCodec;
import htsjdk.tribble.bed.BEDFeature;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Reads BEDGraph files that hold several tracks: each "track" line starts a new track, whose
 * definition becomes the current track context; data lines give chromosome, start, end and the
 * value, which is kept as the feature's name.
 */
public class BdBEDGraphCodec extends BEDCodec {

    /**
     * The key=value settings of a track line, e.g.
     * {@code track type=bedGraph name="CN Gain" sampleCount=25}.
     */
    public static class BdBEDTrackDef {
        /**
         * Keeps the order of the track line. A repeated key keeps its last value.
         */
        private final Map<String, String> settings;

        public BdBEDTrackDef(Map<String, String> settings) {
            this.settings = Collections.unmodifiableMap(new LinkedHashMap<>(settings));
        }

        public static BdBEDTrackDef parse(String trackLine) {
            Map<String, String> settings = new LinkedHashMap<>();
            String s = trackLine.trim();
            // Skips the leading word "track" so it does not become part of the first key.
            int i = s.startsWith("track") ? "track".length() : 0;
            while (i < s.length()) {
                while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
                // Trailing text that has no '=' is ignored.
                int eq = s.indexOf('=', i);
                if (eq < 0) {
                    break;
                }
                // The key is everything between the current position and the '=', so "a b=c" gives
                // the key "a b".
                String key = s.substring(i, eq).trim();
                int v = eq + 1;
                String value;
                // A quoted value may contain spaces. An unclosed quote runs to the end of the
                // line, and quotes cannot be escaped.
                if (v < s.length() && s.charAt(v) == '"') {
                    int close = s.indexOf('"', v + 1);
                    close = close < 0 ? s.length() : close;
                    value = s.substring(v + 1, close);
                    i = close + 1;
                } else {
                    int end = v;
                    while (end < s.length() && !Character.isWhitespace(s.charAt(end))) {
                        end++;
                    }
                    value = s.substring(v, end);
                    i = end;
                }
                settings.put(key, value);
            }
            return new BdBEDTrackDef(settings);
        }

        /**
         * The setting's value, null if the track line does not have it.
         */
        public String getString(String key) {
            return settings.get(key);
        }

        /**
         * Returns the default for a missing or non-integer value. Surrounding blanks are allowed.
         */
        public int getInt(String key, int defaultValue) {
            String v = settings.get(key);
            if (v == null) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        /**
         * Equal when all settings match, so two identical track lines give equal contexts.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof BdBEDTrackDef && settings.equals(((BdBEDTrackDef) o).settings);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(settings);
        }

        @Override
        public String toString() {
            return "track " + settings;
        }
    }

    /**
     * Per-reader state, so one codec instance must be used for each file being read.
     */
    private BdBEDTrackDef currentTrackContext;

    /**
     * The definition of the track the last line read belongs to; null before any track line.
     */
    public BdBEDTrackDef getCurrentTrackContext() {
        return currentTrackContext;
    }

    @Override
    protected boolean readHeaderLine(String line) {
        // Track lines can arrive both as header lines and as data lines, and both paths update the
        // context.
        if (line.startsWith("track")) {
            currentTrackContext = BdBEDTrackDef.parse(line);
        }
        return super.readHeaderLine(line);
    }

    @Override
    public BEDFeature decode(String line) {
        if (line.startsWith("track")) {
            currentTrackContext = BdBEDTrackDef.parse(line);
            // A track line yields no feature; only the context changes.
            return null;
        }
        return super.decode(line);
    }
}
