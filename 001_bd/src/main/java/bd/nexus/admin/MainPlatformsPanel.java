/*
 * Holds the CNV platform panel in the first tab and, if the license allows, the SeqVar panel in
 * the second, and reports unsaved changes when either child panel has them. On the first onSelect
 * a worker loads the organism-to-build map and passes it to both children. The caller's whenDone
 * then runs only after both children have signalled through a shared counting callback. Later
 * calls pass an empty map and hand whenDone straight to each child; if loading fails, the next
 * call tries the load again.
 */
package bd.nexus.admin;

import bd.common.util.Fun;
import bd.domainentities.core.NexusUser;
import bd.nexus.resource.NexusResources;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.components.Tabview;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

public class MainPlatformsPanel extends JPanel implements Tabview.NeedsToSaveChecker {

	private Tabview tabview;

	private final ArrayPlatformsPanel arrayPlatformsPanel;
	private final SNVPlatformsPanel snvPlatformsPanel;
	/**
	 * True until the first onSelect starts loading; it is set true again only when loading fails.
	 */
	private boolean needsInit = true;

	private static final String SEQVAR_TAB_NAME = "SeqVar";

	public MainPlatformsPanel(ArrayPlatformsPanel arrayPlatformsPanel, SNVPlatformsPanel snvPlatformsPanel) {
		this.arrayPlatformsPanel = arrayPlatformsPanel;
		this.snvPlatformsPanel = snvPlatformsPanel;
		initComponents();
	}

	@Override
	public boolean needsSave() {
		return arrayPlatformsPanel.needsSave()
				|| snvPlatformsPanel.needsSave();
	}

	private void initComponents() {
		setLayout(new MigLayout("", "[grow]", "[grow]"));
		tabview = new Tabview();

		// CNV is always tab 0; selectArrayPlatformsPanel relies on this.
		tabview.addTab("CNV", arrayPlatformsPanel);

		// The SeqVar tab is only shown when the license permits NGS or GXA samples
		if (LicenseInfo.instance().ngsMax > 0 || LicenseInfo.instance().gxaMax > 0) {
			tabview.addTab(SEQVAR_TAB_NAME, snvPlatformsPanel);
		}

		add(tabview, "grow");
	}

	public void selectArrayPlatformsPanel() {
		tabview.selectTab(0);
	}

	public void selectSeqVarPlatformsPanel() {
		int ind = -1;
		// When the SeqVar tab was not added, nothing is selected.
		if ((ind = tabview.getTabIndex(SEQVAR_TAB_NAME)) != -1) {
			tabview.selectTab(1);
		}
	}

	public void onSelect(Fun<Void, Void> whenDone) {
		if (needsInit) {
			// The flag is cleared before loading starts, so a selection made while loading takes
			// the else branch instead of starting a second load.
			needsInit = false;

			final JProgressBar progress = new JProgressBar();
			progress.setIndeterminate(true);

			// The indeterminate bar shows while the map loads, and use removes it.
			add(progress, "South");

			new BdProgresslessWorker<Map<String, List<String>>>() {

				@Override
				protected Map<String, List<String>> build() {
					return new NexusResources(NexusUser.user().resourceStore())
							.getOrganismBuildMap();
				}

				@Override
				protected void use(Map<String, List<String>> result) {
					remove(progress);

					// Each child calls eval once when it finishes. For example, the SNV call sets
					// dones to 1, the array call sets it to 2, and only then does whenDone run;
					// any further calls do nothing.
					Fun<Void, Void> afterAll = new Fun<Void, Void>() {
						private int dones = 0;

						@Override
						public Void eval(Void nothing) {
							dones++;

							if (dones == 2) {
								whenDone.eval(null);
								return null;
							} else {
								return null;
							}
						}
					};

					snvPlatformsPanel.onSelect(result, afterAll);

					arrayPlatformsPanel.onSelect(result, afterAll);

				}

				@Override
				protected void failed(RuntimeException rte) {
					// Resetting the flag lets the next onSelect retry the load; the failure is
					// only logged at INFO.
					needsInit = true;
					Logger.getLogger(getClass().getPackage().getName()).log(Level.INFO, rte.getMessage());
				}

			}.start();
		} else {

			// Both children get the same callback, so the caller's whenDone runs once for each
			// child that invokes it.
			snvPlatformsPanel.onSelect(Collections.emptyMap(), whenDone);

			arrayPlatformsPanel.onSelect(Collections.emptyMap(), whenDone);

		}
	}

}
