/*
 * Assembles a JavaFX dialog for submitting one aggregate profile to the knowledge base. The
 * setters store collaborators and return the builder for chaining. build checks the link handler
 * and organism, takes the single profile whose labels are selected in the label coordinator, and
 * fetches that profile's entry from the data manager. It then maps the entry's track types to
 * event kinds and feeds the result to a ProfileKbSubmissionPane. That pane's UI, audit form and
 * submit hooks are wrapped in a JFXSubmitDialog.
 */
package bd.nexus.view.profileview;

import bd.domainentities.core.NexusUser;
import bd.kb.domain.EventKind;
import bd.kb.dto.OncologyProfile;
import bd.nexus.view.cn.drilldown.JFXSubmitDialog;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.kb.KbSubmitter;
import bd.nexus.view.cn.drilldown.kb.ProfileKbSubmissionPane;
import bd.nexus.view.profileview.label.AggregateProfileLabelCoordinator;
import bd.nexus.view.profileview.label.AggregateProfileTrackLabel;
import bd.nexus.view.profileview.selection.ProfileIdentifier;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.layout.HBox;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.util.CompletionException;

public class SubmitProfileToKbDialogBuilder {

     /**
      * Only CNV and AOH tracks can be submitted, and AOH is sent as the ZYGOSITY event kind. Every
      * other ProfileEventType is left out of both the profile map and the selected kinds.
      */
     private static final Map<ProfileEventType, EventKind> TRACKTYPE_TO_EVENTKIND = new EnumMap<>(ProfileEventType.class);

     static {
          TRACKTYPE_TO_EVENTKIND.put(ProfileEventType.CNV, EventKind.CNV);
          TRACKTYPE_TO_EVENTKIND.put(ProfileEventType.AOH, EventKind.ZYGOSITY);
     }

     /**
      * All collaborators start null and must be filled through the chained setters before build.
      */
     private SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler = null;
     private OrganismInfo organism = null;
     private ProfileViewDataManager dataManager = null;
     private AggregateProfileLabelCoordinator aggLabelCoordinator = null;

     public SubmitProfileToKbDialogBuilder setSampleLinkHandler(SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler) {
          this.sampleLinkHandler = sampleLinkHandler;
          return this;
     }

     public SubmitProfileToKbDialogBuilder setOrganism(OrganismInfo organism) {
          this.organism = organism;
          return this;
     }

     public SubmitProfileToKbDialogBuilder setDataManager(ProfileViewDataManager aggregateCache) {
          this.dataManager = aggregateCache;
          return this;
     }

     public SubmitProfileToKbDialogBuilder setAggLabelCoordinator(AggregateProfileLabelCoordinator aggLabelCoordinator) {
          this.aggLabelCoordinator = aggLabelCoordinator;
          return this;
     }

     public JFXSubmitDialog build() {
          // Sanity checks
          ensureRequiredFields();

          // Calculate the data being presented
          ProfileIdentifier profileIdentifier = checkAndGetProfileId();
          AggregateProfileEntry selectedEntry = dataManager.getData(profileIdentifier);
          // The EnumMap copy constructor rejects an empty non-EnumMap, so an entry with neither
          // CNV nor AOH data makes build throw IllegalArgumentException here.
          EnumMap<EventKind, ProfileAggregate> profilesByEventKind = new EnumMap<>(profilesFromEntries(selectedEntry));
          List<String> sampleNames = selectedEntry.getSampleNames();
          // Holds only the kinds whose labels the user selected, whereas profilesByEventKind holds
          // every kind that has data.
          EnumSet<EventKind> selectedEventKinds = selectEventKinds(selectedEntry);

          // Define the submission pane using the data
          ProfileKbSubmissionPane pane = new ProfileKbSubmissionPane(
               organism,
               sampleLinkHandler,
               sampleNames,
               profileIdentifier.getName(),
               profilesByEventKind,
               selectedEventKinds,
               NexusUser.user().systemDataStore(),
               NexusUser.user().remoteKb()
          );
          // The pane must be built before its DTO properties, canSubmit flag and storeDto hook are
          // handed to the KbSubmitter that the dialog uses.
          HBox submissionUI = pane.build();
          KbSubmitter<OncologyProfile> kbSubmitter = new KbSubmitter<>(
               pane.getDtoProperties(),
               pane.canSubmit(),
               pane::storeDto
          );

          // Create the dialog from the pane
          return new JFXSubmitDialog(
               pane.getWindowTitle(),
               submissionUI,
               pane.getAuditForm(),
               kbSubmitter
          );
     }

     // Sanity Checks and Data Calculation

     private void ensureRequiredFields() {
          // Only these two setters are checked. A missing data manager or label coordinator
          // surfaces later in build as a NullPointerException.
          if (sampleLinkHandler == null) {
               throw new IllegalArgumentException("Must set sampleLinkHandler");
          }

          if (organism == null) {
               throw new IllegalArgumentException("Must set organism");
          }
     }

     private ProfileIdentifier checkAndGetProfileId() {
          // The set merges selected labels whose ProfileIdentifier values are equal, so several
          // selected tracks of one profile count as one profile.
          Set<ProfileIdentifier> selectedLabels = aggLabelCoordinator.getSelectedProfileLabels().stream()
               .map(label -> label.getTrackIdentifier().getProfileIdentifier())
               .collect(Collectors.toSet());
          // Both no profile and more than one distinct profile abort with a CompletionException.
          // The second message lists the names, for example "(A, B)".
          if (selectedLabels.isEmpty()) {
               throw new CompletionException("No profiles selected");
          } else if (selectedLabels.size() > 1) {
               throw new CompletionException("Multiple track names selected (" + selectedLabels.stream()
                    .map(ProfileIdentifier::getName)
                    .collect(Collectors.joining(", ")) + ")");
          }
          return selectedLabels.iterator().next();
     }

     /**
      * Example: an entry with CNV and AOH data yields {CNV, ZYGOSITY}, and one with only AOH data
      * yields {ZYGOSITY}.
      */
     private Map<EventKind, ProfileAggregate> profilesFromEntries(AggregateProfileEntry entry) {
          // Track types not in TRACKTYPE_TO_EVENTKIND are dropped; two types mapping to one kind
          // would throw on the duplicate key.
          return Arrays.stream(ProfileEventType.values())
               .filter(TRACKTYPE_TO_EVENTKIND::containsKey)
               .filter(entry::hasData)
               .collect(Collectors.toMap(
                    TRACKTYPE_TO_EVENTKIND::get, // Key map function: eventkind of the entry
                    entry::getAggData           // Value map function: track data
               ));
     }

     private EnumSet<EventKind> selectEventKinds(AggregateProfileEntry profileEntry) {
          // A kind is kept only if its label is selected and the entry has data for it; for
          // example, a selected AOH label without AOH data adds nothing.
          Set<EventKind> result = aggLabelCoordinator.getSelectedProfileLabels().stream()
               .map(AggregateProfileTrackLabel::getSelectedType)
               .filter(TRACKTYPE_TO_EVENTKIND::containsKey)
               .filter(profileEntry::hasData)
               .map(TRACKTYPE_TO_EVENTKIND::get)
               .collect(Collectors.toCollection(() -> EnumSet.noneOf(EventKind.class)));
          // Collected into an EnumSet so that EnumSet.copyOf also accepts an empty selection.
          return EnumSet.copyOf(result);
     }
}
