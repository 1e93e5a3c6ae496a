/*
 * Shows one profile pane per genome build and a combo box that picks which of them is visible.
 * startLoading puts up a loading label and builds, in a worker, a ServerResource holding an
 * organism bundle per build and the user's privileges. When the worker finishes, the label is
 * replaced by the chooser and one AdminProfilesPaneForBuild per bundle, and buildChanged hides
 * every pane except the selected build's. showProfile switches the chooser to a link's build and
 * then forwards the link to that build's pane.
 */
package bd.nexus.admin;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.kb.RemoteKb;
import bd.nexus.RegionManager;
import bd.nexus.resource.NexusResources;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.profileview.AbstractProfileViewPanel;
import bd.nexus.view.profileview.ProfileLink;
import bd.uiutil.BdProgresslessWorker;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.AnnotatedRegions;

import net.miginfocom.swing.MigLayout;

public class AdminProfilesPane extends JPanel {
    public static final String TAB_NAME = "Profiles";

    private final SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler;

    private ServerResource resources;

    private JComboBox<String> buildChooser;

    /**
     * Keyed by each organism's build; stays empty until the loading worker has finished.
     */
    private final Map<String, AdminProfilesPaneForBuild> paneForBuild = new HashMap<>();


    public AdminProfilesPane(SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler) {
        this.sampleLinkHandler = sampleLinkHandler;
        // With hidemode 3, panes hidden by buildChanged take up no layout space, so the visible
        // one fills the panel.
        this.setLayout(new MigLayout("fill, hidemode 3"));
    }

    public void startLoading(final NexusUser user, final ResourceStore resStore) {
        // Use the standard loading panel
        final JLabel loadingLabel = AbstractProfileViewPanel.makeLoadingLabel();
        add(loadingLabel, "center");

        // build gathers the organism builds, search services, CNV data and privileges; use then
        // swaps the loading label for the real components.
        new BdProgresslessWorker<ServerResource>() {
            @Override
            protected ServerResource build() {
                Map<String, List<String>> orgBuilds = NexusResources.getInstance().getOrganismBuildMap();
                List<Privilege> p = user.retrievePrivileges();
                return new ServerResource(ServerResource.makeOrganismMap(orgBuilds, resStore), p);
            }

            @Override
            protected void use(ServerResource value) {
                AdminProfilesPane.this.remove(loadingLabel);
                AdminProfilesPane.this.resources = value;

                buildChooser = makeBuildChooser();

                AdminProfilesPane.this.add(buildChooser, "align left, wrap");


                constructBuildPanes(AdminProfilesPane.this.resources.buildOrgs.values(), user.systemDataStore(), user.userDataStore(), user.remoteKb());


                // All build panes were added visible, so this first call is what leaves only the
                // pane for the chooser's initial selection showing.
                buildChanged();

                AdminProfilesPane.this.revalidate();
            }
        }.start();



    }

    /**
     * Builds appear in the LinkedHashMap's insertion order, and DefaultComboBoxModel selects the
     * first element added; the listener is attached after the model is filled, so filling it does
     * not call buildChanged.
     */
    private JComboBox<String> makeBuildChooser() {

        JComboBox<String> result = new JComboBox<String>();

        DefaultComboBoxModel<String> m = new DefaultComboBoxModel<String>();

        for(String k : this.resources.buildOrgs.keySet()) {
            m.addElement(k);
        }

        result.setModel(m);

        result.addActionListener(e -> buildChanged());

        return result;
    }

    /**
     * Each bundle gets its own pane with the shared stores, knowledge base and privileges; every
     * pane is added to the layout, and visibility decides which one is seen.
     */
    private void constructBuildPanes(Collection<OrganismBundle> orgs,  DataStore sysStore, DataStore userStore, RemoteKb remoteKb) {

        for(OrganismBundle b : orgs) {
            OrganismInfo o = b.organism;
            RegionSearchService s = b.searchService;
            ValuedGenome<AnnotatedRegions.RegionData> dgv = b.dgvData;



            AdminProfilesPaneForBuild p = new AdminProfilesPaneForBuild(
                    o,
                    s,
                    dgv,
                    sampleLinkHandler,
                    sysStore,
                    userStore,
                    remoteKb,
                    resources.privs);

            p.layoutComps();

            paneForBuild.put(o.build(), p);



            add(p, "grow, push, gap 0");

        }

    }


    /**
     * Needs a selected build that is present in buildOrgs; with no builds the selection is null
     * and the lookup in getCurrentOrganism fails.
     */
    private void buildChanged() {
        OrganismInfo neworg = getCurrentOrganism();

        for(Map.Entry<String, AdminProfilesPaneForBuild> entry : paneForBuild.entrySet()) {
            entry.getValue().setVisible(entry.getKey().equals(neworg.build()));
        }
    }

    private OrganismInfo getCurrentOrganism() {
        String selectedBuildKey = (String) buildChooser.getSelectedItem();
        return resources.buildOrgs.get(selectedBuildKey).organism;
    }

    /**
     * Must run after loading has finished, because buildChooser is null before then; changing the
     * selection fires the chooser's listener, which shows the matching pane.
     */
    public void showProfile(ProfileLink profileLink) {

        String profileBuild = profileLink.getBuild();

        if (!profileBuild.equals(buildChooser.getSelectedItem())) {
            // If the build is not among the chooser's items, a non-editable JComboBox keeps its
            // current selection.
            buildChooser.setSelectedItem(profileBuild);
        }

        AdminProfilesPaneForBuild pane = paneForBuild.get(profileBuild);

        if (pane != null) {
            pane.showProfile(profileLink);
        }
    }

    private static class OrganismBundle{

        private final OrganismInfo organism;
        private final RegionSearchService searchService;
        private final ValuedGenome<AnnotatedRegions.RegionData> dgvData;

        public OrganismBundle(OrganismInfo organism, RegionSearchService searchService,
                              ValuedGenome<AnnotatedRegions.RegionData> dgvData) {
            this.organism = organism;
            this.searchService = searchService;
            this.dgvData = dgvData;
        }
    }

    private static class ServerResource {

        private  final  Map<String,OrganismBundle> buildOrgs;
        private final List<Privilege> privs;

        /**
         * Creates, for every build of every organism, the organism info, a region search service
         * and its CNV genome, keyed by build name; a build listed under two organisms keeps only
         * the later bundle, and insertion order sets the chooser's order.
         */
        private static Map<String, OrganismBundle> makeOrganismMap(Map<String,

                List<String>> orgKeys, ResourceStore store) {
            Map<String, OrganismBundle> result = new LinkedHashMap<String, OrganismBundle>();


            for(Map.Entry<String, List<String>> ob : orgKeys.entrySet()) {
                String o = ob.getKey();

                for(String b : ob.getValue()) {
                    OrganismInfo org = getOrganism(store, o, b);

                    result.put(b, new OrganismBundle(
                            org,
                            new RegionSearchService(org),
                            RegionManager.getInstance().getCNVs(org).valuedGenome()));
                }
            }

            return result;
        }

        private static OrganismInfo getOrganism(ResourceStore store, String organism, String build) {
            return SimpleOrganismInfo.getOrganismInfo(organism, build, store, true, false);
        }


        public ServerResource(
                Map<String, OrganismBundle> buildOrgs,

                List<Privilege> privs) {
            this.buildOrgs = buildOrgs;

            this.privs = privs;
        }

    }
}
