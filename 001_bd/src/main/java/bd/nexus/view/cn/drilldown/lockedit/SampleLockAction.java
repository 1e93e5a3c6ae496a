/*
 * Locks a sample and stores data that goes with the lock. actionPerformed may ask whether to save
 * an unsaved filtering gene panel, writes the controller's table to a temporary export file, then
 * hands off to the base class worker. doServerOp checks the version, then calls sample.lock with a
 * callback that saves used regions, the chosen panel, the export file and the phenotype ontology
 * release. It then refreshes the sample from the project store and preloads sample info.
 * commitToReviewState marks the sample locked, applies that info and notifies panel listeners.
 */
package bd.nexus.view.cn.drilldown.lockedit;

import bd.common.util.FileUtil;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.SampleInfoPreload;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.panels.GenePanel;
import bd.nexus.admin.vardetail.VariantDetailsRegionSelectionData;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.sidepanel.GenePanelsSidePanel;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelController;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.uiutil.I18nNavigationBarLabels;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.bd.util.CompletionException;

import scala.Function0;
import scala.collection.JavaConversions;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;

public class SampleLockAction extends AbstractLockEditAction {

    public static final String NAME = I18nNavigationBarLabels.translate("Lock sample");
    private GenePanelsSidePanel panelSidePanel;
    private BuiltinFilter builtinFilter;
    private GenePanelController panelController;
    private SampleReviewPrivilegesState privilegesState;
    private Project project;
    private SampleInfo sampleInfo;
    private SampleTypeModel sampleTypeModel;
    private GenePanel panelData;
    private PrefTree prefs;
    private VariantDetailsRegionSelectionData variantDetailsRegions;
    /**
     * Created in each actionPerformed; closed after locking in doServerOp, when writing the export
     * fails, or in failed.
     */
    private FileUtil.AutoDeleteTempFile exportTemp;
    private final HPOAccessor hpoAccessor;

    SampleLockAction(
            SampleReviewController sampleReviewController,
            SampleReviewPrivilegesState privState,
            GenePanelsSidePanel panelSidePanel,
            BuiltinFilter builtInFilter,
            GenePanelController panelController,
            Sample sample,
            Component parentComp,
            Project project,
            SampleInfo sampleInfo,
            SampleTypeModel stm,
            HPOAccessor hpoAccessor,
            PrefTree prefs,
            VariantDetailsRegionSelectionData variantDetailsRegions,
            Action reloadSampleAction) {
        super(NAME, sampleReviewController, sample, reloadSampleAction, parentComp);
        this.panelSidePanel = panelSidePanel;
        this.builtinFilter = builtInFilter;
        this.panelController = panelController;
        this.privilegesState = privState;
        this.project = project;
        this.prefs = prefs;
        this.variantDetailsRegions = variantDetailsRegions;
        this.sampleTypeModel = stm;
        this.hpoAccessor = hpoAccessor;
        this.sampleInfo = sampleInfo;
    }

    /**
     * Passed to sample.lock as a Scala Function0. The phenotype ontology release is stored only
     * when the phenotype factor is non-empty and an HPO accessor was supplied.
     */
    private Function0<BoxedUnit> performDuringLocking = new AbstractFunction0<BoxedUnit>() {
        @Override
        public BoxedUnit apply() {
            Set<String> usedRegions = extractRegionsFromPrefs(prefs, variantDetailsRegions);

            sample.saveRegionsForLocking(JavaConversions.asScalaSet(usedRegions));
            if (panelData != null)
                panelController.performSaveCustomPanel(panelData);

            sample.dnaData().storeLockedExport(exportTemp.file);

            /** Locking of HPO Phenotype */
            if (!(sample.factorValue(Sample.PHENOTYPES())).isEmpty() && hpoAccessor != null)
                sample.storeLockedPhenotypeOntologyRelease(hpoAccessor.getOntologyRelease());

            return BoxedUnit.UNIT;
        }
    };

    /**
     * Merges selected region track and region column names for the current storage identifier. For
     * CNV sample types it also adds the variant-details selection for each region type of the test
     * type. Every name is sanitized, and the set drops duplicates.
     */
    private Set<String> extractRegionsFromPrefs(PrefTree p, VariantDetailsRegionSelectionData variantDetailsRegions) {
            Set<String> result = new HashSet<>();
            result.addAll(p.getSelectedRegionTrackPreferenceNames(p.getCurrentStorageIdentifier()).stream().map(this::sanitizeRegionPath).collect(Collectors.toSet()));
            result.addAll(p.getSelectedRegionColumnPreferenceNames(p.getCurrentStorageIdentifier()).stream().map(this::sanitizeRegionPath).collect(Collectors.toSet()));
            if (sampleTypeModel.getHasCNV()) {
                Set<String> regTypes = VariantDetailsRegionSelectionData.getRegionTypes(sampleTypeModel.getTestType());
                for (String t : regTypes) {
                    result.addAll(variantDetailsRegions.getSelection(t).stream().map(this::sanitizeRegionPath).collect(Collectors.toSet()));
                }
            }
            return result;
    }

    /**
     * Removes at most one leading occurrence of the prefix.
     */
    private String removePrefix(String str, String prefix) {
            if (str.startsWith(prefix))
                return str.substring(prefix.length());
            return str;
    }
    
    /**
     * Steps run in order. For example, "/Regions/Custom Regions/X Count" becomes "X". "Custom
     * Regions/X Count/" becomes "X Count", because " Count" is checked before the trailing slash
     * is removed.
     */
    private String sanitizeRegionPath(String n) {
        n = removePrefix(n, "/");
        n = removePrefix(n, "Regions/");
        n = removePrefix(n, "BioDiscovery Provided Regions/");
        n = removePrefix(n, "Custom Regions/");
        String countSuffix = " Count";
        if (n.endsWith(countSuffix))
            n = n.substring(0, n.length() - countSuffix.length());
        if (n.endsWith("/"))
            n = n.substring(0, n.length() - 1);
        return n;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Reset so a panel chosen on an earlier run is not saved again.
        panelData = null;
        // Asks only when the in-memory version still matches the sample and panel filtering uses
        // an unsaved panel. If the versions differ, doServerOp reports a mismatch instead.
        if (!privilegesState.isVersionDifferent(sample.getVersion())
                && !panelSidePanel.hasSaved()
                && builtinFilter.isFilteringByPanel()) {
            int choice = JOptionPane
                    .showConfirmDialog(
                            SwingUtilities.getWindowAncestor(parentComp),
                            "The panel used to filter events here has not been saved for this sample.\n" +
                                    "Would you like to save and associate it with this sample?",
                            "Confirm Save",
                            JOptionPane.YES_NO_OPTION);
            if (choice == JOptionPane.YES_OPTION)
                panelData = panelController.getCurrentSavablePanel();
        }
        // The export is written on the calling thread before the worker starts. On IOException the
        // exception propagates, so super.actionPerformed never runs and the actions are never
        // disabled.
        try {
            exportTemp = new FileUtil.AutoDeleteTempFile("lock_export", ".txt");
            controller.writeTable(exportTemp.file);
        } catch (IOException ioe) {
            if (exportTemp != null) exportTemp.close();
            throw new CompletionException(ioe);
        }
        super.actionPerformed(actionEvent);
    }

    @Override
    protected AbstractLockEditAction.LockEditActionResult doServerOp(Sample sample) {
        // Compared against the privileges state's version; the message also warns that the panel
        // selection will be cleared when a panel was chosen.
        AbstractLockEditAction.LockEditActionResult workingResult = performPreOpVersionCheck(sample, privilegesState.getVersionNumber(), getPotentialVersionMessage());
        if (workingResult.type == LockEditResultType.VERSION_MISMATCH)
            return workingResult;
        // Locks under the current user's name; the callback stores the export, so the temp file is
        // closed only afterwards.
        sample.lock(NexusUser.user().name(), performDuringLocking);
        exportTemp.close();
        Sample.updateFromStore(sample, project.data());
        // The sample was just refreshed from the store, so the cached version is read without
        // another attribute load.
        workingResult.postVersion = getCurrentVersion(sample, false);
        workingResult.type = LockEditResultType.SUCCESS;
        // Preloaded in the worker so commitToReviewState only has to apply it.
        workingResult.sampleInfoPreload = SampleInfoPreload.load(sample);
        return workingResult;
    }

    @Override
    protected void failed() {
        exportTemp.close();
    }

    @Override
    protected void commitToReviewState(AbstractLockEditAction.LockEditActionResult result) {
        privilegesState.updateLocked(true);
        sampleInfo.update(result.sampleInfoPreload);
        // Panel listeners are notified only when the user chose to save the filtering panel.
        if (panelData != null) { // trigger update
            panelController.savedPanelUpdated();
            panelController.firePanelSelectionChanged();
        }
    }

    private String getPotentialVersionMessage() {
            StringBuilder b = new StringBuilder("Sample has been updated and must be reloaded to allow locking.\n " );
            if (panelData != null) b.append("This will clear your current panel selection. ");
            b.append("Would you like to reload");
            return b.toString();
    }

}
