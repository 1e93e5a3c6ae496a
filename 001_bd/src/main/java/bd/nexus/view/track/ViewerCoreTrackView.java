/*
 * Lets a track view receive its horizontal bounds and an alternating background colour.
 */
package bd.nexus.view.track;

import java.awt.Color;

interface ViewerCoreTrackView {
    void updateXBounds(int start, int end);

    boolean setAlternatingBackground(Color color);
}
