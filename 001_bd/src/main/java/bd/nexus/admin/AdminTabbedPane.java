/*
 * Admin tab container that builds the administration panels and picks which tabs a user sees based
 * on isBiodiscovery. Any tab change calls doSelection, which refreshes only the newly selected
 * panel. Switching tabs is refused while the current tab reports unsaved changes, and
 * checkDeselect asks for confirmation before logout when certain panels are dirty. Subclasses
 * supply updateHomePanel, which touchSampleType calls after platform and sample type data refresh.
 */
package bd.nexus.admin;

import bd.common.util.Fun;
import bd.domainentities.core.BamReference;
import bd.domainentities.core.BamReferenceLoader;
import bd.domainentities.core.NexusUser;
import bd.nexus.admin.bam.BamRefManagerPanel;
import bd.nexus.admin.customdata.CustomDataPanel;
import bd.nexus.admin.linkedsamples.LinkLabelsAdminForm;
import bd.nexus.admin.meth.MethCnRefManagerPanel;
import bd.nexus.admin.region.NewRegionsPanel;
import bd.nexus.admin.sampleImport.ImportTab;
import bd.nexus.admin.vardetail.VariantDetailsRegionChooserPanel;
import bd.uiutil.components.Tabview;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public abstract class AdminTabbedPane extends JTabbedPane implements Tabview.NeedsToSaveChecker {

	private final Window parent;

	/**
	 * Always created in initComponents but only added as a tab for non-Biodiscovery users.
	 */
	private UsersPanel usersPanel;

	private final NewRegionsPanel newRegionsPanel;
	private final VariantDetailsRegionChooserPanel varDetPanel;
	private final BamRefManagerPanel msRefPanel;
	private final MethCnRefManagerPanel methRefPanel;
	private final BamRefManagerPanel ogmBamRefPanel;
	private final CustomDataPanel customDataPanel;
	private final MainPlatformsPanel mainPlatformsPanel;
	private final ArrayPlatformsPanel arrayPlatformsPanel;
	private final SNVPlatformsPanel snvPlatformsPanel;
	private final SampleTypePanel sampleTypePanel;
	private final TaskQueuesPanel taskQueuesPanel;
	private final ProcessingUsagePanel processingUsagePanel;
	private final LinkLabelsAdminForm linkLabelsAdminForm;
	/**
	 * Created and added only for Biodiscovery users; otherwise it stays null.
	 */
	private ImportTab importTab;

	public AdminTabbedPane(Window parent, NexusUser user,
						   SampleTypePanel st,
						   ArrayPlatformsPanel platPanel, SNVPlatformsPanel snvPlatPanel,
						   MainPlatformsPanel mainPlatformsPanel,
						   LinkLabelsAdminForm linkLabelsAdminForm) {
		this.parent = parent;
		newRegionsPanel = new NewRegionsPanel();
		varDetPanel = new VariantDetailsRegionChooserPanel(user.systemDataStore(), user.resourceStore());

		msRefPanel = new BamRefManagerPanel(user.name(), user.systemProject(), user.systemDataStore(),
				new BamReferenceLoader(BamReference.ENTITY_TYPE()));
		methRefPanel = new MethCnRefManagerPanel(user.name(), user.systemProject(), user.systemDataStore());
		ogmBamRefPanel = new BamRefManagerPanel(user.name(), user.systemProject(), user.systemDataStore(),
				new BamReferenceLoader(BamReference.OGM_BAM_ENTITY_TYPE()));
		customDataPanel = new CustomDataPanel(user.systemProject());

		this.mainPlatformsPanel = mainPlatformsPanel;
		this.arrayPlatformsPanel = platPanel;
		this.snvPlatformsPanel = snvPlatPanel;
		sampleTypePanel = st;
		taskQueuesPanel = new TaskQueuesPanel();
		processingUsagePanel = new ProcessingUsagePanel(user.usage());
		this.linkLabelsAdminForm = linkLabelsAdminForm;
		initComponents(user);
	}

	public void populateTaskQueuePanel() {
		// Once tasks are populated, the sample type panel is wired to the task queue panel and
		// sample types are loaded into it.
		taskQueuesPanel.populateTasks(() -> {
			sampleTypePanel.setTaskQueuesPanel(taskQueuesPanel);
			taskQueuesPanel.populateSampleTypes();
		});
	}

	@Override
	public void setSelectedIndex(int index) {
		// If the current tab needs saving, the request is silently ignored. setSelectedComponent
		// goes through this method as well, so go and the show methods are blocked too.
		Component comp = getSelectedComponent();
		if(comp instanceof Tabview.NeedsToSaveChecker && ((Tabview.NeedsToSaveChecker) comp).needsSave()) {
			return;
		}
		super.setSelectedIndex(index);
	}

	@Override
	public boolean needsSave() {
		// True if any one of these four panels reports unsaved changes.
		return mainPlatformsPanel.needsSave() || sampleTypePanel.needsSave() || customDataPanel.needsSave() ||
				varDetPanel.needsSave();
	}

	public NewRegionsPanel getRegionsPanel() {
		return newRegionsPanel;
	}

	public VariantDetailsRegionChooserPanel getVariantDetailsRegionPanel() {
		return varDetPanel;
	}

	private void doSelection() {
		// No-op callback for mainPlatformsPanel.onSelect.
		Fun<Void,Void> emptyFun = unused -> null;

		// Compared by identity. Tabs not listed here, such as Task Queues and Linked Samples, get
		// no refresh on selection.
		if(getSelectedComponent() == usersPanel) {
			usersPanel.populate();
		}
		else if(getSelectedComponent() == newRegionsPanel) {
			newRegionsPanel.onSelect();
		}
		else if(getSelectedComponent() == varDetPanel) {
			varDetPanel.onSelect();
		}
		else if(getSelectedComponent() == msRefPanel) {
			msRefPanel.onSelect();
		}
		else if(getSelectedComponent() == methRefPanel) {
			methRefPanel.onSelect();
		}
		else if(getSelectedComponent() == ogmBamRefPanel) {
			ogmBamRefPanel.onSelect();
		}
		else if(getSelectedComponent() == mainPlatformsPanel) {
			mainPlatformsPanel.onSelect(emptyFun);
		}
		else if(getSelectedComponent() == customDataPanel) {
			customDataPanel.onSelect(sampleTypePanel, arrayPlatformsPanel, snvPlatformsPanel);
		}
		else if(getSelectedComponent() == sampleTypePanel) {
			sampleTypePanel.onSelect();
		}
		else if(getSelectedComponent() == importTab) {
			importTab.onSelect();
		}
		else if(getSelectedComponent() == processingUsagePanel) {
			processingUsagePanel.refresh();
		}
	}

	private void initComponents(NexusUser user) {
		usersPanel = new UsersPanel(parent);

		add("Regions", newRegionsPanel);
		// Users and Custom Files are hidden from Biodiscovery users, and Import is shown only to
		// them.
		if(!user.isBiodiscovery()) {
			add("Users", usersPanel);
		}
		add("Platforms", mainPlatformsPanel);
		add("Sample Types", sampleTypePanel);
		add(BamRefManagerPanel.TABNAME, msRefPanel);
		add("Methylation References", methRefPanel);
		add(BamRefManagerPanel.OGM_TABNAME, ogmBamRefPanel);
		add("Variant Details", varDetPanel);
		add("Linked Samples", linkLabelsAdminForm.$$$getRootComponent$$$());
		if(!user.isBiodiscovery()) {
			add("Custom Files", customDataPanel);
		}
		add("Task Queues", taskQueuesPanel);
		add("Processing Usage", processingUsagePanel);
		if(user.isBiodiscovery()) {
			add("Import", importTab = new ImportTab(sampleTypePanel));
		}

		// Registered after all tabs are added, so adding them does not trigger doSelection;
		// populateUI runs it explicitly.
		addChangeListener(changeEvent -> doSelection());
	}

	public abstract void updateHomePanel();

	public void populateUI() {
		doSelection();
	}

	public boolean checkDeselect() {
		// Checked in order, and only the first dirty tab is named. For example, if both sample
		// types and variant details are dirty, only "Sample Types" appears in the message.
		String dirtyTabName = null;

		if(sampleTypePanel.isDirty()) {
			dirtyTabName = "Sample Types";
		}
		else if(arrayPlatformsPanel.isDirty() || snvPlatformsPanel.isDirty()) {
			dirtyTabName = "Platform";
		}
		else if(varDetPanel.isDirty()) {
			dirtyTabName = "Variant Details";
		}

		if(dirtyTabName != null) {
			String[] options = {"Log Out", "Cancel"};
			int option = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this),
					dirtyTabName + " tab contains unsaved changes.\nDo you want to discard all changes and log out?",
							"Admin Modifications", JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

			// Index 0 is "Log Out". Cancel returns 1, and closing the dialog returns -1, so both
			// keep the user logged in.
			return option == 0;
		}
		
		return true;
	}

	public void touchSampleType() {
		// The callback refreshes the sample types and the home panel after the platforms panel
		// finishes its selection work.
		mainPlatformsPanel.onSelect(unused -> {
			sampleTypePanel.onSelect();
			updateHomePanel();
			return null;
		});
	}

	public void go(SampleTypeModel st) {
		// The tab switch may be refused when the current tab needs saving, yet the sample type is
		// still passed to the panel.
		setSelectedComponent(sampleTypePanel);
		sampleTypePanel.go(st);
	}
	
	public void showArrayPlatforms() {
		setSelectedComponent(mainPlatformsPanel);
		mainPlatformsPanel.selectArrayPlatformsPanel();
	}
	
	public void showSeqVarPlatforms() {
		setSelectedComponent(mainPlatformsPanel);
		mainPlatformsPanel.selectSeqVarPlatformsPanel();
	}

	public UsersPanel getUsersPanel() {
		return usersPanel;
	}
}
