/*
 * Builds the tooltip for the flat drawing mode, where one sector lists the genes under the pointer
 * as a single HTML string.
 */
package bd.nexus.view.cn.drilldown.tracks.genetranscript;

import java.util.List;

/**
 * A mouse sector that represents drawn flat
 * 
 */
class DrawnFlatMouseSector extends MouseSector {

    DrawnFlatMouseSector(List<String> geneNames) {
        super(DEFAULT_CURSOR, formatToolTipText(geneNames));
    }

    private static String formatToolTipText(List<String> geneNames) {
        StringBuilder sb = new StringBuilder("<html>");
        // Names go ten to a row: a break comes before indices 10, 20, 30 and 40 and a space before
        // the rest. At index 49 a space and "..." replace the remaining names, so at most 49 are
        // listed.
        for (int gn = 0; gn < geneNames.size(); gn++) {
            if (gn != 0) {
                sb.append((gn % 10 == 0) ? "<br/>" : " ");
            }
            if (gn >= 49) {
                sb.append("...");
                break;
            }
            sb.append(geneNames.get(gn));
        }
        sb.append("</html>");
        return sb.toString();
    }

}
