/*
 * Wraps an SvFusion with SvBreakEndDetails built, using the given organism, for each break end
 * that is present. The details are created once in the constructor and then offered singly as
 * Optionals, together as a list, and as partners of one another through getPairedBreakEnd.
 */
package bd.nexus.view.sv.callmodel;

import bd.nexus.io.sv.SvFusion;
import bd.nexus.view.cn.drilldown.Classifier;
import bd.nexus.view.cn.drilldown.Notes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import legacy.bd.cgh.model.OrganismInfo;

import org.jetbrains.annotations.Nullable;

public class FusionDetails {

	private final SvFusion fusion;
	private final SvBreakEndDetails breakEnd1;
	private final SvBreakEndDetails breakEnd2;
	private final List<SvBreakEndDetails> breakEndList;
	private Notes notes;
	private Notes audit;
	private Classifier classifier;

	public FusionDetails(SvFusion fusion, OrganismInfo organism) {
		this.fusion = fusion;
		this.breakEnd1 = fusion.getBreakEnd1() != null ? new SvBreakEndDetails(fusion.getBreakEnd1(), organism) : null;
		this.breakEnd2 = fusion.getBreakEnd2() != null ? new SvBreakEndDetails(fusion.getBreakEnd2(), organism) : null;
		this.breakEndList = makeBreakEndList(breakEnd1, breakEnd2);
	}

	private static List<SvBreakEndDetails> makeBreakEndList(@Nullable SvBreakEndDetails breakEnd1, @Nullable SvBreakEndDetails breakEnd2) {
		List<SvBreakEndDetails> result;
		// The list keeps only the ends that are present, end 1 before end 2, and is never
		// modifiable. With only end 2 present it holds just end 2; with neither present it is
		// empty.
		if (breakEnd1 != null && breakEnd2 != null) {
			result = Collections.unmodifiableList(Arrays.asList(breakEnd1, breakEnd2));
		} else if (breakEnd1 != null) {
			result = Collections.singletonList(breakEnd1);
		} else if (breakEnd2 != null) {
			result = Collections.singletonList(breakEnd2);
		} else {
			result = Collections.emptyList();
		}
		return result;
	}

	public Optional<SvBreakEndDetails> getBreakEnd1() {
		return Optional.ofNullable(breakEnd1);
	}

	public Optional<SvBreakEndDetails> getBreakEnd2() {
		return Optional.ofNullable(breakEnd2);
	}

	public List<SvBreakEndDetails> getBreakEnds() {
		return breakEndList;
	}

	public Optional<SvBreakEndDetails> getPairedBreakEnd(SvBreakEndDetails query) {
		// Matches by identity, so the query must be an instance returned by this object; an equal
		// but distinct object yields an empty result.
		if (breakEnd1 == query) {
			return Optional.ofNullable(breakEnd2);
		}
		if (breakEnd2 == query) {
			return Optional.ofNullable(breakEnd1);
		}
		return Optional.empty();
	}

	public SvFusion getFusion() { return fusion; }
}
