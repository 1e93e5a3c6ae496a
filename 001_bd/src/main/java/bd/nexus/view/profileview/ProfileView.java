/*
 * Shows one sample's copy-number, allele and optional sequence-variant tracks above a set of
 * aggregate profile rows, and lets the user reorder those rows by similarity to the sample.
 * beginLoad starts a worker whose build step resolves organism info, the initial layout scope and
 * the available profiles, then loads the sample's calls. Its use step then stores the data, builds
 * the header and main content, and registers listeners, in that order. Rows added later get a
 * similarity score computed from the sample's calls, and sorting rebuilds aggPanel from
 * aggTrackComps.
 */
package bd.nexus.view.profileview;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.kb.RemoteKb;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.RegionManager;
import bd.nexus.view.AggViewDisplayMode;
import bd.nexus.view.ValuedGenomeSeqVarElement;
import bd.nexus.view.ViewZoomCoordinator;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.dialog.JfxSwingModal;
import bd.nexus.view.dialog.JfxSwingModalApriori;
import bd.nexus.view.preferences.PrefStorageIdentifier;
import bd.nexus.view.profileview.label.AbstractAggregateProfileLabel;
import bd.nexus.view.profileview.label.AggregateProfileBasicLabel;
import bd.nexus.view.profileview.label.AggregateProfileTrackLabel;
import bd.nexus.view.profileview.loading.ProfileSampleData;
import bd.nexus.view.profileview.loading.ProfileSampleLoader;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIShapes;
import bd.uiutil.components.VgRegionPaintedBarElement;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.nexus.ui.vis.ValuedGenomeBarsElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Aggregate View functionality:
 * <ul>
 *   <li>Sort by similiarity to the sample</li>
 *   <li>Individual SNP + CNV views</li>
 * </ul>
 *
 */
public class ProfileView extends AbstractProfileViewPanel {
	
	/**
	 * Read by loadData to resolve the organism info for the sample's build.
	 */
	protected final ResourceStore resourceStore;
	
	private final Sample sample;
	
	private final String title;	
	
	/**
	 * Stays null until the load worker's use step assigns it, so computeSimilarity and the global
	 * similarity popup only work after loading has finished.
	 */
	private ProfileSampleData profileSampleData;

	/**
	 * Assigned by makeSampleTrack; layoutSampleView and the zoom setup read it, so makeSampleTrack
	 * must run first.
	 */
	private ViewerPanel sampleTrack;
	
	/**
	 * Created in addSpecificHeader; setupSaverComboSync copies the loader combo's selection into
	 * viewSaver so both use the same scope.
	 */
	private AggregateProfileViewChanger viewLoader;	
	private AggregateProfileLayoutSaver viewSaver;	
	private AbstractGlobalSimilaritySettingMenu globalSimilaritySettingMenu;

	/**
	 * Items are matched as the literal strings "Similarity" and "Custom Layout" in
	 * applySortSelection and finishedLoadingSelections.
	 */
	private JComboBox<String> sortChooser;
	
	public ProfileView(Sample sample, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, DataStore sysStore, DataStore userStore, RemoteKb remoteKb, ResourceStore resources) {
		super(sampleLinkHandler, sysStore, userStore, remoteKb);
		this.resourceStore = resources;
		this.sample = sample;
		title = sample.getDisplayName();
	}

	public String getTitle() {
		return title;
	}
	
	public String getSampleName() {
		return sample.name();
	}
	
	/**
	 * Only shows a loading label at first; the real content replaces it in the worker's use step.
	 */
	public void beginLoad() { // TODO: error handling
		// Data loading
		setLayout(new MigLayout("fill"));
		final JLabel loadingLabel = makeLoadingLabel();
		add(loadingLabel, "center");
		BdProgresslessWorker<ProfileSampleData> worker = new BdProgresslessWorker<ProfileSampleData>() {
			
			List<PrefStorageIdentifier> scopePriority = AggregateProfileViewSetting.storagePriority(); // priority to initially load view layout
			// Fallback scope is the last entry of the priority list, so storagePriority must not
			// be empty or get(size-1) throws; build replaces it with the server's choice.
			private PrefStorageIdentifier bestInitScopeToLoad = scopePriority.get(scopePriority.size()-1);
			// Starts empty so use() always hands a non-null list to the similarity menu.
			private List<OncologyProfileEntry> listProfiles = Collections.emptyList();
			
			@Override
			protected ProfileSampleData build() {
				bestInitScopeToLoad = AggregateProfileViewSetting.getInitialScopeFromServer(sample, scopePriority, userDataStore);
        		// loadData must run before queryAllProfiles, because it assigns the organism field
        		// that the query reads.
        		ProfileSampleLoader loader = loadData();
        		listProfiles = AbstractGlobalSimilaritySettingMenu.queryAllProfiles(organism, remoteKb); 
				return loader.loadData();
			}
			
			@Override
			protected void use(ProfileSampleData data) {
				// Assigned before the layout is built so that any row added during layout can
				// compute its similarity from the sample's calls.
				profileSampleData = data;
				remove(loadingLabel);
				add(makeHeaderMenu(), "growx, wrap");
				// The callback builds the sample track into panel r and registers it with zoom
				// coordinator z.
				add(layoutMainContent( (r, z) -> setupSampleTrack(r, z, data)), "grow, pushy");
				// Listeners are registered only here, after the header has created sortChooser and
				// viewLoader.
				addAdditionalActions();
				globalSimilaritySettingMenu.updateProperties(listProfiles);
				// Runs after setupSaverComboSync has installed its item listener, so a selection
				// change here also sets the saver's scope.
				viewLoader.getContent().setSelectedItem(bestInitScopeToLoad.getName());
				revalidate();
			}
			
		};
		
		worker.start();
		
	}

	public void tabClosing() {
		kbDialogManager.closeAllDialogs();
	}

	// Simpler setup code:
	
	private void setupSampleTrack(JPanel result, ViewZoomCoordinator zoomCoordinator, ProfileSampleData profData) {
		makeSampleTrack(profData);
		layoutSampleView(result);
		// Registering the sample view lets it follow the coordinator's interval together with the
		// other views registered there.
		zoomCoordinator.addView(sampleTrack.getView());
		ViewZoomCoordinator.setupZoomToolManager(zoomCoordinator.getIntervalModel(), sampleTrack);
	}
	
	/**
	 * Builds CN and AOH feature vectors only for data types present in both the sample and the
	 * entry. A type missing on either side leaves that object's vectors as constructed, and
	 * ProfileSimilarityCalculator combines all four vectors into one score.
	 */
	private double computeSimilarity(AggregateProfileEntry loadedEntry) {
		
		CnProfileSimilarity cnProfileSimilarity = new CnProfileSimilarity(organism);
		if( loadedEntry.hasCnData() && profileSampleData.getCnCalls().isPresent()) {
			cnProfileSimilarity.computeSimilarityFeatureVectors(profileSampleData.getCnCalls().get(), loadedEntry.getCnData());
		}
		
		AohProfileSimilarity aohProfileSimilarity = new AohProfileSimilarity(organism);
		if( loadedEntry.hasSnpData() && profileSampleData.getSnpCalls().isPresent()) {
			aohProfileSimilarity.computeSimilarityFeatureVectors(profileSampleData.getSnpCalls().get(), loadedEntry.getSnpData());
		}
		
		return ProfileSimilarityCalculator.computeSimilarity(
				cnProfileSimilarity.getCnSampleFv(), 
				cnProfileSimilarity.getCnProfileFv(),
				aohProfileSimilarity.getSnpSampleFv(), 
				aohProfileSimilarity.getSnpProfileFv());
		
	}
	
	@Override
	protected void addAggregateData(ProfileTrackRowPanel row, ViewerPanel viewerPanel, AggregateProfileEntry loadedEntry) {
		// The score is computed only while the entry reports it invalid, so adding the same entry
		// again reuses the stored value.
		if( ! loadedEntry.isSimilarityValid()) {
			loadedEntry.updateSimilarity(computeSimilarity(loadedEntry));
		}
		super.addAggregateData(row, viewerPanel, loadedEntry);
	}

	@Override
	protected void addSpecificHeader(JPanel result) {
		// Save View Button
		JButton saveViewButton = customizeButton(new JButton(UIShapes.buildIconFromSVGFile("floppy", 0.25f)));
		saveViewButton.setToolTipText("Save profile layout");
		
		// Data Combos:
		viewLoader = new AggregateProfileViewChanger(viewLayout, sample);
		// Layout saver and view changer share viewLayout and the sample, so a saved layout and a
		// loaded one refer to the same settings.
		viewSaver = new AggregateProfileLayoutSaver(viewLayout, sample, saveViewButton);
		sortChooser = new AggregateProfileViewSorter();
		globalSimilaritySettingMenu = new ProfileViewGlobalSimilaritySettingsMenu(viewLayout);
		globalSimilaritySettingMenu.setPopupOffset(-20, 0);
		
		JButton globalSimilarityButton =  customizeButton(new JButton(UIShapes.getIcon("global_similarity")));
        globalSimilarityButton.setToolTipText("Global Similarity Plot");
        // The popup reads profileSampleData, so it depends on the load having completed.
        globalSimilarityButton.addActionListener(e-> SwingUtilities.invokeLater(() ->	{
	        	GlobalSimilarityPopup popup = new GlobalSimilarityPopup(profileSampleData, globalSimilaritySettingMenu, organism, remoteKb, systemDataStore);
	        	JfxSwingModal modal = new JfxSwingModalApriori(SwingUtilities.getWindowAncestor(ProfileView.this), getSampleName() + " - Global Similarity", popup);
	        	modal.showModal();
	            popup.dialogClosed();
			}
		));
		
		// add components to result panel
		JPanel separator = new JPanel(); separator.setSize(1, 20); separator.setBackground(Color.LIGHT_GRAY);
		// Components are added left to right in display order; each one gets a fixed height of 24.
		result.add(separator, "height 24!,width 1!");
		result.add(new JLabel("Sort by:"), "height 24!");
		result.add(sortChooser, "height 24!");
		result.add(new JLabel("View for:"), "height 24!");
		result.add(viewLoader.getContent(), "height 24!");
		result.add(saveViewButton, "height 24!, width 16!");
		// "split 2" puts the button and the settings menu in one cell, and "gapx 0" keeps them
		// touching.
		result.add(globalSimilarityButton, "height 24!, width 20!, split 2");
		result.add(globalSimilaritySettingMenu, "height 24!, gapx 0, pad 5 -3 0 0");
		
	}
	
	// Simple Listeners:
	
	private void addAdditionalActions() {
		sortChooser.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// With no aggregate rows there is nothing to reorder, so the selection change is
				// ignored.
				if( aggTrackComps.size() > 0 ) {
					applySortSelection();
				}
			}
		});
		
		viewLayout.addSelectionChangeListener(newSelections -> selectionChanged());
				
		setupSaverComboSync();
		
	}
	
	@Override
	protected void finishedLoadingSelections() {
		// After selections load, the chosen sort is reapplied, except under "Custom Layout", which
		// keeps aggTrackComps' own order.
		super.finishedLoadingSelections();
		
		// apply sort selection on selection change:
		String selection = (String)sortChooser.getSelectedItem();
		if( !selection.equals("Custom Layout") ) {
			applySortSelection();
		}
	}

	/**
	 * "Similarity" lays rows out by descending score, "Custom Layout" uses aggTrackComps'
	 * insertion order, and any other value leaves the panel unchanged.
	 */
	void applySortSelection() {
		String selection = (String)sortChooser.getSelectedItem();
		if( selection.equals("Similarity") ) {
			updateAggregateTrackLayout(getSimilaritySortedTracks());
		} else if( selection.equals("Custom Layout") ) {
			updateAggregateTrackLayout(aggTrackComps);
		}
	}

	/**
	 * Clears aggPanel and re-adds each row followed by its resize bar. Every label in the map
	 * needs an entry in resizeBars, otherwise bar is null and makeMigConstraints fails.
	 */
	private void updateAggregateTrackLayout(LinkedHashMap<AggregateProfileTrackLabel, ProfileTrackRowPanel> sortedTracks) {
		aggPanel.removeAll();
		for( Map.Entry<AggregateProfileTrackLabel, ProfileTrackRowPanel> entry: sortedTracks.entrySet() ) {
			ProfileTrackRowPanel row = entry.getValue();
			ProfileViewResizingBar bar = resizeBars.get(entry.getKey());
			aggPanel.add(row, row.makeFullConstraint());
			aggPanel.add(bar, bar.makeMigConstraints());
		}
		aggPanel.revalidate();
		aggPanel.repaint();
	}

	/**
	 * Returns a new map ordered by descending similarity; aggTrackComps itself is not reordered.
	 */
	LinkedHashMap<AggregateProfileTrackLabel, ProfileTrackRowPanel> getSimilaritySortedTracks() {
		// create sorted (descending) map by similarity:
		LinkedHashMap<AggregateProfileTrackLabel, ProfileTrackRowPanel> sortedTracks = new LinkedHashMap<>();
		
		// separate similarity comparator to handle nans:
		Comparator<ProfileTrackRowPanel> similarityComparator = new Comparator<ProfileTrackRowPanel>() {
			@Override
			public int compare(ProfileTrackRowPanel o1, ProfileTrackRowPanel o2) {
				// NaN ranks below every number, so after reversal rows without a score go last.
				if( Double.isNaN(o1.getSimilarity()) && Double.isNaN(o2.getSimilarity())) {
					return 0;
				} else if( Double.isNaN(o1.getSimilarity())) {
					return -1;
				} else if( Double.isNaN(o2.getSimilarity())) {
					return 1;
				} else {
					return Double.compare(o1.getSimilarity(), o2.getSimilarity());
				}
			}
			
		};		
		
		// Sorting an ordered stream is stable, so equal scores and NaN rows keep their custom
		// order. Example: 0.8, NaN, 0.3 becomes 0.8, 0.3, NaN.
		aggTrackComps.entrySet().stream()
			.sorted(Map.Entry.<AggregateProfileTrackLabel,ProfileTrackRowPanel>comparingByValue(similarityComparator.reversed()))
			.forEachOrdered( x -> sortedTracks.put(x.getKey(), x.getValue()));
		return sortedTracks;
	}
	
	private void setupSaverComboSync() {
		JComboBox<String> loaderCombo = viewLoader.getContent();
		loaderCombo.addItemListener(e -> {
			int sel = loaderCombo.getSelectedIndex();
			// An index of -1 means nothing is selected, and the saver is left alone; deselect and
			// select events both read the current selection, so repeats are harmless.
			if( sel >= 0 ) {
				String s = loaderCombo.getItemAt(sel);
				viewSaver.setScopeSelection(s);
			}
		});		
	}
	
	// Data loading
	
	private ProfileSampleLoader loadData() {
		// Runs inside the worker's build step and sets organism, regionSearchService and dgvData
		// as side effects; the returned loader does the actual data read.
		String organismName = sample.dnaData().getOrganism();
		String buildName = sample.dnaData().getBuild();
		organism = SimpleOrganismInfo.getOrganismInfo(organismName, buildName, resourceStore, true, false);
		regionSearchService = new RegionSearchService(organism);
		dgvData = RegionManager.getInstance().getCNVs(organism).valuedGenome();
		
		return new ProfileSampleLoader(organism, sample);
	}
	
	// Helpers for creating components
	
	private void makeSampleTrack(ProfileSampleData profData) {
		sampleTrack = makeSampleProfileView(profData);
	}
	
	private void layoutSampleView(JPanel result) {
		AggregateProfileBasicLabel sampleLabel = new AggregateProfileBasicLabel(sample.getDisplayName());
		sampleLabel.initComps();
		ProfileRowPanel<AbstractAggregateProfileLabel> viewerResizable = new ProfileRowPanel<AbstractAggregateProfileLabel>(sampleLabel, sampleTrack, 64, "grow, wrap");
		result.add(viewerResizable, viewerResizable.makeFullConstraint());
		ProfileViewResizingBar bar = new ProfileViewResizingBar(viewerResizable, layoutMan, result);
		// The resizing bar spans all columns under the sample row.
		result.add(bar, bar.makeMigConstraints() + ", spanx");
	}
	
	private ViewerPanel makeSampleProfileView(ProfileSampleData profData) {
		
		List<ViewElement> views = new ArrayList<>();
		views.add(makeBackground());
		views.add(makeCnView(profData));
		views.add(makeSnpView(profData));
		views.add(new InfiniteLineElement(0D, 0D, 1D, 0D, Color.BLACK, 1));
		// The sequence-variant layer, drawn between y 2.1 and 2.6, is added only for samples that
		// have such data.
		if( sample.hasSeqVarData() ) {
			views.add(makeSeqVarView(profData));
		}
		SceneElement scene = new SceneElement(views);
		ViewerPanel viewerPanel = new ViewerPanel(scene, false, true);
		viewerPanel.setOpaque(false);
		// The range 3.2 to -3.2 keeps the seq-var band at 2.1–2.6 and the call bars inside the
		// view.
		viewerPanel.getView().setGlobalYRange(3.2D, -3.2D);
		viewerPanel.setBorder(OFFSET_BORDER);
		return viewerPanel;
	}
	
	private ViewElement makeCnView(ProfileSampleData data) {
		List<ViewElement> views = new ArrayList<>();
		views.add(new InfiniteLineElement(0D, 0D, 1D, 0D, Color.BLACK, 1));
		views.add(new InfiniteLineElement(0D, AggViewDisplayMode.CALLS.high, 1D, AggViewDisplayMode.CALLS.high, Color.BLACK, 0));
		views.add(new InfiniteLineElement(0D, AggViewDisplayMode.CALLS.low, 1D, AggViewDisplayMode.CALLS.low, Color.BLACK, 0));
		// Missing CN calls become an empty genome, so the bar element always has data; gains use
		// the insertion colour and losses the deletion colour.
		ValuedGenome<Integer> calls = data.getCnCalls().orElse(ProfileSampleLoader.emptyVG(organism));
		Color deletion = UIConstants.DELETION_COLOR;
		Color gain = UIConstants.INSERTION_COLOR;
		return new ValuedGenomeBarsElement<>(organism, calls, 1D, gain, deletion);
	}
	
	private ViewElement makeSnpView(ProfileSampleData data) {
		// Same empty-genome fallback as for CN calls when the sample has no SNP calls.
		ValuedGenome<Integer> calls = data.getSnpCalls().orElse(ProfileSampleLoader.emptyVG(organism));
        return new VgRegionPaintedBarElement(organism, calls);
	}
	
	private ViewElement makeSeqVarView(ProfileSampleData data) {
		ValuedGenome<Integer> calls = data.getSeqVarCalls().orElse(ProfileSampleLoader.emptyVG(organism));
        return new ValuedGenomeSeqVarElement(organism, calls, 2.1D, 2.6D);
	}
	
}
