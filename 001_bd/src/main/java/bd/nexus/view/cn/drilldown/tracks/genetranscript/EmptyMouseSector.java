package bd.nexus.view.cn.drilldown.tracks.genetranscript;

/**
 * A mouse sector that has no action
 * 
 */
class EmptyMouseSector extends MouseSector {

    EmptyMouseSector() {
        // A null tool tip clears any tool tip on the track.
        super(DEFAULT_CURSOR, null);
    }
}
