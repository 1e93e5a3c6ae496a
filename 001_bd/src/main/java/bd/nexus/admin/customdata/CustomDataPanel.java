/*
 * Hosts the custom file type tabs: a CNV tab always, and a SeqVar tab only when the license allows
 * NGS. It reports unsaved changes from either tab and forwards tab selection together with the
 * related admin panels.
 */
package bd.nexus.admin.customdata;

import bd.domainentities.core.Project;
import bd.nexus.admin.ArrayPlatformsPanel;
import bd.nexus.admin.LicenseInfo;
import bd.nexus.admin.SNVPlatformsPanel;
import bd.nexus.admin.SampleTypePanel;
import bd.uiutil.components.Tabview;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Container for custom file type definition tabs.
 */
public class CustomDataPanel extends JPanel implements Tabview.NeedsToSaveChecker {

    private static String CNV_TAB_NAME = "CNV";
    private static String SEQVAR_TAB_NAME = "SeqVar";

    private Tabview tabview;

    private final CustomArrayFileTypesPanel arrayPanel;
    private CustomVcfFileTypesPanel snvPanel;

    public CustomDataPanel(Project project) {
        arrayPanel = new CustomArrayFileTypesPanel(project);

        initComponents();
    }

    private void initComponents() {

        setLayout(new MigLayout("", "[grow]", "[grow]"));

        tabview = new Tabview();
        tabview.addTab(CNV_TAB_NAME, arrayPanel);

      // When ngsMax is zero, snvPanel stays null, which needsSave and onSelect check for.
      if(LicenseInfo.instance().ngsMax > 0) {
            snvPanel = new CustomVcfFileTypesPanel();
            tabview.addTab(SEQVAR_TAB_NAME, snvPanel);
        }

        add(tabview, "grow");
    }

    @Override
    public boolean needsSave() {
        // snvPanel.needsSave() runs before the ||, so both panels are always asked, and each dirty
        // one posts its own message.
        boolean snvNeedsSave = snvPanel != null && snvPanel.needsSave();
        return arrayPanel.needsSave()  || snvNeedsSave;
    }

    public void onSelect(SampleTypePanel sampleTypePanel,
                         ArrayPlatformsPanel arrayPlatformsPanel,
                         SNVPlatformsPanel snvPlatformsPanel) {
        arrayPanel.onSelect(sampleTypePanel, arrayPlatformsPanel);
      if(snvPanel != null)
            snvPanel.onSelect(sampleTypePanel, snvPlatformsPanel);
    }
}
