/*
 * Supplies display labels and colors for structural-variant events from their vendor type. Each
 * BngType maps to an htsjdk StructuralVariantType, and that type picks the color, while labels are
 * looked up directly by BngType. The two public visitors read the BngType from a BnSvInfo and
 * apply these lookups. Missing entries fall back to "Undefined" for labels and gray for colors.
 */
package bd.nexus.view.cn.drilldown.elements.sv;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvInfoVisitor;

import htsjdk.variant.variantcontext.StructuralVariantType;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

import legacy.bd.nexus.ui.UIConstants;

public class SvUiConstants {

    /**
     * Used as a visitor over SV info to get the human-readable type label.
     */
    public static final SvInfoVisitor<String> TYPE_LABEL_VISITOR = new TypeLabelVisitor();
    public static final BreakEndColorDecider SV_EVENT_COLOR_DECIDER = new BreakEndColorDecider();

    /**
     * Keyed by the effective SV type, not by BngType; types without an entry are drawn gray.
     */
    private static final Map<StructuralVariantType, Color> SV_TYPE_COLORS = createColorMapping();

    /**
     * Several vendor types collapse to one SV type: both duplications to DUP, both inversions to
     * INV, and translocation and fusion to BND. UNDEFINED has no entry, so it gets no effective
     * type.
     */
    private static final Map<BngType, StructuralVariantType> BNG_TYPE_EFFECTIVE_SV_TYPE = createBngTypeEffectiveMap();

    private static final Map<BngType, String> BNG_TYPE_LABELS = createBngTypeLabelMap();

    /**
     * Two-step lookup. For example, TANDEM_DUPLICATION maps to DUP and then to the light purple
     * color. UNDEFINED maps to null, and EnumMap.getOrDefault on a null key returns the default,
     * giving gray.
     */
    private static Color getBngTypeColor (BngType bngType) {
        StructuralVariantType svType = BNG_TYPE_EFFECTIVE_SV_TYPE.get(bngType);
        return getSvColor(svType);
    }

    public static String getBngTypeLabel (BngType bngType) {
        return BNG_TYPE_LABELS.getOrDefault(bngType, "Undefined");
    }

    private static Color getSvColor(StructuralVariantType svType) {
        return SV_TYPE_COLORS.getOrDefault(svType, Color.GRAY);
    }

    /**
     * Insertion and deletion reuse the shared UI constants, so they stay consistent with other
     * views; the other three colors are defined only here.
     */
    private static EnumMap<StructuralVariantType, Color> createColorMapping() {
        EnumMap<StructuralVariantType, Color> result = new EnumMap<>(StructuralVariantType.class);
        result.put(StructuralVariantType.INS, UIConstants.INSERTION_COLOR);
        result.put(StructuralVariantType.DEL, UIConstants.DELETION_COLOR);
        result.put(StructuralVariantType.DUP, new Color(153, 153, 255)); // Light purple
        result.put(StructuralVariantType.INV, new Color(111, 169, 219)); //  Light blue
        result.put(StructuralVariantType.BND, new Color(235, 0, 139));
        return result;
    }

    private static EnumMap<BngType, StructuralVariantType> createBngTypeEffectiveMap() {
        EnumMap<BngType, StructuralVariantType> result = new EnumMap<>(BngType.class);
        result.put(BngType.INSERTION, StructuralVariantType.INS);
        result.put(BngType.DELETION, StructuralVariantType.DEL);
        result.put(BngType.INVERTED_DUPLICATION, StructuralVariantType.DUP);
        result.put(BngType.TANDEM_DUPLICATION, StructuralVariantType.DUP);
        result.put(BngType.PAIRED_INVERSION, StructuralVariantType.INV);
        result.put(BngType.UNPAIRED_INVERSION, StructuralVariantType.INV);
        result.put(BngType.INTERCHR_TRANSLOCATION, StructuralVariantType.BND);
        result.put(BngType.INTRACHR_FUSION, StructuralVariantType.BND);
        return result;
    }

    /**
     * Unlike the effective-type map, UNDEFINED has an explicit label here. PAIRED_INVERSION and
     * UNPAIRED_INVERSION share a color but get distinct labels.
     */
    private static EnumMap<BngType, String> createBngTypeLabelMap() {
        EnumMap<BngType, String> result = new EnumMap<>(BngType.class);
        result.put(BngType.INSERTION, "Insertion");
        result.put(BngType.DELETION, "Deletion");
        result.put(BngType.INVERTED_DUPLICATION, "Inverted Duplication");
        result.put(BngType.TANDEM_DUPLICATION, "Tandem Duplication");
        result.put(BngType.PAIRED_INVERSION, "Inversion");
        result.put(BngType.UNPAIRED_INVERSION, "Inversion Breakpoint");
        result.put(BngType.INTERCHR_TRANSLOCATION, "Interchr Translocation");
        result.put(BngType.INTRACHR_FUSION, "Intrachr Fusion");
        result.put(BngType.UNDEFINED, "Undefined");
        return result;
    }

    private static class TypeLabelVisitor implements SvInfoVisitor<String> {
        @Override
        public String visit(BnSvInfo bnSvInfo) {
            return getBngTypeLabel(bnSvInfo.getBngType());
        }
    }

    /**
     * Despite the name, this visitor colors by the event's BngType through the effective SV type;
     * it does not look at individual break ends.
     */
    private static class BreakEndColorDecider implements SvInfoVisitor<Color> {
        @Override
        public Color visit(BnSvInfo bnSvInfo) {
            return getBngTypeColor(bnSvInfo.getBngType());
        }
    }
}
