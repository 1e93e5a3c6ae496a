/*
 * Callback that SeqVarFreqFilterNode.fireChanged invokes on each registered listener while
 * listenersEnabled is true.
 */
package bd.nexus.view.seqvarallelefreqtree;

public abstract class SeqVarFreqQualNodeListener {
	public abstract void changed();
}
