/*
 * Holds an inclusive interval on a chromosome index and compares regions by ordering, equality,
 * strict upstream or downstream position, and overlap.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

class TrioAnalysisRegion {

  final int chromIndex;
  final int start;
  final int end;

  TrioAnalysisRegion(int chromIndex, int start, int end) {
    this.chromIndex = chromIndex;
    this.start = start;
    this.end = end;
  }

  
  /**
   * Orders by chromosome index, then start, then end; for example (1,5,9) against (1,5,12) gives
   * -3, so the first sorts earlier.
   */
  int compareRegionTo(TrioAnalysisRegion other) {
    int dif = chromIndex - other.chromIndex;
    if(dif == 0) {
      dif = start - other.start;
      if(dif == 0) {
        dif = end - other.end;
      }
    }
    return dif;
  }
  
  boolean equalsRegion(TrioAnalysisRegion other) {
    return (chromIndex == other.chromIndex) && (start == other.start) && (end == other.end);
  }
  
  /**
   * End is inclusive, so a region ending at 20 is upstream of one starting at 21 but overlaps,
   * rather than precedes, one starting at 20.
   */
  boolean isUpstreamOf(TrioAnalysisRegion other) {
    return (chromIndex < other.chromIndex) || ((chromIndex == other.chromIndex) && (end < other.start));
  }
  
  boolean isDownstreamOf(TrioAnalysisRegion other) {
    return (chromIndex > other.chromIndex) || ((chromIndex == other.chromIndex) && (start > other.end));
  }
  
  boolean overlaps(TrioAnalysisRegion other) {
    return (chromIndex == other.chromIndex) && (start <= other.end) && (end >= other.start);
  }
}
