/*
 * Panel for one sample tab. It holds the sample, the drill-down window shown inside it, and the
 * close and logout actions. Its tab title lives in titleAction's NAME and is refreshed from the
 * sample's display name whenever the window's sample info reports a change. The select, close,
 * logout and probe-finish calls are forwarded to the window if one has been added, and the window
 * is closed after the close or logout action runs.
 */
package bd.nexus;

import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.SampleInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;

public class SampleTabContent extends JPanel {
	private SampleDrillDownWindow sampleWin;
	private Action logoutAction;
	Action closeAction;

	/**
	 * This action has no behaviour of its own; it only carries the tab title in its NAME value.
	 */
	final AbstractAction titleAction = new AbstractAction("") {
		public void actionPerformed(ActionEvent e) {}
	};
	final Sample sample;
	
	/**
	 * The listener is kept in a final field, so this panel holds a reference to it for as long as
	 * the panel exists, which matters because it is registered with addWeakListener.
	 */
	private final SampleInfo.Listener listener = new SampleInfo.Listener() {
		public void sampleInfoChanged() {
			titleAction.putValue(Action.NAME, sample.getDisplayName());
		}
	};
	
	SampleTabContent(Sample sample) {
		super(new BorderLayout());
		setBackground(Color.white);
		this.sample = sample;
		listener.sampleInfoChanged(); 
	}
	
	/**
	 * The listener is registered and the actions are stored only when both actions are non-null;
	 * otherwise any earlier actions stay in place. removeAll then replaces any previous content
	 * with the new window.
	 */
	void addContent(SampleDrillDownWindow w, Action closeAction, Action logoutAction) {
		sampleWin = w;
		
		if (closeAction != null && logoutAction != null) {
			sampleWin.getSampleInfo().addWeakListener(listener);
			listener.sampleInfoChanged();
			this.closeAction = closeAction;
			this.logoutAction = logoutAction;
		}
		removeAll();
		add(w, BorderLayout.CENTER);
	}
	
	public Sample getSample() {
		return sample;
	}
	
	SampleDrillDownWindow getSampleWin() {
		return sampleWin;
	}
	
	void onFinishProbes() {
		if (sampleWin != null) {
			sampleWin.finishProbes();
		}
	}

	void onDeselect() {
	}
	
	public void onSelect() {
		if (sampleWin != null) {
			sampleWin.onSelect();
		}
	}

	void onClose() {
		if (closeAction != null) {
			closeAction.actionPerformed(null);
		}
		closeSampleWindow();
	}
	
	void onLogout() {
		if (logoutAction != null) {
			logoutAction.actionPerformed(null);
		}
		closeSampleWindow();
	}

	private void closeSampleWindow() {
		if (sampleWin != null) {
			sampleWin.onClose();
			sampleWin.disposePrefTree();
		}
	}

	/**
	 * Counts as in edit only when a window exists, the window is locked for edit by this user, and
	 * the sample is staged.
	 */
	boolean isSampleInEdit() {
		return ((sampleWin != null) && sampleWin.isLockedForEditByMe() && (sample.isStaged()));
	}

	List<String> getDirtyPrefs() {
		// no window content yet means nothing can have changed
		if (sampleWin == null) {
			return Collections.emptyList();
		}
		return sampleWin.getDirtyPrefs();
	}

	public void dispose() {
	}

}
