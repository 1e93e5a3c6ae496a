/*
 * Builds an oncology profile from aggregated per-event-kind profile data and submits it to the
 * remote KB. The constructor passes every kind's count to the base pane, then builds the editable
 * OncologyProfile dto for the selected kinds only, with empty notes, lists and cancer types for
 * the user to fill. storeDto later sends the dto to the remote KB and records a local Profile
 * under the returned id. It then saves the matching aggregates for each kind still present in the
 * dto's kind counts. profilesByEventKind is read by both stages and must hold an entry for every
 * selected kind.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.CallType;
import bd.domainentities.core.Modality;
import bd.domainentities.core.Profile;
import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.domain.OncologyData;
import bd.kb.dto.OncologyProfile;
import bd.nexus.view.cn.drilldown.KbEventTypeConstants;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.profileview.ProfileService;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.model.ProfileAggregate;

public class ProfileKbSubmissionPane extends AbstractProfileKbPane<ProfileKbModelProperties, OncologyProfile> {

    private final EnumMap<EventKind, ProfileAggregate> profilesByEventKind;
    private final DataStore systemDataStore;
    private final RemoteKb remoteKb;

    public ProfileKbSubmissionPane(OrganismInfo organism, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, List<String> sampleNames, String trackName, EnumMap<EventKind, ProfileAggregate> profilesByEventKind, EnumSet<EventKind> selectedEventKinds, DataStore systemDataStore, RemoteKb remoteKb) {
        // The base pane gets counts for every kind in the map, not only the selected ones.
        super(organism, sampleLinkHandler, true, extractCounts(profilesByEventKind));
        this.systemDataStore = systemDataStore;
        this.remoteKb = remoteKb;
        this.profilesByEventKind = profilesByEventKind;
        // Runs after the fields are assigned because populateDtoModel reads profilesByEventKind
        // through retrieveKindSampleCounts; building the dto earlier would find that field still
        // null.
        this.dto = populateDtoModel(sampleNames, trackName, selectedEventKinds);
    }

    /**
     * Copies each aggregate's count into a new map keyed by the same kinds, e.g. CNV with count 5
     * and ZYGOSITY with count 3 give {CNV=5, ZYGOSITY=3}; an empty input map gives an empty
     * result.
     */
    private static Map<EventKind, Integer> extractCounts(EnumMap<EventKind, ProfileAggregate> profilesByEventKind) {

        EnumMap<EventKind, Integer> countsByEventKind = new EnumMap<>(EventKind.class);

        for(EventKind eventKind : profilesByEventKind.keySet()) {
            countsByEventKind.put(eventKind, profilesByEventKind.get(eventKind).count);
        }
        return countsByEventKind;
    }

    @Override
    public String getWindowTitle() {
        return SUBMISSION_WINDOW_TITLE;
    }

    private OncologyProfile populateDtoModel(List<String> sampleNames, String trackName, EnumSet<EventKind> selectedEventKinds) {

        // One example case per sample name, in the same order, each with an empty second value;
        // two names give two cases.
        List<ExampleCaseInfo> exampleCases = sampleNames.stream().map(sampleName -> new ExampleCaseInfo(sampleName, "")).collect(Collectors.toList());

        // The new entry starts with the first clinical impact option, an empty note and
        // interpretation, and empty observable lists for references and genes.
        OncologyData data = OncologyData.builder().label(trackName).classification(KbEventTypeConstants.CLINICAL_IMPACT_OPTIONS.get(0)).note("").interpretation("").pubMedInfos(FXCollections.observableArrayList()).exampleCases(FXCollections.observableArrayList(exampleCases)).relevantGenes(FXCollections.observableArrayList()).build();

        return OncologyProfile.builder().
                build(organism.build()).
                kindSampleCounts(retrieveKindSampleCounts(selectedEventKinds)).
                data(data).
                cancerTypes(retrieveCancerTypes()).
                build();

    }

    /**
     * WHO and ONCOTREE each start with an empty observable list, so both sources have an entry
     * before any cancer type is chosen.
     */
    private HashMap<CancerTypeSource, List<String>> retrieveCancerTypes() {
        HashMap<CancerTypeSource, List<String>> cancerTypes = new HashMap<>();
        cancerTypes.put(CancerTypeSource.WHO, FXCollections.observableArrayList());
        cancerTypes.put(CancerTypeSource.ONCOTREE, FXCollections.observableArrayList());

        return cancerTypes;
    }

    /**
     * Only the selected kinds are copied, and each one must be a key of profilesByEventKind
     * because its count is read without a check; the result is wrapped as an observable map.
     */
    private Map<EventKind, Integer> retrieveKindSampleCounts(EnumSet<EventKind> selectedEventKinds) {

        EnumMap<EventKind, Integer> kindSampleCounts = new EnumMap<>(EventKind.class);

        for(EventKind eventKind : selectedEventKinds) {
            kindSampleCounts.put(eventKind, profilesByEventKind.get(eventKind).count);
        }

        return FXCollections.observableMap(kindSampleCounts);
    }

    public void storeDto() {

        // The remote put runs first and its id becomes the local profile id, so if the put throws,
        // nothing is created locally.
        KbId kbId = remoteKb.putOncologyProfile(dto);
        String profileId = kbId.toIdString();

        Profile profile = new Profile(systemDataStore, dto.getBuild(), profileId);
        profile.create();

        // The kinds come from the dto as it stands when storeDto is called, not from the
        // constructor's selection, so only kinds still in its count map are saved.
        Set<EventKind> eventKinds = dto.getKindSampleCounts().keySet();
        ProfileService profileService = new ProfileService();

        if(eventKinds.contains(EventKind.CNV)) {

            // Each of the four CNV aggregates is saved with its own call type: down as big loss,
            // lowDown as loss, lowUp as gain and up as high gain.
            ProfileAggregate aggregate = profilesByEventKind.get(EventKind.CNV);
            profileService.save(profile, aggregate.down, Modality.CNV(), CallType.bigLoss());
            profileService.save(profile, aggregate.lowDown, Modality.CNV(), CallType.loss());
            profileService.save(profile, aggregate.lowUp, Modality.CNV(), CallType.gain());
            profileService.save(profile, aggregate.up, Modality.CNV(), CallType.highGain());

        }

        if(eventKinds.contains(EventKind.ZYGOSITY)) {

            // Only the homozygous aggregate is saved, under the AOH modality and call type.
            ProfileAggregate aggregate = profilesByEventKind.get(EventKind.ZYGOSITY);
            profileService.save(profile, aggregate.homozygous, Modality.AOH(), CallType.aoh());
        }
    }

    @Override
    ProfileKbModelProperties createProperties(OncologyProfile data) throws NoSuchMethodException {
        return new ProfileKbModelProperties(data);
    }

}
