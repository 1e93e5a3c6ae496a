/*
 * Holds a track's open flag, visibility and height as final fields, with equals comparing all
 * three.
 */
package bd.nexus.view.track;

public class TrackState {
    public final boolean open;
    final boolean visible;
    public final double height;
    public TrackState(boolean open, boolean visible, double height) {
        super();
        this.open = open;
        this.visible = visible;
        this.height = height;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TrackState) {
            TrackState x = (TrackState) obj;
            // Height is compared with exact double equality, so any difference in height makes two
            // states unequal.
            return x.open == open && x.visible == visible && x.height == height;
        }
        return false;
    }
}
