/*
 * A base for tracks that save their state into a TrackPreference. updatePref writes the state at
 * once and notifies the PrefTree, and updatePrefLater defers that write through a one-shot 200 ms
 * Swing timer. Both do nothing while printing, during a preference update, or before
 * setTrackPreference has supplied a preference; open, close and setVisible write at once.
 */
package bd.nexus.view.track;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.track.TrackPreference;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public abstract class PreferenceControlledTrack extends AbstractTrackView {
	protected        TrackPreference pref;
	protected        PrefTree     prefTree;
	private final    Timer           timer     = new Timer(200, new ActionListener() {
		@Override public void actionPerformed(final ActionEvent e) { updatePref(); }
	});
	
	public PreferenceControlledTrack(final Trax trax) {
		super(trax);
		// One-shot, so a burst of updatePrefLater calls leads to one write.
		timer.setRepeats(false);
	}
	
	public void setTrackPreference(final PrefTree prefTree, final TrackPreference v) {
		this.prefTree = prefTree;
		this.pref     = v;
	}
	
	void updatePref() {
		if (!trax.inPrint && !trax.inUpdatePref && pref != null) {
			pref.setTrackState(getTrackState());
			prefTree.fireTrackPreferencesChanged();
		}
	}
	
	void updatePrefLater() {
		if (!trax.inPrint && !trax.inUpdatePref && pref != null) {
			// Stopping and then starting restarts the delay, so the write happens 200 ms after the
			// last call.
			timer.stop();
			timer.start();
		}
	}
	
	@Override public void open()           { super.open();           updatePref(); }
	@Override public void close()          { super.close();          updatePref(); }
	@Override public void setVisible(final boolean value) { super.setVisible(value); updatePref(); }
}
