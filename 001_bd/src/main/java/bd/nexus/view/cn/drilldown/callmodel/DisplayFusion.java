/*
 * Wraps a fusion with a ready-made label and an ordering for display. createForIndex builds the
 * label by joining the break ends' confidence regions with "; " and marking each direction with an
 * arrow. compareTo orders fusions by their break ends' confidence regions, taken in turn.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DisplayFusion implements Comparable<DisplayFusion> {

	private final FusionDetails fusionDetails;
	private final String display;


	private DisplayFusion(FusionDetails fusionDetails, String display) {
		this.fusionDetails = fusionDetails;
		this.display = display;
	}

	

	@Override
	public String toString() {
		return display;
	}
	@Override
	public int compareTo(@NotNull DisplayFusion other) {
		Iterator<SvBreakEndDetails> thisIter = fusionDetails.getBreakEnds().iterator();
		Iterator<SvBreakEndDetails> otherIter = other.fusionDetails.getBreakEnds().iterator();
		
		SvBreakEndDetails thisBnd = getNextOrNull(thisIter);
		SvBreakEndDetails otherBnd = getNextOrNull(otherIter);
		
		while (true) {
			if (thisBnd == null && otherBnd == null) return 0;
			if (thisBnd == null || otherBnd == null) break;

			int regionCompare = thisBnd.getConfidenceRegion().compareTo(otherBnd.getConfidenceRegion());
			if (regionCompare != 0) {
				return regionCompare;
			}
			thisBnd = getNextOrNull(thisIter);
			otherBnd = getNextOrNull(otherIter);
		}
		if (thisBnd != null) {
			return -1;
		} else {
			return 1;
		}
	}
	
	@Nullable
	private <T> T getNextOrNull(@NotNull Iterator<T> iterator) {
		if (iterator.hasNext()) {
			return iterator.next();
		} else {
			return null;
		}
	}


	@Nullable
	static DisplayFusion createForIndex(@NotNull List<FusionDetails> fusionList, int index) {
		if (index < fusionList.size()) {
			FusionDetails fusion = fusionList.get(index);
			String display = fusion.getBreakEnds().stream()
					.map(DisplayFusion::formatBreakend)
					.collect(Collectors.joining("; "));
			return new DisplayFusion(fusion, display);
		} else {
			return null;
		}
	}
	public static final String LEFT_ARROW = "←";
	public static final String RIGHT_ARROW = "→";

	@NotNull
	private static String formatBreakend(@NotNull SvBreakEndDetails bnd) {
		String regionString = bnd.getConfidenceRegion().toString();
		// A LEFT direction puts the arrow before the region and any other direction puts it after;
		// with no direction the bare region is used.
		return bnd.getRawBnd().getDirection()
				.map(d -> getArrowLabel(d, regionString)).orElse(regionString);
	}

	private static String getArrowLabel(SvBreakEnd.Direction dir, String regionString) {
		if (dir == SvBreakEnd.Direction.LEFT) {
			return LEFT_ARROW + " " + regionString;
		} else {
			return regionString + " " + RIGHT_ARROW;
		}
	}
}
