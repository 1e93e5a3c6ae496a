package legacy.bd.nexus.ui;

import java.awt.Color;
import java.util.Optional;

import bd.uiutil.components.RegionBarUpdPaintFactory;

/**
 * The gradient stops (fractions and colours) of zygosity calls of uniparental disomy, by call
 * value: heterodisomy (4 father, 5 mother) shows the parent's colour as a middle band,
 * isodisomy (6 father, 7 mother) at both edges, the rest in the homozygous colour.
 */
public class ChromosomeUpdPaintFactory {

    /** Fractions and colours of one gradient, of equal length. */
    public enum UpdPaintData {
        HET_FATHER(4, RegionBarUpdPaintFactory.HET_UPD_FRACTIONS, het(RegionBarUpdPaintFactory.FATHER_UPD_COLOR)),
        HET_MOTHER(5, RegionBarUpdPaintFactory.HET_UPD_FRACTIONS, het(RegionBarUpdPaintFactory.MOTHER_UPD_COLOR)),
        ISO_FATHER(6, RegionBarUpdPaintFactory.ISO_UPD_FRACTIONS, iso(RegionBarUpdPaintFactory.FATHER_UPD_COLOR)),
        ISO_MOTHER(7, RegionBarUpdPaintFactory.ISO_UPD_FRACTIONS, iso(RegionBarUpdPaintFactory.MOTHER_UPD_COLOR));

        private final int callValue;
        private final float[] fractions;
        private final Color[] colors;

        UpdPaintData(int callValue, float[] fractions, Color[] colors) {
            this.callValue = callValue;
            this.fractions = fractions;
            this.colors = colors;
        }

        /**
         * Returns a copy, so a caller can't change the arrays every user of this constant shares.
         */
        public float[] getFractions() {
            return fractions.clone();
        }

        public Color[] getColors() {
            return colors.clone();
        }

        /**
         * Six colours with homozygous at both ends and the parent in the middle pair. They must
         * line up one to one with HET_UPD_FRACTIONS.
         */
        private static Color[] het(Color parent) {
            Color c = UIConstants.HOMOZYGOUS_COLOR;
            return new Color[]{c, c, parent, parent, c, c};
        }

        /**
         * Four colours with the parent at both edges. They must line up one to one with
         * ISO_UPD_FRACTIONS.
         */
        private static Color[] iso(Color parent) {
            Color c = UIConstants.HOMOZYGOUS_COLOR;
            return new Color[]{parent, c, c, parent};
        }
    }

    /** The gradient of a UPD call value; empty for any other value. */
    public Optional<UpdPaintData> getUpdPaintData(int callValue) {
        // The call values 4 to 7 are distinct, so at most one constant matches.
        for (UpdPaintData d : UpdPaintData.values()) {
            if (d.callValue == callValue) {
                return Optional.of(d);
            }
        }
        return Optional.empty();
    }
}
