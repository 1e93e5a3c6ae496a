/*
 * Holds a raw SvBreakEnd together with the confidence region it creates for the given organism,
 * computed once at construction. Chromosome name, start and end come from that region, while
 * getPos reads the raw break end's position.
 */
package bd.nexus.view.sv.callmodel;

import bd.nexus.io.sv.SvBreakEnd;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

public class SvBreakEndDetails {

	private final ChromosomeRegion confidenceRegion;
	private final SvBreakEnd bnd;

	SvBreakEndDetails(SvBreakEnd underlying, OrganismInfo organism) {
		this.bnd = underlying;
		this.confidenceRegion = bnd.createConfidenceRegion(organism);
	}

	public ChromosomeRegion getConfidenceRegion() {
		return this.confidenceRegion;
	}

	public int getPos() {
		return bnd.getPos();
	}

	public SvBreakEnd getRawBnd() {
		return bnd;
	}

	public String getChromName() { return confidenceRegion.chromName(); }

	public double getStart() { return confidenceRegion.start(); }

	public double getEnd () { return confidenceRegion.end(); }

}
