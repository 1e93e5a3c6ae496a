/*
 * Pane for an aggregate profile KB entry, built on AbstractProfileKbPane with a
 * ProfileKbBasicForm, a plain oncology detailed form, and an audit form bound to the entry's KB id
 * and audit record. The constructor converts the profile's lists and sample-count map into
 * observable ones before storing the entry, because ProfileKbModelProperties casts them to
 * observable types. build adds the profile-track link after the base layout, and only when a
 * ProfileLinkHandler was given.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.domain.OncologyData;
import bd.kb.dto.OncologyProfile;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.profileview.ProfileLinkHandler;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.List;
import java.util.Map;

import javafx.scene.layout.HBox;

import legacy.bd.cgh.model.OrganismInfo;

public class ProfileKbEventPane extends AbstractProfileKbPane<ProfileEntryKbModelProperties, OncologyProfileEntry> {
    private final ProfileLinkHandler profileLinkHandler;

    private final BasicKbFormDelegator basicKbFormDelegator;
    private final Map<EventKind, Integer> countsByEventKind;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;

    public ProfileKbEventPane(OncologyProfileEntry profileDto, boolean editable, OrganismInfo organismInfo,
                              SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler) {
        // No ProfileLinkHandler is passed here, so panes made this way show no profile-track link.
        this(profileDto, editable, organismInfo, sampleLinkHandler, null, new BasicKbFormDelegator(),
                new PubMedInfoEditorDelegate());
    }

    public ProfileKbEventPane(OncologyProfileEntry profileDto, boolean editable, OrganismInfo organismInfo,
                              SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, ProfileLinkHandler profileLinkHandler,
                              BasicKbFormDelegator basicKbFormDelegator,
                              PubMedInfoEditorDelegate pubMedInfoEditorDelegate) {
        // Both the base class and countsByEventKind are given the map read before makeObservable
        // swaps in the observable sample-count map, so they hold the map object the entry arrived
        // with.
        super(organismInfo, sampleLinkHandler, editable, profileDto.getProfile().getKindSampleCounts());

        countsByEventKind = profileDto.getProfile().getKindSampleCounts();

        makeObservable(profileDto);
        dto = profileDto;

        this.profileLinkHandler = profileLinkHandler;
        this.basicKbFormDelegator = basicKbFormDelegator;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
    }

    @Override
    public String getWindowTitle() {
        return EVENT_WINDOW_TITLE;
    }

    @Override
    ProfileKbBasicForm createBasicForm() {
        return new ProfileKbBasicForm(editableProperty, countsByEventKind, organism.build(), basicKbFormDelegator);
    }

    @Override
    OncologyKbDetailedForm createDetailedForm() {
        // Profile entries use the base detailed form with no seq-var row, and get a new
        // GeneEditorDelegate on each call.
        return new OncologyKbDetailedForm(editableProperty, sampleLinkHandler, organism,
                pubMedInfoEditorDelegate, new GeneEditorDelegate());
    }

    /**
     * ProfileKbModelProperties casts these lists and the sample-count map to ObservableList and
     * ObservableMap. This conversion must therefore run before createProperties sees the entry, or
     * those getters throw ClassCastException.
     */
    private void makeObservable(OncologyProfileEntry dto) {
        OncologyProfile profile = dto.getProfile();
        OncologyData data = profile.getData();
        data.setPubMedInfos(asObservableList(data.getPubMedInfos()));
        data.setExampleCases(asObservableList(data.getExampleCases()));
        data.setRelevantGenes(asObservableList(data.getRelevantGenes()));

        Map<CancerTypeSource, List<String>> cancerTypes = profile.getCancerTypes();
        // The cancer-type lists are replaced inside the profile's own map, which must therefore
        // accept put.
        cancerTypes.put(CancerTypeSource.WHO, asObservableList(cancerTypes.get(CancerTypeSource.WHO)));
        cancerTypes.put(CancerTypeSource.ONCOTREE, asObservableList(cancerTypes.get(CancerTypeSource.ONCOTREE)));

        profile.setKindSampleCounts(
                asObservableEnumMap(profile.getKindSampleCounts(), EventKind.class));
    }

    @Override
    ProfileEntryKbModelProperties createProperties(OncologyProfileEntry data) throws NoSuchMethodException {
        return new ProfileEntryKbModelProperties(data);
    }

    @Override
    void connectModelToFormsView() {
        super.connectModelToFormsView();

        AuditForm auditForm = getAuditForm();
        // Binds the audit form, read-only, to the entry's kbId (held in the property named for a
        // region id) and to its audit record.
        auditForm.connectKbId(props.getRegionIdProperty());
        auditForm.connectAudit(props.getAuditProperty());
    }

    @Override
    public HBox build() {
        HBox result = super.build();
        addLinkHandler();
        return result;
    }

    private void addLinkHandler() {
        if (profileLinkHandler != null) getBasicForm().addProfileLink(profileLinkHandler);
    }
}
