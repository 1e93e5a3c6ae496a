package bd.nexus.view.cn.drilldown.parentalanalysis;

/**
 * A probe used for calculating parent of origin as part of the mendelian errors determination.
 */
class ParentOfOriginProbe implements Comparable<ParentOfOriginProbe> {
	final int start;
	final int end;
	final ProbeGt genotype;

	ParentOfOriginProbe(int start, int end, ProbeGt genotype) {
		this.start = start;
		this.end = end;
		this.genotype = genotype;
	}

	int comparePositionTo(int start, int end) {
		// Plain subtraction can overflow for positions far apart in sign; within normal genomic
		// coordinates it gives a negative, zero or positive order.
		int cmp = this.start - start;
		if (cmp == 0) {
			cmp = this.end - end;
		}
		return cmp;
	}

	/**
	 * Orders by start, then end, then genotype declaration order, so probes at the same position
	 * but different genotypes are not equal.
	 */
	public int compareTo(ParentOfOriginProbe other) {
		int cmp = comparePositionTo(other.start, other.end);
		if (cmp == 0) {
			cmp = this.genotype.ordinal() - other.genotype.ordinal();
		}
		return cmp;
	}
}
