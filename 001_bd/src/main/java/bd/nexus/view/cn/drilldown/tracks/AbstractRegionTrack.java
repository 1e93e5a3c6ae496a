package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.StringTrack;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Abstract class for Knowledge Base tracks
 */
public abstract class AbstractRegionTrack<T> extends StringTrack<T> {

	final OrganismInfo organism;
	private ValuedGenome<T> region; // whole-genome regions, per chromosome
	int currentChrom = 0;

	AbstractRegionTrack(OrganismInfo organism) {
		// Starts with no strings; they load through setEvents only when the track first becomes
		// visible.
		super(0, null);
		this.organism = organism;
	}

    abstract void setEvents();

    boolean init = false;
    		/**
    		 * The init flag is set before setEvents runs, so a failure during loading is never
    		 * retried.
    		 */
    		private void initRegion() { // loads the events once, on first display
            if(init) { return; }
            init= true;
            setEvents();
    }

	@Override
	public void setVisible(boolean b) {
		if (b) {
			initRegion();
		}
		super.setVisible(b);
	}	
	
	/**
	 * Sets the current chromosome and, if regions are loaded,
	 * the strings shown for it.
	 */
	public void setChromosome(int chrom) {
		currentChrom = chrom;
		// Before the regions are set this only records the chromosome; setRegion applies it later.
		if(region!=null)
			super.setStrings(0, region.get(currentChrom));
	}

	public void setRegion(ValuedGenome<T> region) {
		this.region = region;
		setChromosome(currentChrom);
		valueChanged(0);
	}

	@Override
	public String format(T reg) {
		return getLabel(reg);
	}
	
	/**
	 * Used to set the text according to the track
	 */
	@Override 
	public String getToolTipText(int i){
		// Returns null, meaning no tooltip, until strings have been loaded.
		if(strings!=null){
			return "<html><table><tr><td>" + strings.get(i).getRegion() + ":</td><td>" + getLabel(strings.get(i).getValue()) +"</td></tr></table></html>";
		}
		return null;
	}

    abstract String getLabel(T reg);
}
