/*
 * Admin profile viewer that adds KB submission and aggregate-profile track labels on top of
 * AbstractProfileViewPanel. The constructor only sets the layout; layoutComps must be called
 * afterwards to build the header and main content and to start listening for selection changes.
 * Every aggregate track gets a label registered with the shared aggLabelCoordinator, and removal
 * or clearing keeps that coordinator in step. The submit button's enabled state is recomputed
 * whenever the coordinator's selection or the KB dialog state changes. showProfile brings a named
 * KB profile into view, using cached ids when possible and otherwise querying the remote KB, then
 * selects its labels by name.
 */
package bd.nexus.admin;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.Privilege;
import bd.kb.RemoteKb;
import bd.kb.domain.ApprovalStatus;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.JFXSubmitDialog;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.profileview.AbstractProfileViewPanel;
import bd.nexus.view.profileview.ProfileLink;
import bd.nexus.view.profileview.ProfileSelectionDialog;
import bd.nexus.view.profileview.ProfileSelectionDialogWithPending;
import bd.nexus.view.profileview.ProfileTrackRowPanel;
import bd.nexus.view.profileview.SubmitProfileToKbDialogBuilder;
import bd.nexus.view.profileview.label.AggregateProfileLabelCoordinator;
import bd.nexus.view.profileview.label.AggregateProfileTrackLabelWithMutators;
import bd.nexus.view.profileview.label.ProfileLabelControls;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileExtractor;
import bd.nexus.view.profileview.selection.ProfileTrackIdentifier;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIShapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.AnnotatedRegions;

import net.miginfocom.swing.MigLayout;

public class AdminProfilesPaneForBuild extends AbstractProfileViewPanel {

	/**
	 * Assigned only in addSpecificHeader, which is also where the listeners that update it are
	 * registered.
	 */
	private JButton submitProfileToKbButton;
	private final List<Privilege> privs;
	/**
	 * One coordinator shared by all aggregate labels; its selected labels decide both the button
	 * state and what the submit dialog receives.
	 */
	private final AggregateProfileLabelCoordinator aggLabelCoordinator;

	AdminProfilesPaneForBuild(OrganismInfo organism, RegionSearchService searchService,
							  ValuedGenome<AnnotatedRegions.RegionData> dgvData,
							  SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
							  DataStore localDataStore, DataStore remoteDataStore, RemoteKb remoteKb,
							  List<Privilege> privs) {
		super(sampleLinkHandler, localDataStore, remoteDataStore, remoteKb);
		// These are inherited fields assigned after super returns, so the superclass constructor
		// runs before they are set.
		this.organism = organism;
		this.regionSearchService = searchService;
		this.dgvData = dgvData;
		this.privs = privs;
		aggLabelCoordinator = new AggregateProfileLabelCoordinator();
		setLayout(new MigLayout("fill, novisualpadding, ins 0"));
	}

	void layoutComps() {
		add(makeHeaderMenu(), "growx, align left, pushx, wrap");
		// The region/zoom callback is a no-op here.
		add(layoutMainContent((region, zoomLevel) -> {}), "grow, pushy");
		// Every change to the layout's selections triggers the inherited selectionChanged.
		viewLayout.addSelectionChangeListener(newSelections -> selectionChanged());

		revalidate();
	}

	@Override
	protected ProfileSelectionDialog.Result showProfileSelectionDialog(ProfileSelectionDialog.LoadedData loadedData) {
		// Uses the pending-aware dialog variant, seeded with the current layout list and its
		// auto-scale flag.
		ProfileSelectionDialog dialog = new ProfileSelectionDialogWithPending(SwingUtilities.getWindowAncestor(this),
													organism.build(), loadedData, viewLayout.asList(), viewLayout.isEnableAutoScale());
		return dialog.showSelector();
	}

	@Override
	protected void addSpecificHeader(JPanel result) {
		JButton fileLoader = makeLoadFileBehavior();
		result.add(fileLoader,  "height 24!, width 16!");
		JButton createProfileButton = makeCreateAggregateBehavior();
		result.add(createProfileButton, "height 24!, width 16!");

		// The button starts disabled and is only re-evaluated by the two listeners below: a label
		// selection change or a KB dialog state change.
		submitProfileToKbButton = makeSubmitProfileToKbButton();

		aggLabelCoordinator.addSelectedChangedListener(e -> decideSubmitProfileToKbButtonStatus());
		kbDialogManager.addDialogStateListener(this::decideSubmitProfileToKbButtonStatus);
		result.add(submitProfileToKbButton,  "height 24!, width 16!");
	}

	@Override
	protected ProfileTrackRowPanel addAggregateTrack(ProfileTrackIdentifier selection) {
		// Built per track, passing the track's type from the selection.
		ProfileLabelControls controls = new ProfileLabelControls(this, viewLayout,
				dataManager, privs, organism, sampleLinkHandler,
				kbDialogManager, systemDataStore, remoteKb, selection.getType());
		AggregateProfileTrackLabelWithMutators trackLabel = new AggregateProfileTrackLabelWithMutators(selection,
				aggLabelCoordinator, viewLayout, organism, sampleLinkHandler, kbDialogManager, controls);
		// The label is initialised before it is registered, so the coordinator only ever holds
		// ready labels.
		trackLabel.initComps();
		aggLabelCoordinator.addProfileLabel(trackLabel);
		// Delegates to the inherited overload that takes the built label.
		return addAggregateTrack(trackLabel);
	}

	@Override
	protected void clearAggs() {
		super.clearAggs();
		aggLabelCoordinator.clearProfileLabels();
	}

	@Override
	protected void removeAggregateRow(ProfileTrackRowPanel row) {
		super.removeAggregateRow(row);
		// The cast relies on aggregate rows carrying the AggregateProfileTrackLabelWithMutators
		// created in addAggregateTrack as their label key.
		aggLabelCoordinator.removeProfileLabel((AggregateProfileTrackLabelWithMutators) row.getLabelKey());

	}

	private JButton makeSubmitProfileToKbButton() {
		JButton button = customizeButton(new JButton(UIShapes.getIcon("add_to_kb", true)));
		button.setDisabledIcon(UIShapes.getIcon("add_to_kb", false));
		button.setEnabled(false);
		button.setToolTipText("Submit to KB");
		// Reads the organism field when clicked and hands it to the action.
		button.addActionListener(e -> submitProfileToKbAction(organism));

		return button;
	}

	private void decideSubmitProfileToKbButtonStatus() {
		// All three must hold. For example, a user without the submit_to_kb privilege gets a
		// disabled button even with labels selected.
		boolean enabled = privs.contains(Privilege.submit_to_kb()) &&
						  !kbDialogManager.isSubmissionDialogShowing() &&
						  !aggLabelCoordinator.getSelectedProfileLabels().isEmpty();
		submitProfileToKbButton.setEnabled(enabled);
	}

	private void submitProfileToKbAction(OrganismInfo organism) {
		List<AggregateProfileTrackLabelWithMutators> selectedProfileLabels =
				aggLabelCoordinator.getSelectedProfileLabels();

		// Re-checks the dialog and selection at click time, so a click while a dialog is already
		// showing, or with nothing selected, does nothing.
		if (!kbDialogManager.isSubmissionDialogShowing() && !selectedProfileLabels.isEmpty()) {
			// The JavaFX dialog is built and shown on the JavaFX application thread.
			Platform.runLater(() -> {
				JFXSubmitDialog dialog = new SubmitProfileToKbDialogBuilder()
						.setSampleLinkHandler(sampleLinkHandler)
						.setOrganism(organism)
						.setDataManager(dataManager)
						.setAggLabelCoordinator(aggLabelCoordinator).build();
				kbDialogManager.requestShowSubmissionDialog(dialog);
			});
		}
	}

	void showProfile(ProfileLink profileLink) {
		String profileName = profileLink.getName();
		// Keeps only cached KB profiles whose name equals the link's name; several entries may
		// match.
		List<KbProfileIdentifier> cachedProfiles = ProfileExtractor.extractKbProfiles(dataManager.getCachedIds()
				.stream())
				.filter(s -> s.getName()
				.equals(profileName)).collect(Collectors.toList());

		// With no cached match, the worker queries the remote KB; otherwise the cached entries are
		// used directly.
		if (cachedProfiles.isEmpty()) {
			new CacheThenShowThenSelectProfile(profileLink).start();
		} else {
			showThenSelectProfiles(profileName, cachedProfiles);
		}
	}

	/**
	 * build gathers the profile entries from the remote KB, and use hands them to
	 * showThenSelectProfiles.
	 */
	private class CacheThenShowThenSelectProfile extends BdProgresslessWorker<List<KbProfileIdentifier>> {

		private final ProfileLink profileLink;

		CacheThenShowThenSelectProfile(ProfileLink profileLink) {
			this.profileLink = profileLink;
		}

		@Override
		protected List<KbProfileIdentifier> build() {
			ArrayList<KbProfileIdentifier> cachedProfiles = new ArrayList<>();
			String profileBuild = profileLink.getBuild();
			String profileName = profileLink.getName();
			// Only the APPROVED entry is kept. The TO_BE_REVIEWED search only sets the hasPending
			// flag, so a profile with only a pending entry yields an empty list.
			ApprovalStatus profileStatus = ApprovalStatus.APPROVED;
			Optional<OncologyProfileEntry> optProfileEntry =
					remoteKb.searchOncologyProfile(profileBuild, profileName, profileStatus);
			boolean hasPending = remoteKb.searchOncologyProfile(profileBuild, profileName,
					ApprovalStatus.TO_BE_REVIEWED).isPresent();
			optProfileEntry.ifPresent(profileEntry -> {
				KbProfileIdentifier kbProfId = new KbProfileIdentifier(profileEntry, profileStatus, hasPending);
				cachedProfiles.add(kbProfId);
			});

			return cachedProfiles;
		}

		@Override
		protected void use(List<KbProfileIdentifier> cachedProfiles) {
			showThenSelectProfiles(profileLink.getName(), cachedProfiles);
		}
	}

	/**
	 * Yields one track identifier for each kind present as a key in the profile's sample counts.
	 */
	private Stream<ProfileTrackIdentifier> tracksAvailableForKbProfile(KbProfileIdentifier kbProfile) {
		return kbProfile
					 .getDto()
					 .getProfile()
					 .getKindSampleCounts()
					 .keySet()
					 .stream()
					 .map(t -> new ProfileTrackIdentifier(kbProfile, KbProfileIdentifier.kindToType(t)));
	}

	private void showThenSelectProfiles(String profileName, List<KbProfileIdentifier> cachedProfiles) {
		// For example, a profile with two kinds, one already in the layout, adds a single new
		// selection.
		List<ProfileTrackIdentifier> profilesNotInLayout = cachedProfiles.stream()
				.flatMap(this::tracksAvailableForKbProfile)
				.filter(cachedProfile -> !viewLayout.containsSelection(cachedProfile))
				.collect(Collectors.toList());

		if (!profilesNotInLayout.isEmpty()) {
			viewLayout.addSelections(profilesNotInLayout);
		}

		// Runs even when nothing was added, so profiles already in the layout are still selected
		// by name.
		aggLabelCoordinator.selectProfile(aggTrackComps, profileName, true);
	}
}
