/*
 * Marks one start (+1) or end (-1) of a call region on a chromosome. Bounds sort by position, and
 * at equal positions a start precedes an end, because compareTo compares the increments in
 * reverse.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

public class LinkedBafRegionBound implements Comparable<LinkedBafRegionBound> {

    final static int START_INCREMENT = 1;
    final static int END_INCREMENT = -1;

    final int position;
    final int regionCountIncrement;

    LinkedBafRegionBound(int position, int regionCountIncrement) {
        this.position = position;
        this.regionCountIncrement = regionCountIncrement;
    }

    @Override
    public int compareTo(LinkedBafRegionBound other) {
        int cmp = position - other.position;
        if (cmp == 0) {
            // start bounds come before end bounds
            cmp = other.regionCountIncrement - regionCountIncrement;
        }
        return cmp;
    }
}
