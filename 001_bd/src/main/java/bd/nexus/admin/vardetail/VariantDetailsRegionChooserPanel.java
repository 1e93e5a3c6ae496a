/*
 * Builds an admin panel where region selections are edited per organism/build pair and then saved
 * to, or reloaded from, the DataStore. The first onSelect call starts a background worker. That
 * worker reads the organism/build map and loads saved selections plus resource-store defaults for
 * every pair. When it finishes, it creates the build selector, buttons and layout, and hands the
 * data to the VariantDetailRegionChooser. Edits reported by the chooser's listener set the dirty
 * flag, which enables Save and Discard; Save writes the chooser's cached data, Discard reloads the
 * cached pairs, and both clear the flag.
 */
package bd.nexus.admin.vardetail;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.VariantDetailRegionSelectionConfig;
import bd.nexus.action.OrganismBuildSelector;
import bd.nexus.admin.region.RegionsTree;
import bd.nexus.resource.NexusResources;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.components.Tabview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import scala.collection.Seq;

public class VariantDetailsRegionChooserPanel extends JPanel implements Tabview.NeedsToSaveChecker {
	private VariantDetailRegionChooser regionChooser;
	/**
	 * True until a load worker is started, and set back to true if that worker fails so the next
	 * onSelect retries.
	 */
	private boolean needsInitDataLoad = true;
	/**
	 * Set only after the loaded components are built; it keeps onSelect from using
	 * orgBuildSelector before it exists.
	 */
	private boolean dataLoaded = false;
	private DataStore sysStore;
	private ResourceStore resStore;
	
	private JButton discardButton;
	private JButton saveButton;
	
	private OrganismBuildSelector orgBuildSelector;
	private JComboBox buildSelectorBox;

	private VariantDetailsRegionsTreeModel.SelectionChangeListener commonSelectionChangeListener;

	/**
	 * Unsaved-change flag: set by the chooser's listener and cleared after a successful save or
	 * discard; it drives checkButtons and needsSave.
	 */
	private boolean dirty = false;

	/**
	 * Create the panel.
	 */
	
	public VariantDetailsRegionChooserPanel(DataStore sysStore, ResourceStore resStore) {
		super();
		this.sysStore = sysStore;
		this.resStore = resStore;
		// Three rows: a fixed 28-pixel row for the build selector, a flexible row for the chooser
		// and a fixed 28-pixel row for the button bar, matching the order of the adds in
		// initLayout.
		setLayout(new MigLayout("fill", "", "[28!][][28!]"));
		initChangeListener();
		initChooser();
	}

	private void initChooser() {
		// The chooser starts without data, given only the display-name to storage-key column
		// mapping; its data arrives later through setSelectionDataToTab.
		regionChooser = new VariantDetailRegionChooser(VariantDetailsRegionSelectionData.displayToDbKeyMapping());
	}
	
	/**
	 * Must run after initBuildSelector and initSaveDiscardButtons, because it adds the components
	 * those methods create.
	 */
	private void initLayout() {
		add(buildSelectorBox, "align left, wrap");
		add(regionChooser, "grow, wrap");
		
		JPanel lowerBar = new JPanel(new MigLayout());
		// An empty label with pushx takes the spare width, so the two buttons sit at the right
		// edge.
		lowerBar.add(new JLabel(), "pushx");
		lowerBar.add(discardButton, "align right");
		lowerBar.add(saveButton, "align right");
		
		add(lowerBar, "growx");
	}
	
	private void loadDataAndLayout(DataStore sysStore, ResourceStore resStore) {
		// Cleared before the worker starts, so a second onSelect during loading does not start
		// another load.
		needsInitDataLoad = false;
		JProgressBar progress = new JProgressBar();
		progress.setIndeterminate(true);
		add(progress, "dock south");
		
		new BdProgresslessWorker<Map<String,List<String>>>() {
			// Filled on the worker thread by build() and read in use(), which runs after build
			// completes.
			private Map<OrgBuildKey, VariantDetailsRegionSelectionData> conData;

			@Override
			protected Map<String, List<String>> build() {
				Map<String,List<String>> orgBuildMap = NexusResources.getInstance().getOrganismBuildMap();
				Iterable<OrgBuildKey> obs = toOrgBuildIterable(orgBuildMap);
				conData = loadSelections(obs, sysStore, resStore);
				return orgBuildMap;
			}
			
			// Swaps the progress bar for the real components. The change listener is attached only
			// after the initial data is set and the buttons exist, because checkButtons
			// dereferences both buttons.
			protected void use(Map<String,List<String>> orgBuildMap) {
				VariantDetailsRegionChooserPanel.this.remove(progress);
				initBuildSelector(orgBuildMap);
				setSelectionDataToTab(regionChooser, conData);
				initSaveDiscardButtons(sysStore, resStore);
				initLayout();
				regionChooser.addDelegateListener(commonSelectionChangeListener);
				checkButtons();
				// Pushes the selector's initial organism/build into the chooser, so a build is
				// shown on first display.
				buildChanged(orgBuildSelector.getSelectedOrganism(), orgBuildSelector.getSelectedBuild());
				dataLoaded = true;
			}
			
			// Re-arms the initial load so that selecting the tab again retries; the error is only
			// logged.
			protected void failed(RuntimeException ex) {
				needsInitDataLoad = true;
				Logger.getLogger(getClass().getPackage().getName()).log(Level.INFO, ex.getMessage());
			}
		}.start();
	}
	
	/**
	 * Flattens the organism-to-builds map into one key per pair, e.g. {A=[b1,b2]} gives A/b1 and
	 * A/b2.
	 */
	private Iterable<OrgBuildKey> toOrgBuildIterable(Map<String, List<String>> map) {
		List<OrgBuildKey> result = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			String org = entry.getKey();
			List<String> builds = entry.getValue();
			for (String build : builds) {
				result.add(new OrgBuildKey(org, build));
			}
		}
		return result;
	}
	
	/**
	 * For each pair, reads the saved selection from sysStore and the build's defaults from
	 * resStore, then wraps both in one selection data object. Used off the event thread by both
	 * the initial load and Discard.
	 */
	private Map<OrgBuildKey, VariantDetailsRegionSelectionData> loadSelections(Iterable<OrgBuildKey> orgBuild, DataStore sysStore, ResourceStore resStore) {
		Map<OrgBuildKey, VariantDetailsRegionSelectionData> result = new HashMap<>();
		for (OrgBuildKey ob : orgBuild) {
			VariantDetailRegionSelectionConfig storageWrapper = new VariantDetailRegionSelectionConfig(sysStore, ob.org, ob.build);
			scala.collection.Map<String,Seq<String>> scalaData = storageWrapper.retrieveRegionSelection();
			scala.collection.Map<String,Seq<String>> defaultSelections = VariantDetailRegionSelectionConfig.streamDefaultSelections(ob.build, resStore);
			
			VariantDetailsRegionSelectionData d = new VariantDetailsRegionSelectionData(scalaData, defaultSelections);
			result.put(ob, d);
		}
		return result;
	}
	
	private void initBuildSelector(Map<String, List<String>> orgBuildMap) {
		orgBuildSelector = new OrganismBuildSelector(orgBuildMap) {
			@Override
			public void buildChanged(String organism, String build) {
				VariantDetailsRegionChooserPanel.this.buildChanged(organism, build);
			}
		};
		
		buildSelectorBox = orgBuildSelector.getBuildSelector();
		// Selects the first build when the selector starts with nothing selected but has entries.
		if (buildSelectorBox.getSelectedIndex() < 0 && buildSelectorBox.getModel().getSize() > 0) buildSelectorBox.setSelectedIndex(0);
	}
	
	private void initSaveDiscardButtons(DataStore sysStore, ResourceStore resStore) {
		saveButton = new JButton("Save");
		saveButton.addActionListener(e -> saveCurrent(sysStore));
		discardButton = new JButton("Discard");
		discardButton.addActionListener(e -> reloadData(sysStore, resStore));
	}
	
	private void saveCurrent(DataStore sysStore) {
		// Map obtained on the calling thread before the worker starts; the worker writes whatever
		// it holds.
		Map<OrgBuildKey, VariantDetailsRegionSelectionData> dataToSave = regionChooser.getCachedSelectionData();
		BdProgresslessWorker<Void> w = new BdProgresslessWorker<Void>() {
			private void saveFor(Map<OrgBuildKey, VariantDetailsRegionSelectionData> dataToSave) {
				for (OrgBuildKey obs : dataToSave.keySet()) {
					VariantDetailRegionSelectionConfig configWrapper = new VariantDetailRegionSelectionConfig(sysStore, obs.org, obs.build);
					VariantDetailsRegionSelectionData data = dataToSave.get(obs);
					// Pairs whose saved map has no keys are skipped, so nothing is written for
					// them.
					if (!data.isEmpty()) {
						configWrapper.storeRegionSelection(data.storableData());
					}
				}
			}
			
			@Override
			protected Void build() {
				saveFor(dataToSave);
				return null;
			}
			
			@Override
			protected void use(Void result) {
				// Cleared only when the save completes, which disables both buttons again.
				dirty = false;
				checkButtons();
			}
		};
		w.start();
	}
	
	private void reloadData(DataStore sysStore, ResourceStore resStore) {
		BdProgresslessWorker<Map<OrgBuildKey, VariantDetailsRegionSelectionData>> w = 
			new BdProgresslessWorker<Map<OrgBuildKey, VariantDetailsRegionSelectionData>>() {
				// Initialized when the worker is constructed, so only pairs already cached in the
				// chooser are reloaded, and the set is fetched on the thread calling reloadData.
				final Set<OrgBuildKey> buildsToLoad = regionChooser.getCachedOrgBuilds();
				
				@Override
				protected Map<OrgBuildKey, VariantDetailsRegionSelectionData> build() {
					return loadSelections(buildsToLoad, sysStore, resStore);
				}
				
				@Override
				protected void use(Map<OrgBuildKey, VariantDetailsRegionSelectionData> data) {
					// Overwrites the chooser's data for each reloaded pair, dropping the edits.
					setSelectionDataToTab(regionChooser, data);
					dirty = false;
					checkButtons();
				}
			};
		w.start();
	}

	/**
	 * An empty build string is ignored; otherwise the chooser switches to that organism/build.
	 */
	private void buildChanged(String org, String build) {
		if (!build.isEmpty()) {
			regionChooser.selectBuild(org, build);
		}
	}
	
	private void initChangeListener() {
		commonSelectionChangeListener = () -> {
			dirty = true;
			checkButtons();
		};
	}
	
	/**
	 * Both buttons follow dirty; this must not be called before initSaveDiscardButtons has created
	 * them.
	 */
	private void checkButtons() {
		if (dirty) {
			discardButton.setEnabled(true);
			saveButton.setEnabled(true);
		} else {
			discardButton.setEnabled(false);
			saveButton.setEnabled(false);
		}
	}
	
	private void setSelectionDataToTab(VariantDetailRegionChooser chooserUI, Map<OrgBuildKey, VariantDetailsRegionSelectionData> data) {
		for (Map.Entry<OrgBuildKey, VariantDetailsRegionSelectionData> ent : data.entrySet()) {
			chooserUI.setData(ent.getKey().org, ent.getKey().build, ent.getValue());
		}
	}
	
	/**
	 * The first call starts the load, calls made while loading do nothing, and later calls
	 * re-apply the selected build to the chooser.
	 */
	public void onSelect() {
		if (needsInitDataLoad) {
			loadDataAndLayout(sysStore, resStore);
		} else if (dataLoaded) { // already loaded: refresh the currently selected build
			buildChanged(orgBuildSelector.getSelectedOrganism(), orgBuildSelector.getSelectedBuild());
		}
	}
	
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * When dirty, schedules a CompletionException carrying the message on the Swing event thread
	 * instead of throwing here, and returns true; otherwise returns false.
	 */
	public boolean needsSave() {
		if (dirty) {
			SwingUtilities.invokeLater(() -> {throw new CompletionException("Variant Details region selections have modifications.\nSave or discard changes to continue.");});
		} 
		return dirty;
	}
	
	public Map<String, RegionsTree> getRegionsTreeMap() {return regionChooser.getGenericRegionsMap();}
	
	/**
	 * Map key for an organism/build pair; equality and hashing use only the composite string.
	 */
	static class OrgBuildKey {
		private final String org;
		private final String build;
		final String composite;
		
		OrgBuildKey(String org, String build) {
			this.org = org;
			this.build = build;
			// For organism A and build b1, the composite is A/b1.
			this.composite = org + "/" + build;
		}

		@Override
		public int hashCode() {
			return composite.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof OrgBuildKey) {
				return ((OrgBuildKey) obj).composite.equals(composite);
			} else {
				return false;
			}
		}
	}
}
