/*
 * Runs the admin panel where sample types are listed, edited, saved, discarded, created, copied,
 * renamed and removed. Nothing is built at construction: onSelect loads the resource maps on a
 * worker thread, then builds the models and widgets on the event thread. The combo and checkbox
 * listeners copy each user edit into the selected SampleTypeModel through the update methods,
 * which are guarded by allowUpdate. sampleSelectionHandler clears that flag while it copies the
 * model's values into the widgets, so loading a type does not write back into it. A model change
 * marks the panel dirty and enables Save and Discard, and while a type is dirty needsSave blocks
 * any change of selection.
 */
package bd.nexus.admin;

import bd.common.util.BdExecutorUtils;
import bd.common.util.Fun;
import bd.common.util.StringUtil;
import bd.dbentities.DomainConstants;
import bd.dbentities.SampleTestType;
import bd.dbentities.core.TaskQueue;
import bd.domainentities.CustomFileType;
import bd.domainentities.SampleClass;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;
import bd.domainentities.core.SimpleOrganismInfo$;
import bd.domainentities.newregions.RegionList;
import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.RegionManager;
import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.admin.customdata.CustomVcfTypeTemplate;
import bd.nexus.admin.panels.GenePanelPanel;
import bd.nexus.datatype.BAMMultiscaleFileType$;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.datatype.OgmBamMsrFileType$;
import bd.nexus.datatype.OgmBamSelfRefFileType$;
import bd.nexus.datatype.OgmVcfFileType$;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.GxACytoNirvanaProcessingType;
import bd.nexus.settings.SNVProcessingTypes;
import bd.nexus.settings.sv.bionano.BionanoSvProcessingType;
import bd.nexus.tools.pdf.ComponentWriterFactory;
import bd.nexus.view.MultiselectionBox;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.ComboWithDisabledItems;
import bd.uiutil.RestrictedTextField;
import bd.uiutil.UIResources;
import bd.uiutil.components.Tabview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.util.CompletionException;
import legacy.bd.util.HtmlUtil;
import legacy.bd.util.Pair;

import lombok.Value;

import net.miginfocom.swing.MigLayout;

import scala.Option;
import scala.collection.IndexedSeq;
import scala.collection.JavaConversions;

/**
 * Implements Tabview.NeedsToSaveChecker so that the surrounding Tabview can ask needsSave before
 * it leaves this tab. The panel holds one shared set of widgets and rebinds them to whichever
 * SampleTypeModel is selected in sampleTypeCbx.
 */
public class SampleTypePanel extends JPanel implements Tabview.NeedsToSaveChecker {
	final static ImageIcon plusIcon = UIResources
			.loadIcon("plus.png");
	final static ImageIcon minusIcon = UIResources
			.loadIcon("minus.png");
	final static ImageIcon editIcon = UIResources.loadIcon("edit.png");
	final static ImageIcon copyIcon = UIResources.loadIcon("copy.png");

	private final boolean canEditSettings;

	/**
	 * Is never assigned in this class. Every use is guarded by a null check, so processing-type
	 * refreshes do nothing until the field is set.
	 */
	private NewProcessingTypesPanel procTypes;

	private final boolean isAdmin;
	/**
	 * The CNV, SeqVar and SV checkboxes decide, through checkButtons, whether the matching
	 * data-type combos and processing-type boxes can be edited. Their action listeners also copy
	 * the flags into the model.
	 */
	private final JCheckBox cnvCheckBox = new JCheckBox("CNV");
	private final JCheckBox snvCheckBox = new JCheckBox("SeqVar");
	private final JCheckBox svCheckBox = new JCheckBox("SV");

	private JLabel platformLabel;

	private JLabel snvPlatformLabel;

	private final Window frame;

	private WorkflowStagePanel workflowStagePanel;

	private EventClassificationPanel eventClassificationPanel;

	private GenePanelPanel genePanelPanel;

	private JPanel reportsPanel;

	private JPanel prefsPanel;

	private JPanel ruleDefinitionPanels;

	private JPanel workflowPanel;

	private JPanel eventClassificationTabPanel;

	private JPanel genePanelTabPanel;

	private GuidelineVariantsPanel guidelineVariantsPanel;

	private SampleAttributesPanel factorPanel;

	private JComboBox<String> buildCbx;

	private JComboBox<String> taskQueueCbx;

	private JComboBox<String> orgCbx;

	private JComboBox<String> dataTypeCbx;
	private ComboWithDisabledItems<String> snvDataTypeCbx;

	private JComboBox<String> svDataTypeCbx;
	private JComboBox<String> importerCbx;
	private final DefaultComboBoxModel<String> importerCbxModel = new DefaultComboBoxModel<>();

	private JComboBox<String> manufacturerCbx;
	private JComboBox<String> platformCbx;
	/**
	 * Is a raw combo because its items are set as plain objects. getSettings reads its selection
	 * back as a String and returns "" when nothing is selected.
	 */
	private JComboBox settingsCbx;
	private JComboBox<String> testTypeCbx;
	private JCheckBox chrMCheckbox;
	private JCheckBox hrdCheckbox;
	private final JLabel description = new JLabel();
	private final JLabel sampleCount = new JLabel();
	private final JLabel manufacturerLbl = new JLabel("Manufacturer");
	private final JLabel arrayTypeLbl = new JLabel("Assay Name");
	private final JLabel testTypeLbl = new JLabel("Test Type");
	private final JLabel sampleClassLbl = new JLabel();
	private final ArrayPlatformsPanel platPanel;
	private final SNVPlatformsPanel snvPlatPanel;
	/**
	 * Is rebuilt by updateQcPanel each time the QC panel is laid out. checkButtons walks it to
	 * enable the threshold widgets only when CNV is on and the user can edit.
	 */
	private final ArrayList<JComponent> qcThresholdComponents = new ArrayList<>();
	/**
	 * Holds the widgets of the BAM-only threshold pairs. checkButtons shows them only when the CNV
	 * data type starts with "BAM ".
	 */
	private final ArrayList<JComponent> bamOnlyComponents = new ArrayList<>();
	/**
	 * Holds the widgets of the SNP threshold pairs. checkButtons hides them for custom
	 * copy-number-only and Agilent copy-number-only data types.
	 */
	private final ArrayList<JComponent> snpComponents = new ArrayList<>();
	/**
	 * Holds the six threshold pairs from makeQcThresholdPairs, in the order they are laid out two
	 * per row.
	 */
	private final List<QcThresholdPair> qcThresholdPairs;
	private TaskQueuesPanel taskQueues;
	/**
	 * Is package-visible and is replaced, not mutated, by updateTaskQueComboModel each time the
	 * selected type or the queue list changes.
	 */
	DefaultComboBoxModel<String> taskQueueCbxModel = new DefaultComboBoxModel<>();

	private JComboBox<SampleTypeModel> sampleTypeCbx;

	/**
	 * Keeps a type requested through go() before initialisation has finished. initComponents
	 * selects it once the combo exists.
	 */
	private SampleTypeModel initialSampleType;

	private JButton minusButton;

	private JButton copyButton;

	private JButton edit;

	private JPanel midPanel;

	private JPanel qcPanel;

	private Tabview tabs;

	private JPanel topPanel;

	private JComponent contentPanel;

	/**
	 * If true, the changes to factors should cause the model to update, otherwise they
	 * reflect a save from the model.
	 */
	private boolean allowUpdate = true;

	/**
	 * Lets onSelect start the background initialisation only once. It stays true until both
	 * platform panels report initDone, so later calls to onSelect retry.
	 */
	private boolean needsInit = true;

	/**
	 * Is set at the end of the initialisation worker. It separates the one-time setup from the
	 * per-visit refresh in onSelect, and it is checked by go and gotoDecisionTree.
	 */
	private boolean initDone;

	/**
	 * Is keyed "organism/build", for example "O/B", and holds the manufacturers offered for that
	 * pair. It is filled once in initResources.
	 */
	private final Map<String, List<String>> manufacturersByOrgBuild = new HashMap<>();
	/**
	 * Is keyed "organism/build/manufacturer", for example "O/B/M", and holds that manufacturer's
	 * assay names. populatePlatforms reads it.
	 */
	private final Map<String, List<String>> platformsByManufacturer = new HashMap<>();
	/**
	 * Is swapped as a whole map by updateSampleClassToDataTypesMap, which may run on a worker
	 * thread, so readers on the event thread always see one complete snapshot. It starts empty
	 * until initResources fills it.
	 */
	private AtomicReference<Map<String, List<String>>> sampleClassToDataTypesRef = new AtomicReference<>(
			Collections.emptyMap());
	private final Map<String, String> settingsDescriptions = new HashMap<>();
	/**
	 * Holds region lists per "organism/build" key. It is loaded in initResources and replaced by
	 * checkRegions when the region names change.
	 */
	private final Map<String, List<RegionList>> regionListsByOrgBuild = new HashMap<>();
	/**
	 * Maps each file processing type to its manufacturers. Like the sample-class map, the whole
	 * map is replaced at once so a background refresh never exposes a partly built map.
	 */
	private final AtomicReference<Map<String, List<String>>> dataTypeToMfgsRef = new AtomicReference<>(
			Collections.emptyMap());
	private String[] allSampleTypes;
	private DefaultComboBoxModel orgModel;
	private final DefaultComboBoxModel buildModel = new DefaultComboBoxModel<>();
	/**
	 * Maps organism to its builds in list order. getLatestHumanBuild treats the last entry as the
	 * newest.
	 */
	private Map<String, List<String>> orgBuildMap = new HashMap<>();

	private final JButton cancelButton = new JButton("Discard Changes");
	private final JButton confirmButton = new JButton("Save Changes");

	/**
	 * Is kept in a field so that initComponents and cancelChanges can call itemStateChanged(null)
	 * directly to force the selected type to be reloaded into the widgets.
	 */
	private ItemListener sampleTypeSelectionListener;
	private final ProcessingSettingsPanel processingSettingsPanel = new ProcessingSettingsPanel();
	private final ProcessingSettingsPanel snvProcessingSettingsPanel = new ProcessingSettingsPanel();

	/**
	 * Is set to conjunction mode in the constructor. populateSettings fills it with one boolean
	 * property per CNV processing type.
	 */
	private final MultiselectionBox processingTypesBox = new MultiselectionBox(
			"Processing Types");
	private final MultiselectionBox snvProcessingTypesBox = new MultiselectionBox(
			"Processing Types");

	public interface Listener {
		void sampleTypesChanged();
	}

	@Value
	private static class CheckSamplesResult {
		int numSamples;
		boolean hasHrdData;
	}

	private final List<Listener> listeners = new ArrayList<>();

	/**
	 * Is true only while the plus button runs createNewType; the finally block resets it. While it
	 * is true, the platform listener rejects undefined platforms, and setDataTypeSelection keeps
	 * CNV switched on when the data type is empty.
	 */
	private boolean creationMode;
	/**
	 * Caches one preferences UI per sample type so that switching back to a type reuses its
	 * editor. reloadPrefsUI refreshes it after a discard.
	 */
	private Map<SampleTypeModel, AdminTabbedPreferencesUI> prefUIs;

	/**
	 * Returns true when the selected type has unsaved edits. The message is thrown later as a
	 * CompletionException through invokeLater so that it surfaces only after the current selection
	 * change has finished. The text asks the user to delete the type when it was never persisted,
	 * and otherwise to discard the changes.
	 */
	public boolean needsSave() {
		Object currentSt = sampleTypeSelectionModel.getSelectedItem();
		if (currentSt != null && (currentSt instanceof SampleTypeModel)) {
			// we have a SampleTypeModel selected
			SampleTypeModel stm = (SampleTypeModel) currentSt;
			if (stm.isDirty()) {
				String direction = stm.hasPersisted() ? "discard changes" : "delete";
				// called from needsSave while changing  selection - delay action until selection change completes
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						throw new CompletionException("Current Sample Type has modifications.\n" + "Save or " + direction + " to continue.");
					}
				});
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Listens to every loaded SampleTypeModel through a weak listener. It only reacts to the
	 * selected type and calls markDirty once that type reports dirty, which enables the Save
	 * button.
	 */
	private final SampleTypeModel.Listener sampleTypeModelListener = new SampleTypeModel.Listener() {
		@Override
		public void sampleTypeChanged() {
			SampleTypeModel currentSt = (SampleTypeModel) sampleTypeSelectionModel
					.getSelectedItem();
			if (currentSt.isDirty()) {
				markDirty();
			}
		}
	};

	// used internally to disallow changing sample type without changing/deleting
	// changes made to current sample type
	private final DefaultComboBoxModel<SampleTypeModel> sampleTypeSelectionModel = new DefaultComboBoxModel<SampleTypeModel>() {
		@Override
		public void setSelectedItem(Object o) {
			if (!needsSave()) {
				if (o instanceof String) {
					SampleTypeModel st = (SampleTypeModel) getSelectedItem();

					factorPanel.removeFromCards(st);
					st.setLabel(o.toString());
					factorPanel.addToCards(st);
					factorPanel.showSample(st);
					genePanelPanel.showSampleType(st);

				} else {
					super.setSelectedItem(o);
				}
			}
		}
	};

	/**
	 * Is reassigned by populateSettings on every refresh. settingsListener reads the current
	 * array, so it always sees the properties now on screen.
	 */
	private NamedProperty<Boolean>[] allSettingsProps;

	private NamedProperty<Boolean>[] allSnvSettingsProps;

	/**
	 * Rebuilds the whole list of checked option names from every property whenever any one of them
	 * flips, so the model always receives the full current set. For example, with A and C checked
	 * and B unchecked it stores [A, C].
	 */
	private final Property.Listener<Boolean> settingsListener = new Property.Listener<Boolean>() {
		@Override
		public void onChange(Boolean o, Boolean t1) {
			SampleTypeModel st = getSampleType();
			if (st != null) {
				List<String> opts = new ArrayList<>();

				for (NamedProperty<Boolean> prop : allSettingsProps) {
					if (prop.get()) {
						opts.add(prop.getName());
					}
				}
				st.setSettingsOptions(opts);
			}
		}
	};
	/**
	 * Does the same for the SeqVar processing-type box and stores the result with
	 * setSnvSettingsOptions.
	 */
	private final Property.Listener<Boolean> snvSettingsListener = new Property.Listener<Boolean>() {
		@Override
		public void onChange(Boolean o, Boolean t1) {
			SampleTypeModel st = getSampleType();
			if (st != null) {
				List<String> opts = new ArrayList<>();

				for (NamedProperty<Boolean> prop : allSnvSettingsProps) {
					if (prop.get()) {
						opts.add(prop.getName());
					}
				}
				st.setSnvSettingsOptions(opts);
			}
		}
	};

	/**
	 * Holds one rule editor per sample type, created lazily by getRuleDefintionPanel.
	 * checkRuleDefinitionPanel reads it directly and relies on the selection handler having
	 * created the entry already.
	 */
	private final Map<SampleTypeModel, RuleDefinitionPanel> ruleDefs = new HashMap<>();
	private ChangeListener taskQueueChangeListener;

	/**
	 * Makes the CNV "Platform" label act as a link. It calls gotoArrayPlatform only when CNV is
	 * on, the type has a non-empty platform and the type is valid. gotoArrayPlatform has an empty
	 * body here; it is protected so a subclass can supply the navigation.
	 */
	private final MouseListener platformListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (cnvCheckBox.isSelected()
					&& getSampleType().getPlatform() != null
					&& !getSampleType().getPlatform().isEmpty()
					&& getSampleType().isValid()) {
				gotoArrayPlatform();
			}
		}
	};

	/**
	 * Does the same for the SeqVar label. It requires SeqVar to be checked and a non-empty SNV
	 * data type before it calls gotoSnvPlatform.
	 */
	private final MouseListener snvPlaformListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (snvCheckBox.isSelected()
					&& getSampleType().getSNVDataType() != null
					&& !getSampleType().getSNVDataType().isEmpty()
					&& getSampleType().isValid()) {
				gotoSnvPlatform();
			}
		}
	};

	/**
	 * Holds sample counts per type label, filled by checkSelectedSamples. A label that is absent
	 * counts as 0 in updateSelectedSampleCount and samplesOfType.
	 */
	private final Map<String, Integer> samplesBySampleType = new HashMap<>();

	/**
	 * Lists the labels of types whose samples already carry genomic scar data. checkButtons stops
	 * a selected scar checkbox from being cleared for these types.
	 */
	private final Set<String> sampleTypesWithHrd = new HashSet<>();

	/**
	 * Only stores its arguments and wires the back-references. All widgets are created later by
	 * initComponents, so no method that touches a combo may run before onSelect has finished its
	 * first initialisation.
	 */
	public SampleTypePanel(Window frame, final boolean isAdmin,
			boolean canEditSettings, ArrayPlatformsPanel platPanel,
			SNVPlatformsPanel snvPlatPanel) {
		importerCbxModel.addElement("Nexus Copy Number Project");
		importerCbxModel.addElement("BlueFuse Multi");
		cancelButton.setEnabled(false);
		confirmButton.setEnabled(false);
		processingTypesBox.setConjunction(true);
		snvProcessingTypesBox.setConjunction(true);

		this.isAdmin = isAdmin;
		this.canEditSettings = canEditSettings;
		this.frame = frame;

		this.platPanel = platPanel;
		this.snvPlatPanel = snvPlatPanel;
		// Lets both platform panels call back into this panel, for example through
		// checkProcSettings or the settings update methods.
		platPanel.sampleTypePanel = this;
		snvPlatPanel.sampleTypePanel = this;

		setLayout(new BorderLayout());
		this.qcThresholdPairs = makeQcThresholdPairs();
		this.prefUIs = new HashMap<>();
	}

	/**
	 * Collects options from the current CNV platform model. Enabled processing types, and
	 * non-template ones even when disabled, are offered; only the enabled ones are checked. For
	 * example, an enabled template T, a disabled non-template N and a disabled template X give
	 * allOpts [T, N] and opts [T]. X is neither offered nor checked.
	 */
	public void updateSettingsOptions() {
		List<String> opts = new ArrayList<>();
		List<String> allOpts = new ArrayList<>();
		Map<String, String> settingsDescriptions = new HashMap<>();
		for (ProcTypeModel proc : getPlatformModel().procTypes.values()) {
			boolean used = proc.isEnabled();
			boolean template = proc.isTemplate();
			if (used || !template) {
				allOpts.add(proc.getLabel());
				settingsDescriptions.put(proc.getLabel(), proc.getDescription());

				if (proc.isEnabled()) {
					opts.add(proc.getLabel());
				}
			}
		}
		getSampleType().setSettingsOptions(opts);
		System.err.println("setting options: " + opts);
		processingSettingsPanel.setOptions(allOpts, opts, settingsDescriptions);
	}

	/**
	 * Mirrors updateSettingsOptions for the SeqVar platform model and stores the checked labels as
	 * the SNV settings options.
	 */
	public void updateSnvSettingsOptions() {
		List<String> opts = new ArrayList<>();
		List<String> allOpts = new ArrayList<>();
		Map<String, String> settingsDescriptions = new HashMap<>();
		for (ProcTypeModel proc : getSnvPlatformModel().procTypes.values()) {
			boolean used = proc.isEnabled();
			boolean template = proc.isTemplate();
			if (used || !template) {
				allOpts.add(proc.getLabel());
				settingsDescriptions.put(proc.getLabel(), proc.getDescription());

				if (proc.isEnabled()) {
					opts.add(proc.getLabel());
				}
			}
		}
		getSampleType().setSnvSettingsOptions(opts);
		System.err.println("snv setting options: " + opts);
		snvProcessingSettingsPanel.setOptions(allOpts, opts, settingsDescriptions);
	}

	/**
	 * Is called when processing types are edited elsewhere and rebuilds both processing-type boxes
	 * from the current platform models.
	 */
	public void processingTypesChanged() {
		populateSettings();
		populateSnvSettings();
	}

	private void showManufacturerSelectionComp(boolean visible) {
		manufacturerCbx.setVisible(visible);
		manufacturerLbl.setVisible(visible);
	}

	private void showPlatformSelectionComp(boolean visible) {
		platformCbx.setVisible(visible);
		arrayTypeLbl.setVisible(visible);
	}

	/**
	 * Fills the assay combo for one manufacturer. The list found under
	 * "organism/build/manufacturer" is narrowed by FileProcessingTypes to the assays allowed for
	 * the selected CNV data type. If nothing remains, the combo is disabled and the model's
	 * platform becomes "" so no stale assay stays stored. If any argument is empty, the assay
	 * widgets are hidden and only the settings are refreshed.
	 */
	private void populatePlatforms(final String mfgr, final String organism, final String build) {
		platformCbx.setEnabled(true);
		if (!isEmpty(mfgr) && !isEmpty(organism) && !isEmpty(build)) {
			if (shouldHideManuAssay(getDataType())) {
				showPlatformSelectionComp(false);
			} else {
				showPlatformSelectionComp(true);
			}

			List<String> platforms = platformsByManufacturer
					.get(organism + "/" + build + "/" + mfgr);

			List<String> restrictedListOfArrayTypes = JavaConversions.seqAsJavaList(FileProcessingTypes.getRestrictedListOfArrayTypes(
					getDataType(),
					JavaConversions.asScalaIterable(platforms)));
			platformCbx.setModel(new DefaultComboBoxModel<String>(restrictedListOfArrayTypes.toArray(new String[restrictedListOfArrayTypes
					.size()])));

			// Selecting index 0 fires the platform combo's action listener, which writes the assay
			// into the model and rebuilds the settings list.
			if (restrictedListOfArrayTypes.size() > 0) {
				platformCbx.setSelectedIndex(0);
			} else {
				platformCbx.setSelectedIndex(-1);
				platformCbx.setEnabled(false);
				getSampleType().setPlatform("");
			}
		} else {
			showPlatformSelectionComp(false);
			populateSettings();
		}
	}

	private static boolean isEmpty(String str) {
		return str == null || str.equals("");
	}

	/**
	 * Builds the CNV processing-type checklist from the current platform model. Processing types
	 * tied to a different file processing type are skipped. A template type appears only when it
	 * is already selected; a non-template type always appears. Names selected in the model that no
	 * longer match any shown type are collected in "deleted" and pruned from the model.
	 */
	private void populateSettings() {
		if (getSampleType() == null) {
			return;
		}
		List<NamedProperty> props = new ArrayList<>();

		List<String> opts = getSampleType().getSettingsOptions();

		if (getPlatformModel() != null) {
			Set<String> deleted = new HashSet<>();
			deleted.addAll(opts);

			final List<ProcTypeModel> models = new ArrayList<>(getPlatformModel().procTypes.values());
			for (final ProcTypeModel proc : models) {
				// A processing type bound to a file processing type applies only when its name
				// matches the type's CNV data type, ignoring case.
				if (proc.getFileProcType() != null) {
					if (!getSampleType().getDataType()
							.equalsIgnoreCase(proc.getFileProcType().getName())) {
						continue;
					}
				}
				final String x = proc.getLabel();
				final String d = proc.getDescription();
				boolean selected = opts.contains(x);
				boolean isTemplate = proc.isTemplate();
				if (selected || !isTemplate) {
					NamedProperty<Boolean> prop = new NamedProperty<Boolean>(x,
							selected) {
						@Override
						public String getDescription() {
							return d;
						}
					};
					deleted.remove(x);
					props.add(prop);
				}
			}

			// Pruning happens only while allowUpdate is true, so merely loading a type into the
			// widgets never rewrites its stored options. For example, opts [A, B] with only A
			// still offered saves [A].
			if (allowUpdate && deleted.size() > 0) {
				// Some settings have been removed. Remove them from the model as well
				List<String> newOpts = new ArrayList<>();
				for (String opt : opts) {
					if (!deleted.contains(opt)) {
						newOpts.add(opt);
					}
				}
				this.getSampleType().setSettingsOptions(newOpts);
			}
		}

		// A fresh property array is built on every call and each property gets a weak listener, so
		// properties from an earlier call no longer write into the model once the box drops them.
		processingTypesBox.setProperties(allSettingsProps = props.toArray(new
				NamedProperty[props.size()]));
		for (NamedProperty<Boolean> p : allSettingsProps) {
			p.addWeakListener(settingsListener);
		}

		processingTypesBox.setEditable(isAdmin && cnvCheckBox.isSelected());
	}

	/**
	 * Matches populateSettings for the SeqVar platform, but without the file-processing-type
	 * filter. It always enables the box and leaves editing to admins when SeqVar is checked.
	 */
	private void populateSnvSettings() {
		if (getSampleType() == null) {
			return;
		}
		List<NamedProperty> props = new ArrayList<>();

		List<String> opts = getSampleType().getSnvSettingsOptions();

		if (getSnvPlatformModel() != null) {
			Set<String> deleted = new HashSet<>();
			deleted.addAll(opts);

			final List<ProcTypeModel> models = new ArrayList<>(getSnvPlatformModel().procTypes.values());
			for (final ProcTypeModel proc : models) {
				final String x = proc.getLabel();
				final String d = proc.getDescription();
				boolean selected = opts.contains(x);
				boolean isTemplate = proc.isTemplate();
				if (selected || !isTemplate) {
					NamedProperty<Boolean> prop = new NamedProperty<Boolean>(x,
							opts.contains(x)) {
						@Override
						public String getDescription() {
							return d;
						}
					};
					deleted.remove(x);
					props.add(prop);
				}
			}

			if (allowUpdate && deleted.size() > 0) {
				// Some settings have been removed. Remove them from the model as well
				List<String> newOpts = new ArrayList<>();
				for (String opt : opts) {
					if (!deleted.contains(opt)) {
						newOpts.add(opt);
					}
				}
				this.getSampleType().setSnvSettingsOptions(newOpts);
			}
		}

		snvProcessingTypesBox.setProperties(allSnvSettingsProps = props.toArray(new
				NamedProperty[props.size()]));
		for (NamedProperty<Boolean> p : allSnvSettingsProps) {
			p.addWeakListener(snvSettingsListener);
		}
		snvProcessingTypesBox.setEnabled(true);
		snvProcessingTypesBox.setEditable(isAdmin && snvCheckBox.isSelected());
	}

	private void initializeProcessingSettings() {
		populateSettings();
	}

	/**
	 * When both organism and build are set, manufacturers are filtered by organism and build only
	 * if the data-type combo has entries. Otherwise they are loaded with nulls, which hides the
	 * manufacturer and assay widgets.
	 */
	private void organismChanged(final String organism, final String build) {
		if (!isEmpty(organism) && !isEmpty(build)) {
			dataTypeCbx.setVisible(true);
			dataTypeCbx.setEnabled(true);
			if (dataTypeCbx.getModel().getSize() > 0) {
				// only populate again if there are data types to filter out that data type
				populateManufacturerCbx(organism, build);
			} else {
				populateManufacturerCbx(null, null);
			}
		} else {
			dataTypeCbx.setVisible(false);
			populateManufacturerCbx(organism, build);
		}

	}

	/**
	 * If the organism or build are null we don't load the
	 * manufacturer or platforms. This will happen if the there are no CNV data types allowed for
	 * this sample type.
	 **/
	private void populateManufacturerCbx(String organism, String build) {
		// Both dependent combos are cleared first so that no manufacturer or assay from the
		// previous organism or build survives. The assay combo stays disabled until
		// populatePlatforms enables it.
		manufacturerCbx.removeAllItems();
		manufacturerCbx.setEnabled(true);

		platformCbx.removeAllItems();
		platformCbx.setEnabled(false);

		if (!isEmpty(organism) && !isEmpty(build)) {
			description.setVisible(true);
			contentPanel.setVisible(true);
			dataTypeCbx.setVisible(true);

			if (shouldHideManuAssay(getDataType())) {
				showManufacturerSelectionComp(false);
			} else {
				showManufacturerSelectionComp(true);
			}

			// The manufacturers offered are those listed for the selected data type that also
			// exist for this organism and build. For example, data-type manufacturers [M1, M2, M3]
			// and build manufacturers [M2, M3, M4] leave [M2, M3].
			if (dataTypeCbx.getSelectedItem() != null) {
				List<String> manufacturers = manufacturersByOrgBuild.get(organism
						+ "/" + build);
				Map<String, List<String>> mfgsByDataType = dataTypeToMfgsRef.get();
				// create array list so we can possibly drop elements
				ArrayList<String> specificManufactures = new ArrayList<String>(mfgsByDataType
						.get(dataTypeCbx.getSelectedItem().toString()));
				if (!specificManufactures.isEmpty()) {
					Iterator<String> iter = specificManufactures.iterator();
					while (iter.hasNext()) {
						String manufacturer = iter.next();
						if (!manufacturers.contains(manufacturer)) {
							iter.remove();
						}
					}
				}
				manufacturerCbx.setModel(new DefaultComboBoxModel<String>(specificManufactures
						.toArray(new String[specificManufactures.size()])));
				// The first manufacturer is selected and its assays are loaded at once. With no
				// manufacturer left, the manufacturer widgets are hidden and populatePlatforms
				// runs with a null manufacturer, which only refreshes the settings.
				if (specificManufactures.size() > 0) {
					manufacturerCbx.setSelectedIndex(0);
					populatePlatforms(specificManufactures.get(0), organism, build);
				} else {
					manufacturerCbx.setSelectedIndex(-1);
					showManufacturerSelectionComp(false);
					populatePlatforms(null, organism, build);
				}
			} else {
				showManufacturerSelectionComp(false);
				populatePlatforms(null, organism, build);
			}

		} else {
			dataTypeCbx.setVisible(false);
			showManufacturerSelectionComp(false);
			contentPanel.setVisible(false);
			description.setVisible(false);
			populatePlatforms(null, organism, build);
		}
	}

	/**
	 * These four data types need no manufacturer or assay, so their selection widgets are hidden.
	 * The comparison uses the constant first, so an empty selection simply returns false.
	 */
	private boolean shouldHideManuAssay(String selectedDataType) {
		return BAMMultiscaleFileType$.MODULE$.NAME().equals(selectedDataType) ||
				OgmVcfFileType$.MODULE$.NAME().equals(selectedDataType) ||
				OgmBamMsrFileType$.MODULE$.NAME().equals(selectedDataType) ||
				OgmBamSelfRefFileType$.MODULE$.NAME().equals(selectedDataType);
	}

	/**
	 * Offers the SeqVar data types available for the selected build and then narrows them by the
	 * type's sample class.
	 */
	private String[] getAllowedSnvDataTypes() {
		String[] snvDataTypesForBuild = snvPlatPanel.dataTypesForBuild(getBuild());
		String sampleClass = getSampleType().getSampleClass();
		return SNVProcessingTypes.allowedDataTypes(sampleClass, snvDataTypesForBuild);
	}

	/**
	 * Rebuilds the SeqVar data-type combo. It can be edited only when SeqVar is checked, the user
	 * may edit the type, the type has no samples yet and at least one data type exists. An
	 * existing SNV type is kept when it is still offered and otherwise left unselected. Without
	 * one, the first enabled entry is chosen and stored. For example, dts [A, G, C] with G
	 * disabled and no current value selects A.
	 */
	private void populateSnvDataTypeCbx() {
		String[] dts = getAllowedSnvDataTypes();
		snvDataTypeCbx.setModel(new DefaultComboBoxModel(dts));

		boolean enable = snvCheckBox.isSelected() && hasEditPermissions(getSampleType()) && selectedSampleCount == 0 && dts.length > 0;
		snvDataTypeCbx.setEnabled(enable);
		if (dts.length > 0) {
			final SampleTypeModel t = getSampleType();
			List<String> enabledDts = getEnabledSnvItems(dts);
			snvDataTypeCbx.setEnabledItems(enabledDts);
			// keep existing value if it's available otherwise set to first
			String snvType = t.getSNVDataType();
			if (!isEmpty(snvType)) {
				boolean found = false;
				for (int i = 0; i < snvDataTypeCbx.getModel().getSize(); i++) {
					String v = snvDataTypeCbx.getModel().getElementAt(i);
					if (snvType.equals(v)) {
						found = true;
						break;
					}
				}
				if (found) {
					snvDataTypeCbx.setSelectedItem(snvType);
					getSampleType().setSNVDataType(snvType);
				} else {
					snvDataTypeCbx.setSelectedIndex(-1);
				}
			} else {
				int firstAvailable = -1;
				for (int i = 0; i < dts.length; i++) {
					if (enabledDts.contains(dts[i])) {
						firstAvailable = i;
						break;
					}
				}
				snvDataTypeCbx.setSelectedIndex(firstAvailable);
				if (firstAvailable >= 0) {
					getSampleType().setSNVDataType(dts[firstAvailable]);
				}
			}
		} else {
			// If there are no data types allowed, make sure the existing selected index is unset and that the model is updated
			snvDataTypeCbx.setSelectedItem(null);
			getSampleType().setSNVDataType(null);
		}
	}

	/**
	 * The GxA cyto processing type stays enabled only when the type has no CNV data type or is
	 * itself a GxA cyto array. Every other entry is always enabled.
	 */
	private List<String> getEnabledSnvItems(String[] allowedSnvDataTypes) {
		List<String> result = new ArrayList<>();
		boolean isGxACytoNirvanaEnabled = getSampleType().getDataType().isEmpty() || getSampleType().isGxaCytoArray();
		for (String snvDataType : allowedSnvDataTypes) {
			if (!GxACytoNirvanaProcessingType.NAME().equals(snvDataType) || isGxACytoNirvanaEnabled) {
				result.add(snvDataType);
			}
		}
		return result;
	}

	/**
	 * SV data types are offered only for the two OGM sample classes, and then only the single
	 * Bionano SV processing type.
	 */
	private String[] getSvDataTypes() {
		if (!getSampleType().isOgmSampleClass() && !getSampleType().isOgmOnlySampleClass()) {
			return new String[] {};
		}
		return new String[] { BionanoSvProcessingType.NAME() };
	}

	/**
	 * Follows populateSnvDataTypeCbx with the same enable rule, but always stores the first entry,
	 * or null when there are none, in the model.
	 */
	private void populateSvDataTypeCbx() {
		String[] dts = getSvDataTypes();
		svDataTypeCbx.setModel(new DefaultComboBoxModel(dts));
		boolean enable = svCheckBox.isSelected() && hasEditPermissions(getSampleType()) && selectedSampleCount == 0 && dts.length > 0;
		svDataTypeCbx.setEnabled(enable);
		if (dts.length > 0) {
			svDataTypeCbx.setSelectedItem(0);
			getSampleType().setSvDataType(dts[0]);
		} else {
			svDataTypeCbx.setSelectedItem(-1);
			getSampleType().setSvDataType(null);
		}
	}

	/**
	 * Copies the selection model's elements into a new list, so callers can loop over it while the
	 * combo's own list is changed.
	 */
	private List<SampleTypeModel> getAllSampleTypes() {
		List<SampleTypeModel> result = new ArrayList<>();
		for (int i = 0; i < sampleTypeSelectionModel.getSize(); ++i) {
			result.add(sampleTypeSelectionModel.getElementAt(i));
		}
		return result;
	}

	/**
	 * Must run after initResources. It builds the organism model from orgBuildMap and loads one
	 * SampleTypeModel per stored name into the selection model. Each model gets the dirty listener
	 * as a weak listener.
	 */
	private void initModels() {

		String[] orgs = orgBuildMap.keySet().toArray(new String[0]);
		orgModel = new DefaultComboBoxModel<>(orgs);
		String[] names = allSampleTypes;
		for (String name : names) {

			final SampleTypeModel t = SampleTypeModel.getSampleType(name);
			sampleTypeSelectionModel.addElement(t);
			t.addWeakListener(sampleTypeModelListener);
		}
	}

	/**
	 * Runs on the worker thread of onSelect. Region lists for each organism/build pair are loaded
	 * in parallel on the shared thread pool while the manufacturer and assay maps are filled from
	 * the nested resource map. The loop then waits for every region future in turn. Finally, both
	 * data-type maps are built.
	 */
	private void initResources() {
		final Logger logger = Logger.getLogger(getClass().getPackage().getName());
		allSampleTypes = SampleType.listNames(NexusUser.user().systemDataStore());
		NexusResources resources = new NexusResources(NexusUser.user().resourceStore());
		orgBuildMap = resources.getOrganismBuildMap();
		scala.collection.immutable.Map<String, scala.collection.immutable.Map<String, scala.collection.immutable.Map<String, IndexedSeq<String>>>> platformsMap = resources.getPlatformsMap();

		logger.log(Level.INFO, "Using new API to get manufacturer and platforms from resources");
		Set<String> orgs = JavaConversions.asJavaSet(platformsMap.keySet());
		final Map<String, Future<RegionList[]>> regionListFuts = new HashMap<>();
		final Map<String, Future<String>> futs = new HashMap<>();
		for (final String org : orgs) {
			scala.collection.immutable.Map<String, scala.collection.immutable.Map<String, IndexedSeq<String>>> buildsMap = platformsMap.get(org).get();

			Set<String> builds = JavaConversions.asJavaSet(buildsMap.keySet());
			for (String build : builds) {
				// An organism O with build B gives the key "O/B". Adding a manufacturer M gives
				// "O/B/M", which populatePlatforms and populateManufacturerCbx look up later.
				final String orgBuildKey = org + "/" + build;

				final Future<RegionList[]> regionFuture = BdExecutorUtils.threadPool
						.submit(new Callable<RegionList[]>() {

							@Override
							public RegionList[] call() {
								return RegionManager.getInstance().getRegionLists(org,
										build);
							}
						});
				regionListFuts.put(orgBuildKey, regionFuture);

				scala.collection.immutable.Map<String, IndexedSeq<String>> manufacturesMap = buildsMap.get(build).get();
				List<String> manufacturers = JavaConversions.asJavaList(manufacturesMap.keySet().toList());
				manufacturersByOrgBuild.put(orgBuildKey, manufacturers);

				for (String manufacturer : manufacturers) {
					List<String> platforms = JavaConversions.asJavaList(manufacturesMap.get(manufacturer).get());
					final String mfgKey = orgBuildKey + "/" + manufacturer;
					platformsByManufacturer.put(mfgKey, platforms);
				}
			}
		}

		for (Map.Entry<String, Future<String>> ent : futs.entrySet()) {
			String desc = BdExecutorUtils.get(ent.getValue());
			if (desc != null) {
				settingsDescriptions.put(ent.getKey(), desc);
			}
		}
		// BdExecutorUtils.get blocks until each future completes, so regionListsByOrgBuild is
		// complete before the models are built on the event thread.
		for (Map.Entry<String, Future<RegionList[]>> ent : regionListFuts.entrySet()) {
			regionListsByOrgBuild.put(ent.getKey(), Arrays.asList(BdExecutorUtils.get(ent.getValue())));
		}

		updateDataTypeToMfgsMap();
		updateSampleClassToDataTypesMap();
	}

	/**
	 * On the first call with both platform panels ready, resources load in the background and
	 * finishUp builds the models and widgets on the event thread, then registers every type with
	 * the attribute panel. The progress bar added here is removed by removeAll in initComponents.
	 * If a platform panel is not ready yet, nothing starts and needsInit stays true, so the next
	 * call tries again.
	 */
	public void onSelect() {
		if (needsInit) {
			JProgressBar progress = new JProgressBar();
			progress.setIndeterminate(true);
			add(progress, BorderLayout.SOUTH);
			if (snvPlatPanel.initDone() && platPanel.initDone()) {
				needsInit = false;
				new BdSwingxWorker<Object, Object>(false) {

					protected void finishUp(boolean cancelled) {
						initModels();
						initComponents();
						for (int i = 0; i < sampleTypeSelectionModel.getSize(); ++i) {
							SampleTypeModel st = sampleTypeSelectionModel.getElementAt(i);
							factorPanel.addToCards(st);
						}

						checkButtons();
						if (taskQueues != null) {
							taskQueues.enableButtons();
						}
						initDone = true;
					}

					@Override
					protected Object compute(ProgressDone progress) {
						initResources();
						return null;
					}

				}.start(false);
			}
		}
		// Each later visit refreshes region lists, custom VCF columns, the sample counts of the
		// selected type and the gene panel view. It also recounts processed samples for the
		// current processing type when one exists.
		if (initDone) {
			checkRegions();
			updateAllCustomVcfColumns();
			SampleTypeModel stm = (SampleTypeModel) sampleTypeCbx.getSelectedItem();
			if (stm != null) {
				checkSelectedSamples(stm.getLabel());
				checkButtons();
				genePanelPanel.showSampleType(stm);
				if (procTypes != null) {
					if (procTypes.getProcessingType() != null) {
						checkProcSettings(procTypes.getProcessingType());
					}
				}
			}
		}
	}

	/**
	 * Like the other update methods, this writes a widget value into the selected model only while
	 * allowUpdate is true. Values pushed into the widgets by sampleSelectionHandler therefore
	 * never echo back as edits.
	 */
	private void updateOrganism() {
		if (allowUpdate) {
			getSampleType().setOrganism(this.getOrganism());
		}
	}

	private void updateBuild() {
		if (allowUpdate) {
			getSampleType().setBuild(this.getBuild());
		}
	}

	/**
	 * An empty manufacturer selection is ignored, so clearing the combo during repopulation does
	 * not erase the stored manufacturer.
	 */
	private void updateManufacturer() {
		if (allowUpdate) {
			String selectedManufacturer = getManufacturer();
			if (!isEmpty(selectedManufacturer)) {
				getSampleType().setManufacturer(selectedManufacturer);
			}
		}
	}

	/**
	 * Looks up the CNV platform under the key "organism/build/manufacturer/assay", using "" for
	 * any unset part.
	 */
	private PlatformModel getPlatformModel() {
		String platform = getOrganism() + "/" + getBuild() + "/" + getManufacturer() + "/" + getPlatform();
		if (platPanel != null) {
			return platPanel.getPlatformModel(platform);
		}
		System.err.println("platform: " + platform);
		return null;
	}

	private PlatformModel getSnvPlatformModel() {
		if (snvPlatPanel != null) {
			return snvPlatPanel.getPlatformModel(getOrganism(), getBuild(), getSnvDataType());
		}
		return null;
	}

	/**
	 * As with the manufacturer, an empty assay selection leaves the model's platform unchanged.
	 */
	private void updatePlatform() {
		if (allowUpdate) {
			String selectedPlatform = getPlatform();
			if (!isEmpty(selectedPlatform)) {
				getSampleType().setPlatform(selectedPlatform);
			}
		}
	}

	private void updateSnvDataType() {
		if (allowUpdate) {
			String selectedDataType = getSnvDataType();
			if (!isEmpty(selectedDataType)) {
				getSampleType().setSNVDataType(selectedDataType);
			}
		}
	}

	private void updateSvDataType() {
		if (allowUpdate) {
			String selected = getSelectedSvDataType();
			if (!isEmpty(selected)) {
				getSampleType().setSvDataType(selected);
			}
		}
	}

	private void updateExternalDataType() {
		if (allowUpdate) {
			getSampleType().setExternalDataType(getExternalDataType());
		}
	}

	/**
	 * Changing the CNV data type also resets the type's probes plot preference to that type's
	 * default, so the preference matches the new data type.
	 */
	private void updateDataType() {
		if (allowUpdate) {
			String selectedDataType = getDataType();
			if (!isEmpty(selectedDataType)) {
				SampleTypeModel st = getSampleType();
				st.setDataType(selectedDataType);
				st.getAdminPrefTree().setProbesPlotState(st.getDefaultProbesPlotState());
			}
		}
	}

	/**
	 * Recomputes which SeqVar entries are enabled after a CNV change. If the current SeqVar choice
	 * has just become disabled, the selection is cleared and the model's SNV type is set to "".
	 */
	private void ensureGxaConsistency() {
		ComboBoxModel<String> snvDataTypeCbxModel = snvDataTypeCbx.getModel();
		String prevSelected = (String) snvDataTypeCbxModel.getSelectedItem();
		String[] items = new String[snvDataTypeCbxModel.getSize()];
		for (int i = 0; i < items.length; i++) {
			items[i] = snvDataTypeCbxModel.getElementAt(i);
		}

		List<String> enabledItems = getEnabledSnvItems(items);
		snvDataTypeCbx.setEnabledItems(enabledItems);

		if (prevSelected != null && !enabledItems.contains(prevSelected)) {
			snvDataTypeCbxModel.setSelectedItem(null);
			getSampleType().setSNVDataType("");
		}
	}

	private void updateSettings() {
		if (allowUpdate) {
			getSampleType().setSettings(getSettings());
			getSampleType().setSettingsOptions(processingSettingsPanel
					.getSettingsOptions());
		}
	}

	private void updateSnvSettings() {
		if (allowUpdate) {
			getSampleType().setSnvSettings(getSettings());
			getSampleType().setSettingsOptions(processingSettingsPanel
					.getSettingsOptions());
		}
	}

	/**
	 * Returns null while the selection model is empty. Methods reached from checkButtons or the
	 * selection handler check for null first; many listeners assume a type is selected.
	 */
	public SampleTypeModel getSampleType() {
		return (SampleTypeModel) sampleTypeCbx.getSelectedItem();
	}

	/**
	 * These getters turn "no selection" into "", so key building and equals comparisons on their
	 * results never see null.
	 */
	private String getExternalDataType() {
		Object value = importerCbx.getSelectedItem();
		return value == null ? "" : (String) value;
	}

	private String getDataType() {
		Object value = dataTypeCbx.getSelectedItem();
		return value == null ? "" : (String) value;
	}

	private String getOrganism() {
		Object value = orgCbx.getSelectedItem();
		return value == null ? "" : (String) value;
	}

	/**
	 * Takes the last human build in orgBuildMap as the newest. It relies on the human entry
	 * existing and holding at least one build.
	 */
	private String getLatestHumanBuild() {
		List<String> humanBuilds = orgBuildMap.get(SimpleOrganismInfo$.MODULE$.HUMAN());
		String latestBuild = humanBuilds.get(humanBuilds.size() - 1);
		return latestBuild;

	}

	/**
	 * Builds the default preload for a new type from the region lists cached for "human/build".
	 * The other preload parts are null or empty.
	 */
	private SampleTypeModel.PreloadParameters getDefaultHumanPreload(String build) {
		final String latestHumanOrgBuildKey = makeOrgBuildKey(SimpleOrganismInfo$.MODULE$.HUMAN(), build);
		List<RegionList> regions = regionListsByOrgBuild.get(latestHumanOrgBuildKey);
		return new SampleTypeModel.PreloadParameters(
				null,
				Collections.<String> emptyList(),
				regions.toArray(new RegionList[0]),
				Collections.EMPTY_LIST);
	}

	private String getBuild() {
		Object value = buildCbx.getSelectedItem();
		return value == null ? "" : (String) value;
	}

	private String getManufacturer() {
		Object value = manufacturerCbx.getSelectedItem();
		return value == null ? "" : (String) value;
	}

	private String getPlatform() {
		Object value = platformCbx.getSelectedItem();
		return value == null ? "" : (String) value;
	}

	private boolean getIncludeChrM() {
		return chrMCheckbox.isSelected();
	}

	private boolean shouldRunHrd() {
		return hrdCheckbox.isSelected();
	}

	private String getSnvDataType() {
		Object value = snvDataTypeCbx.getSelectedItem();
		return value == null ? "" : (String) value;
	}

	private String getSelectedSvDataType() {
		Object value = svDataTypeCbx.getSelectedItem();
		return value == null ? "" : (String) value;
	}

	private String getSettings() {
		Object value = settingsCbx.getSelectedItem();
		return value == null ? "" : (String) value;
	}

	/**
	 * Recomputes enabled and visible state across the panel. Add, edit, copy and the tabs depend
	 * on there being any type at all. Structural fields lock once the selected type has samples,
	 * so the build, data types, manufacturer, assay and chrM setting cannot change under existing
	 * data. Test type stays editable, and the task queue combo is enabled only for admins.
	 */
	private void checkButtons() {
		boolean enable = sampleTypeSelectionModel.getSize() > 0;
		minusButton.setEnabled(enable);
		edit.setEnabled(enable);
		sampleTypeCbx.setEnabled(enable);
		copyButton.setEnabled(enable);

		midPanel.setVisible(enable);
		tabs.setVisible(enable);

		if (getSampleType() == null) {
			return;
		}
		SampleTypeModel st = getSampleType();
		boolean canEdit = hasEditPermissions(st) ? true : false;
		minusButton.setEnabled(canEdit && enable && selectedSampleCount == 0);
		edit.setEnabled(canEdit && enable && selectedSampleCount == 0);

		buildCbx.setEnabled(canEdit && selectedSampleCount == 0);
		taskQueueCbx.setEnabled(isAdmin ? true : false);

		// Each analysis checkbox is also limited by whether the type's sample class allows that
		// analysis at all.
		cnvCheckBox.setEnabled(st.selectableCNV() && canEdit && selectedSampleCount == 0);
		snvCheckBox.setEnabled(st.selectableSeqVar() && canEdit && selectedSampleCount == 0);
		svCheckBox.setEnabled(st.selectableSv() && canEdit && selectedSampleCount == 0);

		boolean hasCNV = cnvCheckBox.isSelected();

		dataTypeCbx.setEnabled(hasCNV && canEdit && selectedSampleCount == 0);
		importerCbx.setEnabled(canEdit && selectedSampleCount == 0);
		manufacturerCbx.setEnabled(hasCNV && canEdit && selectedSampleCount == 0);
		platformCbx.setEnabled(hasCNV && canEdit && selectedSampleCount == 0);
		testTypeCbx.setEnabled(canEdit);
		chrMCheckbox.setEnabled(canEdit && selectedSampleCount == 0);
		// The scar checkbox can always be switched on by an editor. Once it is on for a type whose
		// samples already carry scar data, it can no longer be switched off. It is shown only for
		// oncology test types.
		hrdCheckbox.setEnabled(canEdit && (!hrdCheckbox.isSelected() || !sampleTypesWithHrd.contains(st.getLabel())));
		hrdCheckbox.setVisible(st.getTestType() == SampleTestType.ONCOLOGY);

		boolean isDataTypeValid = dataTypeCbx.getSelectedItem() != null;
		String dataType = (String) dataTypeCbx.getSelectedItem();
		boolean isBam = isDataTypeValid && dataType.startsWith("BAM ");
		// A custom CNV file type with an empty bAllFreqColumn counts as copy-number-only, and so
		// does an Agilent copy-number-only type. Both hide the SNP threshold widgets.
		boolean isCustomCNOnly = st.isCustom(dataType) && CustomFileType.getByName(dataType).bAllFreqColumn().isEmpty();
		boolean isAgilentCNOnly = isDataTypeValid && st.isAgilentCNOnly();
		boolean showSnp = !isCustomCNOnly && !isAgilentCNOnly;
		qcThresholdComponents.forEach(c -> c.setEnabled(hasCNV && canEdit));
		bamOnlyComponents.forEach(c -> c.setVisible(isBam));
		snpComponents.forEach(c -> c.setVisible(showSnp));

		snvDataTypeCbx.setEnabled(snvCheckBox.isSelected() && canEdit && selectedSampleCount == 0);
		svDataTypeCbx.setEnabled(svCheckBox.isSelected() && canEdit && selectedSampleCount == 0);

		// Clearing the preferred size first makes Swing recompute it from the current labels. The
		// width is then raised to at least 300, so long names widen the combo and short ones do
		// not shrink it.
		sampleTypeCbx.setPreferredSize(null);
		Dimension dim = sampleTypeCbx.getPreferredSize();
		dim.width = Math.max(dim.width, 300);
		sampleTypeCbx.setPreferredSize(dim);
		topPanel.revalidate();

		// Copying is allowed only for a saved, clean type, so a copy never picks up unsaved edits.
		copyButton.setEnabled(canEdit && !st.isDirty());
		st.tableModel.setEditable(isAdmin);
		st.prefs.setEditable(isAdmin);
		st.pdfReportPanel.setEditable(canEdit);
		st.templateReportPanel.setEditable(canEdit);
		workflowStagePanel.setEditable(canEdit);
		eventClassificationPanel.setEditable(canEdit);
		eventClassificationPanel.setClassificationRuleEditable(canEdit);
		checkRuleDefinitionPanel(canEdit, st);
		guidelineVariantsPanel.updatePanelContent(st);
		confirmButton.setVisible(canEdit || isAdmin);
		cancelButton.setVisible(canEdit || isAdmin);
		factorPanel.checkFactorButtons();

	}

	/**
	 * Expects the rule panel to exist already, since sampleSelectionHandler creates it before
	 * checkButtons runs for a selected type.
	 */
	private void checkRuleDefinitionPanel(boolean canEdit, SampleTypeModel st) {
		RuleDefinitionPanel rdp = ruleDefs.get(st);
		rdp.setEditable(canEdit);
		rdp.checkSamplesForSelectedRule();
	}

	/**
	 * Rebuilds the build combo for the selected organism. When the type has no build yet, a blank
	 * first entry is added and selected. For example, builds [B1, B2] with an empty stored build
	 * give ["", B1, B2] with "" selected, so no build is chosen silently.
	 */
	private void updateBuildCombo() {
		final String org = this.orgCbx.getSelectedItem().toString();
		String[] builds = orgBuildMap.get(org).toArray(new String[0]);
		final String build0;
		if (getSampleType() == null || getSampleType().getBuild().equals("")) {
			String[] withBlank = new String[builds.length + 1];
			withBlank[0] = "";
			System.arraycopy(builds, 0, withBlank, 1, builds.length);
			builds = withBlank;
			build0 = getSampleType() == null ? builds[0] : getSampleType().getBuild();
		} else {
			build0 = getSampleType() == null ? builds[0] : getSampleType().getBuild();
		}
		buildCbx.setModel(new DefaultComboBoxModel<String>(builds));
		buildCbx.setSelectedItem(build0);
	}

	/**
	 * Creates and caches the rule panel on first use and refreshes its edit permission on every
	 * call.
	 */
	private RuleDefinitionPanel getRuleDefintionPanel(SampleTypeModel st) {
		RuleDefinitionPanel result = ruleDefs.get(st);
		if (result == null) {
			result = new RuleDefinitionPanel(st);
			ruleDefs.put(st, result);
		}
		result.setEditable(hasEditPermissions(st));
		return result;
	}

	private String notNullString(Object s) {
		return s == null ? "" : s.toString();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private JComboBox<String> createPlatformCombo(DefaultComboBoxModel<String> model) {
		final JComboBox<String> result = new JComboBox<>(model != null ? model
				: new DefaultComboBoxModel());
		return result;
	}

	/**
	 * Creates every widget and listener and must run once the models exist. The combos are created
	 * before the listeners that call between them are attached. orgAction then runs once to fill
	 * the build and data-type chain. Finally, the initial type is selected and the selection
	 * handler is called directly, so the widgets show a type even when the selection did not
	 * change.
	 */
	private void initComponents() {
		// Also removes the progress bar that onSelect added, since the whole layout is rebuilt
		// here.
		removeAll();

		workflowStagePanel = new WorkflowStagePanel(frame);
		eventClassificationPanel = new EventClassificationPanel(frame);
		eventClassificationPanel.populate();
		reportsPanel = new JPanel(new BorderLayout());

		guidelineVariantsPanel = new GuidelineVariantsPanel(NexusUser.user(), isAdmin);
		ruleDefinitionPanels = new JPanel(new BorderLayout());
		prefsPanel = new JPanel(new BorderLayout());

		final Color bg = getBackground();
		topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		midPanel = new JPanel(new MigLayout());
		qcPanel = new JPanel();

		topPanel.setBackground(bg);

		manufacturerCbx = createPlatformCombo(null);
		manufacturerCbx.setToolTipText("Manufacturer");

		dataTypeCbx = createPlatformCombo(null);
		dataTypeCbx.setToolTipText("CNV Data Type");

		testTypeCbx = createPlatformCombo(null);

		chrMCheckbox = new JCheckBox("Include chrM");
		chrMCheckbox.setBorder(null);
		chrMCheckbox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getSampleType().setIncludeChrM(getIncludeChrM());
			}
		});

		hrdCheckbox = new JCheckBox("Perform Genomic Scar Calculation");
		hrdCheckbox.addActionListener(e -> getSampleType().setRunHrd(shouldRunHrd()));

		snvDataTypeCbx = new ComboWithDisabledItems<>(new String[0]);
		snvDataTypeCbx.setToolTipText("SeqVar Data Type");

		svDataTypeCbx = new JComboBox<>();
		svDataTypeCbx.setToolTipText("SV Data Type");

		importerCbx = new JComboBox<String>(importerCbxModel);
		importerCbx.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateExternalDataType();
			}
		});

		platformCbx = createPlatformCombo(null);
		platformCbx.setToolTipText("Assay Name");

		settingsCbx = new JComboBox<>();
		settingsCbx.setToolTipText("Processing Settings");

		// The type first checks whether its samples carry attributes that the new test type does
		// not allow. The callback receives null when the change is allowed; the test type is then
		// stored and scar calculation is switched off. Otherwise it receives a Pair of offending
		// attribute names and sample names, a dialog lists the samples, and the combo reverts to
		// the stored test type.
		testTypeCbx.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final String value = (String) testTypeCbx.getSelectedItem();
				final SampleTestType type = SampleTestType.fromString(value);
				getSampleType().checkAndModFactorForTestType(type,
						errObj -> {
							Pair errPair = (Pair) errObj;
							if (errPair == null) {
								getSampleType().setTestType(type);
								hrdCheckbox.setSelected(false);
								getSampleType().setRunHrd(false);
							} else {
								Collection<String> offendingFactors = (Collection<String>) errPair.first;
								Collection<String> offendingSamples = (Collection<String>) errPair.second;
								String warningTitle = HtmlUtil.wrap(testTypeFactorExplanation(offendingFactors, value));
								DialogUtil.displayMessageDialog(
										SwingUtilities.getWindowAncestor(SampleTypePanel.this),
										warningTitle,
										StringUtil.separate(offendingSamples, "\n"),
										"Could not change Test Type");
								testTypeCbx.setSelectedItem(getSampleType().getTestType().stringValue);
							}
							return null;
						});
			}
		});

		// Reacts only to a non-blank choice. While loading, with allowUpdate false, it always
		// repopulates. During editing it repopulates only when the choice differs from the stored
		// data type, so reselecting the same value does not reset manufacturer and assay.
		dataTypeCbx.addActionListener(e -> {
			String selected = (String) dataTypeCbx.getSelectedItem();
			if (selected != null && !"".equals(selected.trim())
					&& (!allowUpdate || !getDataType().equals(getSampleType().getDataType()))) {
				updateDataType();
				populateManufacturerCbx(getOrganism(), getBuild());
				ensureGxaConsistency();
			}
		});

		// Both branches store the manufacturer, and updateManufacturer ignores an empty value.
		// Assays are reloaded only for a real manufacturer.
		manufacturerCbx.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String selected = (String) manufacturerCbx.getSelectedItem();
				if (selected == null || "".equals(selected.trim())) {
					updateManufacturer();
				} else {
					updateManufacturer();
					populatePlatforms(getManufacturer(), getOrganism(), getBuild());
				}
			}
		});

		// After the assay is stored and the settings are rebuilt, a new type is checked against
		// the defined platforms. An undefined platform clears the build on a later event-thread
		// pass and then raises a CompletionException on a further pass, so the error appears after
		// the combo has finished its own event handling.
		platformCbx.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				if (!allowUpdate || !getPlatform().equals(getSampleType().getPlatform())) {
					updatePlatform();
					populateSettings();
					if (procTypes != null) {
						procTypes.selectPlatform(getPlatformModel());
					}
				}

				if (platformCbx.getModel().getSize() > 0) {
					Object platformItem = platformCbx.getSelectedItem();
					final String selected = platformItem != null ? platformItem.toString() : "";
					final String build = getBuild();
					if (creationMode
							&& !platPanel
									.platformExists(getOrganism(), build,
											getManufacturer(), selected)) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								buildCbx.setSelectedIndex(-1);
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										throw new CompletionException("The platform " + selected + " is not " +
												"defined for " + build);
									}
								});
							}
						});
					} else {
						updatePlatform();
						populateSettings();
					}

				}
			}
		});

		// The second block repeats the store and rebuild whenever the combo has any entries. In
		// practice the SNV data type and settings are therefore refreshed on every action of a
		// non-empty combo.
		snvDataTypeCbx.addActionListener(e -> {
			if (!allowUpdate || !getSnvDataType().equals(getSampleType().getSNVDataType())) {
				updateSnvDataType();
				populateSnvSettings();
			}
			if (snvDataTypeCbx.getModel().getSize() > 0) {
				updateSnvDataType();
				populateSnvSettings();
			}
		});

		svDataTypeCbx.addActionListener(e -> {
			if (!allowUpdate || !getSelectedSvDataType().equals(getSampleType().getSvDataType())) {
				updateSvDataType();
			}
			if (svDataTypeCbx.getModel().getSize() > 0) {
				updateSvDataType();
			}
		});

		// Starts on the shared buildModel; updateBuildCombo later gives it a fresh model for each
		// organism.
		buildCbx = createPlatformCombo(buildModel);
		buildCbx.setToolTipText("Build");

		orgCbx = createPlatformCombo(orgModel);
		// When no type is selected, human is treated as the stored organism. The build combo and
		// data-type chain are rebuilt while loading, or when the organism really changed.
		ActionListener orgAction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				final String org0 = getSampleType() == null ? SimpleOrganismInfo$.MODULE$
						.HUMAN() : getSampleType().getOrganism();

				if (!allowUpdate || !org0.equals(getOrganism())) {
					updateBuildCombo();
					updateOrganism();
					organismChanged(getOrganism(), getBuild());
				}
			}
		};

		orgCbx.addActionListener(orgAction);
		// When the build changes, an external type only restores its importer choice. Any other
		// type repopulates the CNV, SeqVar and SV combos that its analysis flags turn on, and only
		// when a build is actually selected.
		buildCbx.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {

				final String build0 = getSampleType() == null ? "" : getSampleType()
						.getBuild();
				if (!allowUpdate || !getBuild().equals(build0)) {
					updateBuild();
					SampleTypeModel t = getSampleType();

					if (t != null
							&& t.isExternal()) {
						if (!"".equals(t.getExternalDataType())) {
							importerCbx.setSelectedItem(t
									.getExternalDataType());
						}
					} else {
						if (buildCbx.getSelectedIndex() >= 0) {
							if (getSampleType().getHasCNV()) {
								populateManufacturerCbx(getOrganism(), getBuild());
							}
							if (getSampleType().getHasSNV()) {
								populateSnvDataTypeCbx();
							}
							if (getSampleType().getHasSv()) {
								populateSvDataTypeCbx();
							}
						}
					}
				}
			}
		});

		// Turning CNV off clears the three CNV combos and refreshes the buttons. Turning it on
		// only stores the flag and rechecks GxA consistency.
		cnvCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean selected = cnvCheckBox.isSelected();
				getSampleType().setHasCNV(selected);
				ensureGxaConsistency();
				if (!selected) {
					dataTypeCbx.setSelectedIndex(-1);
					manufacturerCbx.setSelectedIndex(-1);
					platformCbx.setSelectedIndex(-1);
					checkButtons();
				}
			}
		});
		// setSelected on a checkbox does not fire ActionEvents, so these start-up values do not
		// reach any model. The real values are applied in sampleSelectionHandler.
		cnvCheckBox.setSelected(true);

		// Turning SeqVar on rebuilds its data-type combo and stores whatever that leaves selected,
		// or "" when nothing is selected. Turning it off only clears the combo's selection.
		snvCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getSampleType().setHasSNV(snvCheckBox.isSelected());
				boolean selected = snvCheckBox.isSelected();
				if (selected) {
					populateSnvDataTypeCbx();
				}
				if (!selected) {
					snvDataTypeCbx.setSelectedIndex(-1);
				} else {
					Object selSnvDt = snvDataTypeCbx.getSelectedItem();
					getSampleType().setSNVDataType(selSnvDt == null ? "" : selSnvDt.toString());
				}
				checkButtons();
			}
		});
		snvCheckBox.setSelected(false);

		svCheckBox.addActionListener(e -> {
			boolean selected = svCheckBox.isSelected();
			getSampleType().setHasSv(selected);

			if (selected) {
				populateSvDataTypeCbx();

				Object selSvDt = svDataTypeCbx.getSelectedItem();
				getSampleType().setSvDataType(selSvDt == null ? "" : selSvDt.toString());
			} else {
				svDataTypeCbx.setSelectedIndex(-1);
			}
			checkButtons();
		});
		svCheckBox.setSelected(false);

		// Shows the description stored under "organism/build/manufacturer/assay/setting" for the
		// chosen setting. A missing entry gives a null label text.
		settingsCbx.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				updateSettings();
				if (settingsCbx.getSelectedIndex() >= 0) {
					final String sn = settingsCbx.getSelectedItem().toString();
					String descriptionText = settingsDescriptions.get(getOrganism()
							+ "/" + getBuild() + "/" + getManufacturer() + "/" + getPlatform() + "/" + sn);
					description.setText(descriptionText);
				}
			}
		});

		orgCbx.setToolTipText("Organism");

		final JButton plusButton = new JButton(plusIcon);
		minusButton = new JButton(minusIcon);
		plusButton.setToolTipText("Add a new sample type");
		minusButton.setToolTipText("Remove this sample type");

		copyButton = new JButton(copyIcon);
		copyButton.setToolTipText("Copy this sample type");
		edit = new JButton(editIcon);
		edit.setToolTipText("Rename this sample type");

		sampleTypeCbx = new JComboBox<SampleTypeModel>(sampleTypeSelectionModel);
		sampleTypeCbx
				.setMinimumSize(new Dimension(300, sampleTypeCbx.getPreferredSize().height));

		// Adding or removing types refreshes the buttons, so remove, edit and copy disable when
		// the list becomes empty.
		sampleTypeSelectionModel
				.addListDataListener(new javax.swing.event.ListDataListener() {

					@Override
					public void intervalRemoved(
							javax.swing.event.ListDataEvent listDataEvent) {
						checkButtons();
					}

					@Override
					public void intervalAdded(
							javax.swing.event.ListDataEvent listDataEvent) {
						checkButtons();
					}

					@Override
					public void contentsChanged(
							javax.swing.event.ListDataEvent listDataEvent) {

					}
				});
		sampleTypeCbx.setToolTipText("Sample Type");
		sampleTypeCbx.setMinimumSize(new Dimension(300, 10));
		// When an editable combo loses focus with non-empty text, the text is committed as an
		// action. It then reaches the selection model as a String, which renames the current type
		// instead of being lost.
		sampleTypeCbx.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				if (sampleTypeCbx.isEditable()) {
					Component ed = sampleTypeCbx.getEditor().getEditorComponent();
					if (ed instanceof JTextField) {
						JTextField field = (JTextField) ed;
						if (field.getText().length() == 0) {
							return;
						}
						field.postActionEvent();
					}
				}
			}
		});

		// needsSave blocks creation while the current type is dirty. The try/finally resets
		// creationMode even when the dialog or createSampleType throws a CompletionException.
		plusButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				if (!needsSave()) {
					try {
						creationMode = true;
						createNewType();
					} finally {
						creationMode = false;
					}
				}
			}
		});

		// Duplicate names are checked only when the name actually changes, so keeping the same
		// name is accepted.
		edit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				SampleTypeModel st = getSampleType();
				final String label = st.getLabel();
				final String result = RestrictedTextField.showInputDialog(
						javax.swing.SwingUtilities.getWindowAncestor(SampleTypePanel.this),
						"Rename " + label, "New Name:", label);
				if (result != null && result.trim().length() > 0) {
					String err;
					if (!getSampleType().getLabel().equals(result)
							&& (err = validateNewSampleType(result)) != null) {
						JOptionPane.showMessageDialog(SampleTypePanel.this, err,
								"Rename Sample Type", JOptionPane.ERROR_MESSAGE);

					} else {
						st.setLabel(result);
						sampleTypeCbx.repaint();
					}
				}
			}
		});

		final ListSelectionListener listener = new javax.swing.event.ListSelectionListener() {
			SampleTypeModel selected;

			@Override
			public void valueChanged(javax.swing.event.ListSelectionEvent listSelectionEvent) {
				factorPanel.checkFactorButtons();
			}
		};

		// A null event is treated as a selection. Direct calls with null therefore force a full
		// reload of the widgets. The previously selected type is kept so the handler can detach
		// the attribute-table listener from it.
		sampleTypeSelectionListener = new ItemListener() {
			SampleTypeModel selected;

			@Override
			public void itemStateChanged(ItemEvent itemEvent) {
				if (itemEvent == null || itemEvent.getStateChange() == ItemEvent.SELECTED) {
					selected = sampleSelectionHandler(selected, listener);
					checkButtons();
				}
			}
		};

		sampleTypeCbx.addItemListener(sampleTypeSelectionListener);
		// After confirmation, a dirty type's flag is cleared and the Save and Discard buttons are
		// disabled so they do not stay enabled for a type that no longer exists. The type's task
		// queue is released by replacing it with null. The type is then removed from the cards and
		// the list, deleted from storage, and listeners are told.
		minusButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				SampleTypeModel t = ((SampleTypeModel) sampleTypeSelectionModel.getSelectedItem());
				int result = JOptionPane.showConfirmDialog(
						SampleTypePanel.this,
						t.getLabel() + " will be removed. Continue?",
						"Remove Sample Type",
						JOptionPane.OK_CANCEL_OPTION);
				if (result != JOptionPane.OK_OPTION) {
					return;
				}
				if (t.isDirty()) {
					t.isDirty = false;
					cancelButton.setEnabled(false);
					confirmButton.setEnabled(false);
				}
				SampleTypePanel.this.taskQueues.replaceTaskQueue(t.getLabel(), t.getTaskQueue(), null);
				factorPanel.removeFromCards(t);
				sampleTypeSelectionModel.removeElement(t);
				t.delete();
				fireChanged();

			}

		});

		copyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				copySampleType();
			}
		});
		
		// Only admins get the buttons that add, remove, rename and copy types.
		if (isAdmin){
			topPanel.add(plusButton);
			topPanel.add(minusButton);
			topPanel.add(edit);
			topPanel.add(copyButton);
		}
		topPanel.add(sampleTypeCbx);
		topPanel.add(sampleCount);
		topPanel.add(sampleClassLbl);

		platformLabel = new JLabel("Platform");

		snvPlatformLabel = new JLabel("SeqVar Platform");

		final JPanel layoutPanel = new JPanel(new MigLayout("",
				"[grow]", "[grow][grow][grow]"));

		layoutPanel.add(topPanel, "wrap");

		final JPanel buildAndQueueCbxPanel = new JPanel(new MigLayout("",
				"[][]30[][]30[][]10[]",
				"[]7[]"));
		buildAndQueueCbxPanel.add(new JLabel("Build"));
		buildAndQueueCbxPanel.add(buildCbx);
		buildAndQueueCbxPanel.add(new JLabel("Task Queue"));
		// The task queue combo is created here, inside the layout code, and must exist before the
		// selection handler calls updateTaskQueComboModel.
		buildAndQueueCbxPanel.add(taskQueueCbx = new JComboBox(taskQueueCbxModel));
		taskQueueCbx.setSelectedItem("DEFAULT");
		buildAndQueueCbxPanel.add(testTypeLbl);
		buildAndQueueCbxPanel.add(testTypeCbx);
		buildAndQueueCbxPanel.add(hrdCheckbox, "wrap");
		buildAndQueueCbxPanel.add(chrMCheckbox, "skip 1");

		layoutPanel.add(buildAndQueueCbxPanel, "wrap");
		layoutPanel.add(midPanel, "split 3");
		layoutPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		layoutPanel.add(qcPanel, "wrap");

		add(layoutPanel, BorderLayout.NORTH);
		factorPanel = new SampleAttributesPanel(sampleTypeSelectionModel, isAdmin);

		genePanelPanel = new GenePanelPanel(isAdmin);
		genePanelPanel.populate();
		tabs = new Tabview();
		contentPanel = tabs;

		workflowPanel = new JPanel(new BorderLayout());
		workflowPanel.add(workflowStagePanel, BorderLayout.CENTER);

		eventClassificationTabPanel = new JPanel(new BorderLayout());
		eventClassificationTabPanel.add(eventClassificationPanel, BorderLayout.CENTER);

		genePanelTabPanel = new JPanel(new BorderLayout());
		genePanelTabPanel.add(genePanelPanel, BorderLayout.CENTER);

		if (platPanel == null) {
			throw new RuntimeException("Hi, NewProcessingTypesPanel!");
		}

		add(tabs, BorderLayout.CENTER);

		setBackground(bg);

		// Calls the organism handler once with no event, so the build combo and the data-type
		// chain are filled before the initial type is applied.
		orgAction.actionPerformed(null);

		JPanel confirmPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));

		confirmPanel.add(cancelButton);
		confirmPanel.add(confirmButton);

		add(confirmPanel, BorderLayout.SOUTH);

		confirmButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				saveChanges();
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				cancelChanges();
			}
		});

		// Add Task Queue Change Listener
		taskQueueCbx.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SampleTypeModel stm = getSampleType();
				String selectedQueue = (String) taskQueueCbx.getSelectedItem();

				SampleTypePanel.this.taskQueues.replaceTaskQueue(stm.getLabel(), stm.getTaskQueue(), selectedQueue);
				stm.setTaskQueue(selectedQueue.equals("Default") ? null : selectedQueue);

			}
		});

		confirmButton.setEnabled(false);
		cancelButton.setEnabled(false);

		// Prefers a type requested through go() before initialisation; otherwise the first type is
		// selected.
		if (sampleTypeSelectionModel.getSize() > 0) {
			if (initialSampleType != null) {
				sampleTypeCbx.setSelectedItem(initialSampleType);
			} else {
				sampleTypeCbx.setSelectedItem(sampleTypeCbx.getItemAt(0));
			}
		}

		sampleTypeSelectionListener.itemStateChanged(null);
	}

	/**
	 * The copy dialog receives the existing names so it can reject duplicates. A null result means
	 * the dialog was cancelled.
	 */
	private void copySampleType() {
		SampleTypeModel toCopy = (SampleTypeModel) sampleTypeSelectionModel.getSelectedItem();
		AbstractNewSampleTypeDialog creator = new AbstractNewSampleTypeDialog.CreateCopySampleTypeDialog(this, toCopy);
		SampleTypeModel result = creator.getSampleTypeModelFromDialog(getCurrentSampleTypeNames());
		if (result != null) {
			createSampleType(result);
		}
	}

	/**
	 * Prefills the new-type dialog with the current CNV data type, the newest human build, the
	 * allowed data types per sample class and that build's default regions.
	 */
	private void createNewType() {
		String latestHumanBuild = getLatestHumanBuild();
		final SampleTypeModel.PreloadParameters defaultPreload = getDefaultHumanPreload(latestHumanBuild);
		final Map<String, List<String>> sampleClassToDataTypes = sampleClassToDataTypesRef.get();
		AbstractNewSampleTypeDialog creator = new AbstractNewSampleTypeDialog.CreateNewSampleTypeDialog(
				this,
				getDataType(),
				latestHumanBuild,
				sampleClassToDataTypes,
				defaultPreload);
		SampleTypeModel result = creator.getSampleTypeModelFromDialog(getCurrentSampleTypeNames());
		if (result != null) {
			createSampleType(result);
		}
	}

	/**
	 * Registers the new type with the attribute panel, inserts and selects it in sorted position
	 * and copies the organism and build into it. The CNV and SeqVar checks run after the
	 * selection, so they read the combos as the new type's selection filled them. Saving happens
	 * last, and its callback runs once the store finishes.
	 */
	private void createSampleType(final SampleTypeModel t) {
		factorPanel.addToCards(t);
		insertToSampleTypeSelectionModel(t);
		updateOrganism();
		updateBuild();
		sampleTypeCbx.setSize(sampleTypeCbx.getPreferredSize());

		t.addWeakListener(sampleTypeModelListener);
		if (cnvCheckBox.isSelected()) {
			if (notNullString(dataTypeCbx.getSelectedItem()).isEmpty()) {
				throw new CompletionException("CNV Data Type missing");
            }
		}
		if (snvCheckBox.isSelected()) {
			if (notNullString(snvDataTypeCbx.getSelectedItem()).isEmpty()) {
				throw new CompletionException("SeqVar Data Type missing");
			}

		}

        // After the save completes, focus returns to the combo, listeners are told that the set of
        // types changed, and isDirty refreshes the Save and Discard buttons.
        Fun<Void, Void> continueSaveOnEdt = new Fun<Void, Void>() {
            @Override
            public Void eval(Void in) {
                sampleTypeCbx.requestFocus();
                fireChanged();
                isDirty();
                return null;
            }
        };
		t.save(continueSaveOnEdt);
	}

	/**
	 * Walks past every label that sorts before or equal to the new one, ignoring case. For
	 * example, inserting "Beta" into [Alpha, beta, Gamma] stops at index 2, after the equal
	 * "beta". The new type is then selected.
	 */
	private void insertToSampleTypeSelectionModel(final SampleTypeModel t) { // inserts keeping the list sorted by label
		int pos = 0;

		while (pos < sampleTypeSelectionModel.getSize()
				&& t.getLabel().compareToIgnoreCase(
						sampleTypeSelectionModel.getElementAt(pos)
								.getLabel()) >= 0) {
			pos++;
		}

		sampleTypeSelectionModel.insertElementAt(t, pos);
		sampleTypeSelectionModel.setSelectedItem(t);
	}

	/**
	 * Rebinds the shared widgets to the newly selected type. It moves the attribute-table listener
	 * from the previous type, refreshes the task queue, test type, attribute cards, gene panel,
	 * guidelines, rule panel, workflow and classification views, and copies the model's values
	 * into the combos. It rebuilds the reports and preferences tabs and starts a sample count. It
	 * returns the type so the item listener can detach from it next time.
	 */
	private SampleTypeModel sampleSelectionHandler(SampleTypeModel prevSampleType,
			javax.swing.event.ListSelectionListener listener) {

		if (prevSampleType != null) {
			final ListSelectionModel prevSelectionModel = prevSampleType.factorTable
					.getSelectionModel();
			prevSelectionModel.removeListSelectionListener(listener);
		}

		final SampleTypeModel t = getSampleType();
		if (t == null) {
			return null;
		}

		updateTaskQueComboModel(t);

		testTypeCbx.setModel(new DefaultComboBoxModel<>(
				new String[] {
						SampleTestType.ONCOLOGY.stringValue,
						SampleTestType.CONSTITUTIONAL.stringValue
				}));

		final SampleTestType testType = t.getTestType();
		// An undefined test type leaves the combo empty instead of picking one of the two choices.
		if (testType == SampleTestType.UNDEFINED) {
			testTypeCbx.setSelectedIndex(-1);
		} else {
			testTypeCbx.setSelectedItem(testType.stringValue);
		}

		factorPanel.showSample(t);
		genePanelPanel.showSampleType(t);

		guidelineVariantsPanel.setSampleModel(t);
		final RuleDefinitionPanel ruleDef = getRuleDefintionPanel(t);
		ruleDefinitionPanels.removeAll();

		ruleDefinitionPanels.add(ruleDef, BorderLayout.CENTER);
		ruleDef.getRegionLists(t.getOrganism(), t.getBuild());

		t.factorTable.getSelectionModel().addListSelectionListener(listener);

		// Non-admins reload the type from storage on every selection, with a callback that does
		// nothing.
		if (!isAdmin) {
			t.reload(new Fun<Void, Void>() {
				@Override
				public Void eval(Void val) {
					return null;
				}
			});
		}

		workflowStagePanel.setSampleType(t);
		eventClassificationPanel.setSampleType(t);

		// Until the flag is restored below, every combo event set off by these selections is
		// treated as loading, so none of them writes back into the type.
		allowUpdate = false;
		updateSampleClass(t);
		if (t.getOrganism() != null) {
			orgCbx.setSelectedItem(t.getOrganism());
		} else {
			t.setOrganism(this.getOrganism());
		}

		if (t.getBuild() != null) {
			buildCbx.setSelectedItem(t.getBuild());
		} else {
			t.setBuild(this.getBuild());
		}

		if (t.isExternal()) {

			if (t.getExternalDataType() != null) {

				setExternalDataTypeSelection(t);
			} else {
				t.setExternalDataType(getExternalDataType());
			}
		} else {

			cnvCheckBox.setSelected(t.getHasCNV());

			if (t.getDataType() != null) {
				setDataTypeSelection(t);
			} else {
				t.setDataType(getDataType());
			}

			if (t.getManufacturer() != null) {
				manufacturerCbx.setSelectedItem(t.getManufacturer());
			} else {
				t.setManufacturer(this.getManufacturer());
			}

			if (t.getPlatform() != null) {
				platformCbx.setSelectedItem(t.getPlatform());
			} else {
				t.setPlatform(this.getPlatform());
			}

			chrMCheckbox.setSelected(t.getIncludeChrM());

			if (t.getSettings() != null) {
				settingsCbx.setSelectedItem(t.getSettings());
			} else {
				t.setSettings(t.getSettings());
			}
			// Copies each warn and fail threshold from the type into its DoubleModel, and with it
			// into the text fields bound to that model.
			for (QcThresholdPair pair : qcThresholdPairs) {
				for (QcThreshold threshold : pair.getThresholds()) {
					double value = t.getQcThreshold(threshold.getName());
					threshold.getModel().setValue(value);
				}
			}

			snvCheckBox.setSelected(t.getHasSNV());
			String snvDt = t.getSNVDataType();
			if (snvDt != null && !snvDt.isEmpty()) {
				snvDataTypeCbx.setSelectedItem(snvDt);
			} else {
				snvDataTypeCbx.setSelectedIndex(-1);
			}

			svCheckBox.setSelected(t.getHasSv());
			final String svDt = t.getSvDataType();
			if (StringUtil.emptyOrNull(svDt)) {
				svDataTypeCbx.setSelectedIndex(-1);
			} else {
				svDataTypeCbx.setSelectedItem(svDt);
			}
		}
		testTypeCbx.setSelectedItem(t.getTestType().stringValue);
		hrdCheckbox.setSelected(t.shouldRunHrd());

		initializeProcessingSettings();
		listener.valueChanged(null);
		// From here on, widget changes count as user edits again.
		allowUpdate = true;

		reportsPanel.removeAll();
		JTabbedPane reportTabs = new JTabbedPane();
		reportTabs.addTab("Word Template", t.templateReportPanel);
		reportTabs.addTab("PDF", t.pdfReportPanel);

		reportsPanel.add(reportTabs, BorderLayout.CENTER);
		t.pdfReportPanel.setEditable(isAdmin);
		t.templateReportPanel.setEditable(isAdmin);

		prefsPanel.removeAll();
		t.prefs.setEditable(isAdmin);
		// Reuses the cached preferences editor for this type, or creates and caches one on first
		// view.
		AdminTabbedPreferencesUI prefsUI = this.prefUIs.get(t);
		if (prefsUI == null) {
			prefsUI = new AdminTabbedPreferencesUI(t);
			prefUIs.put(t, prefsUI);
		}
		prefsPanel.add(prefsUI.getRootComponent(), BorderLayout.CENTER);

		SampleTypeModel stm = getSampleType();
		if (stm != null) {
			checkSelectedSamples(stm.getLabel());
		}

		checkExternal();
		revalidate();
		repaint();
		return t;
	}

	/**
	 * Registers a listener on the queues panel so that queue additions or renames refresh the
	 * combo for the selected type.
	 */
	void setTaskQueuesPanel(TaskQueuesPanel taskQueuesPanel) {
		taskQueues = taskQueuesPanel;
		taskQueues.addChangeListener(taskQueueChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateTaskQueComboModel(getSampleType());
			}
		});
	}

	/**
	 * An empty, null or system-default queue name shows as "Default". Without a queues panel, the
	 * combo holds only that one name; otherwise it lists every queue plus the default.
	 */
	private void updateTaskQueComboModel(SampleTypeModel stm) {
		String qName = stm.getTaskQueue();
		if (qName == null || qName.isEmpty() || qName.equals(TaskQueue.TASK())) {
			qName = "Default";
		}
		if (taskQueues == null) {
			taskQueueCbxModel = new DefaultComboBoxModel<>(new String[] { qName });
		} else {
			taskQueueCbxModel = new DefaultComboBoxModel<>(taskQueues
					.getTaskQueueNamesWithDefault());
		}

		taskQueueCbx.setModel(taskQueueCbxModel);
		taskQueueCbxModel.setSelectedItem(qName);

		// the model is set again after the selection has been made
		taskQueueCbx.setModel(taskQueueCbxModel);
	}

	/**
	 * External types need the permission check that NexusUser.user() provides. All other types
	 * need the admin flag, and a null type counts as non-external.
	 */
	private boolean hasEditPermissions(final SampleTypeModel t){
		boolean isExternal = false;

		if (t != null) {
			isExternal = t.isExternal() ? true : false;
		}

		return isExternal ? NexusUser.user().isBiodiscovery() : isAdmin;
	}

	/**
	 * Rebuilds the tab set for the type: internal types get the full set, and external types get
	 * only attributes, classification and preferences. The previously selected index is kept when
	 * it still exists. A negative index becomes 0.
	 */
	private void updateTabs() {
		int selected = tabs.getSelectedTab();
		tabs.removeAllTabs();
		SampleTypeModel st = getSampleType();
		if (st == null || !st.isExternal()) {
			tabs.addTab("Sample Attributes", factorPanel);
			tabs.addTab("Workflow", workflowPanel);
			tabs.addTab("Event Classification", eventClassificationTabPanel);
			tabs.addTab("Decision Trees", ruleDefinitionPanels);
			tabs.addTab("Sample Review Preferences", prefsPanel);
			tabs.addTab("Gene Panel", genePanelTabPanel);
			if (ComponentWriterFactory.reportsEnabled()) {
				tabs.addTab("Reports", reportsPanel);
			}
			tabs.addTab("Guidelines", guidelineVariantsPanel);
		} else {
			tabs.addTab("Sample Attributes", factorPanel);
			tabs.addTab("Event Classification", eventClassificationTabPanel);
			tabs.addTab("Sample Review Preferences", prefsPanel);
		}
		if (selected < 0) {
			selected = 0;
		}
		if (selected < tabs.getTabCount()) {
			tabs.selectTab(selected);
		}
	}

	/**
	 * Underlines the label in a font derived from platformLabel's font, so both link labels match.
	 */
	private void customizeLinkLabel(final JLabel label) {
		Map<TextAttribute, Integer> fontAttributes = new HashMap<>();
		fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

		label.setFont(platformLabel.getFont().deriveFont(fontAttributes));
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		label.setForeground(new Color(54, 95, 145)); // dark blue
		label.setToolTipText("Open in platforms tab...");
	}

	private void updatePlatformLabel() {
		updateMidPanel();
		updateQcPanel();
	}

	/**
	 * External types show only the importer combo. Other types get three blocks, CNV, SeqVar and
	 * SV, each with its checkbox spanning three rows next to its data-type widgets.
	 */
	private void updateMidPanel() {
		SampleTypeModel st = this.getSampleType();

		midPanel.removeAll();
		if (st != null && st.isExternal()) {
			JLabel extDataTypeLabel = new JLabel("External Data Type");

			midPanel.add(extDataTypeLabel, "align center, wrap");
			midPanel.add(importerCbx);
		} else {
			// Set up "Platform" label for linking to Platform tab
			customizeLinkLabel(platformLabel);
			platformLabel.addMouseListener(platformListener);

			midPanel.add(cnvCheckBox, "span 1 3, aligny top");
			midPanel.add(new JLabel("Data Type"), "align center");
			midPanel.add(manufacturerLbl, "align center");
			midPanel.add(arrayTypeLbl, "align center, wrap");

			midPanel.add(dataTypeCbx);

			midPanel.add(manufacturerCbx, "growx");
			midPanel.add(platformCbx, "growx, wrap");
			midPanel.add(platformLabel);
			midPanel.add(processingTypesBox, "align left, wrap");
			midPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "grow, span, wrap");
			midPanel.add(snvCheckBox, "span 1 3, aligny top");
			midPanel.add(new JLabel("Data Type"), "align center, wrap");
			midPanel.add(snvDataTypeCbx, "growx, wrap");

			// Set up "SeqVar Platform" label for linking to SeqVar platform tab
			customizeLinkLabel(snvPlatformLabel);
			snvPlatformLabel.addMouseListener(snvPlaformListener);
			midPanel.add(snvPlatformLabel);
			midPanel.add(snvProcessingTypesBox, "align left, wrap");
			midPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "growx, span, wrap");
			midPanel.add(svCheckBox, "span 1 3, aligny top");
			midPanel.add(new JLabel("Data Type"), "align center, wrap");
			midPanel.add(svDataTypeCbx, "growx, wrap");
		}
	}

	/**
	 * Pairs are laid out two per row, so the count must stay even; there are six now. Copy-number
	 * limits have no upper bound, BAF limits are capped at 1 and the four read or base percentages
	 * at 100. The BAM flag marks the last four pairs and the SNP flag marks only the BAF pair.
	 */
	private List<QcThresholdPair> makeQcThresholdPairs() {
		return Arrays.asList(
				new QcThresholdPair("CN Quality Thresholds", false, false,
						new QcThreshold(SampleType.QC_WARN_THRESHOLD(), Double.POSITIVE_INFINITY),
						new QcThreshold(SampleType.QC_FAIL_THRESHOLD(), Double.POSITIVE_INFINITY)),
				new QcThresholdPair("BAF Quality Thresholds", false, true,
						new QcThreshold(SampleType.SNP_QC_WARN_THRESHOLD(), 1),
						new QcThreshold(SampleType.SNP_QC_FAIL_THRESHOLD(), 1)),
				new QcThresholdPair("%Nonusable Reads", true, false,
						new QcThreshold(SampleType.BAM_NONUSABLE_QC_WARN_THRESHOLD(), 100),
						new QcThreshold(SampleType.BAM_NONUSABLE_QC_FAIL_THRESHOLD(), 100)),
				new QcThresholdPair("%Invalid Reads", true, false,
						new QcThreshold(SampleType.BAM_INVALID_QC_WARN_THRESHOLD(), 100),
						new QcThreshold(SampleType.BAM_INVALID_QC_FAIL_THRESHOLD(), 100)),
				new QcThresholdPair("%Low Quality Reads", true, false,
						new QcThreshold(SampleType.BAM_MAPQ_QC_WARN_THRESHOLD(), 100),
						new QcThreshold(SampleType.BAM_MAPQ_QC_FAIL_THRESHOLD(), 100)),
				new QcThresholdPair("%Low Quality Bases", true, false,
						new QcThreshold(SampleType.BAM_BASEQ_QC_WARN_THRESHOLD(), 100),
						new QcThreshold(SampleType.BAM_BASEQ_QC_FAIL_THRESHOLD(), 100)));
	}

	/**
	 * Lays out the pairs two at a time: titles on one row, then the warn and fail fields on the
	 * next. For example, pairs 0 and 1 give the rows "CN | BAF" and their fields, then 2 and 3,
	 * then 4 and 5. External types get no QC widgets at all.
	 */
	private void updateQcPanel() {
		qcPanel.removeAll();
		qcThresholdComponents.clear();
		bamOnlyComponents.clear();
		snpComponents.clear();
		qcPanel.setLayout(new MigLayout("",
				"[][]10[][]30[][]10[][]",
				"[][]15[][]15[][]"));

		SampleTypeModel st = getSampleType();
		if (st == null || !st.isExternal()) {
			int p = 0;
			while (p < qcThresholdPairs.size()) {
				QcThresholdPair leftPair = qcThresholdPairs.get(p++);
				QcThresholdPair rightPair = qcThresholdPairs.get(p++);
				addQcThresholdTitle(qcPanel, leftPair, "");
				addQcThresholdTitle(qcPanel, rightPair, ", wrap");
				addQcThresholdFields(qcPanel, leftPair, "");
				addQcThresholdFields(qcPanel, rightPair, ", wrap");
			}
		}
	}

	/**
	 * Registers the title in the visibility lists, so checkButtons hides it together with its
	 * fields.
	 */
	private void addQcThresholdTitle(JPanel qcPanel, QcThresholdPair pair, String constraints) {
		JLabel label = new JLabel(pair.getTitle());
		qcPanel.add(label, "span 4" + constraints);
		qcThresholdComponents.add(label);
		if (pair.isBam()) {
			bamOnlyComponents.add(label);
		}
		if (pair.isSnp()) {
			snpComponents.add(label);
		}
	}

	/**
	 * Each field edits the threshold's DoubleModel directly. QcThreshold.stateChanged then copies
	 * the value into the selected type.
	 */
	private void addQcThresholdFields(JPanel qcPanel, QcThresholdPair pair, String constraint) {
		DoubleTextField warnField = new DoubleTextField(pair.getWarn().getModel());
		DoubleTextField failField = new DoubleTextField(pair.getFail().getModel());
		warnField.setMinimumSize(new Dimension(40, warnField.getPreferredSize().height));
		failField.setMinimumSize(new Dimension(40, failField.getPreferredSize().height));
		JLabel warnLabel = new JLabel("Warn");
		JLabel failLabel = new JLabel("Fail");
		qcPanel.add(warnLabel);
		qcPanel.add(warnField);
		qcPanel.add(failLabel);
		qcPanel.add(failField, constraint);
		List<JComponent> components = Arrays.asList(
				(JComponent) warnField,
				(JComponent) failField,
				(JComponent) warnLabel,
				(JComponent) failLabel);
		qcThresholdComponents.addAll(components);
		if (pair.isSnp()) {
			snpComponents.addAll(components);
		}
		if (pair.isBam()) {
			bamOnlyComponents.addAll(components);
		}
	}

	/**
	 * Rebuilds the tabs and the middle and QC panels, because the layout depends on whether the
	 * type is external.
	 */
	private void checkExternal() {
		updateTabs();
		updatePlatformLabel();
	}

	/**
	 * Has an empty body here and is called from the platform link. A subclass can override it to
	 * navigate.
	 */
	protected void gotoArrayPlatform() {

	}

	protected void gotoSnvPlatform() {

	}

	/**
	 * Copies the importer combo's current choice into the type, storing "" when nothing is chosen.
	 */
	private void setExternalDataTypeSelection(SampleTypeModel t) {
		String dt = (String) importerCbx.getSelectedItem();
		if (dt == null) {
			dt = "";
		}
		t.setExternalDataType(dt);
	}

	/**
	 * A stored CNV data type is selected only when the sample class still allows it; otherwise the
	 * CNV combos are cleared. With no data type outside creation mode, CNV is switched off on the
	 * type and in the checkbox. Finally, the combo's selection is written back into the type while
	 * CNV is on.
	 */
	private void setDataTypeSelection(SampleTypeModel t) {
		String dataType = t.getDataType();
		String sampleClass = t.getSampleClass();
		if (!isEmpty(dataType)) {
			final Map<String, List<String>> sampleClassToDataType = sampleClassToDataTypesRef.get();
			List<String> allowedDataTypes = sampleClassToDataType.get(sampleClass);
			boolean found = allowedDataTypes.contains(dataType);

			buildCbx.setSelectedItem(t.getBuild());
			if (found) {
				dataTypeCbx.setSelectedItem(dataType);
			} else {
				dataTypeCbx.setSelectedIndex(-1);
				manufacturerCbx.setSelectedIndex(-1);
				platformCbx.setSelectedIndex(-1);
			}
		} else if (!creationMode) {
			// without a CNV data type, CNV is switched off unless the sample type is being created
			dataTypeCbx.setSelectedIndex(-1);
			t.setHasCNV(false);
			cnvCheckBox.setSelected(false);
		}
		if (dataTypeCbx.getSelectedItem() != null && t.getHasCNV()) {
			t.setDataType(dataTypeCbx.getSelectedItem().toString());
		}
	}

	boolean saveChanges() {
		return saveChanges(null);
	}

	/**
	 * Every type is validated before anything is saved, so one invalid type throws and stops the
	 * whole save. Rules are pushed into their types, the dirty types are counted, and each is
	 * saved with a shared callback. Only the last callback finishes the save. For example, with 3
	 * dirty types the counter goes 3, 2, 1, 0 and the finish runs once. With none dirty, the save
	 * finishes at once.
	 */
	private boolean saveChanges(final Fun<Void, Void> onFinished) {
		for (SampleTypeModel m : getAllSampleTypes()) {
			if (!m.isValid()) {
				if (m.getBuild().isEmpty()) {
					throw new CompletionException("Sample type " + m.getSt().name() + " has inconsistent Build " +
							"... Array Type");
				} else {
					throw new CompletionException("Sample type " + m.getLabel() + " is inconsistent");
				}
			}
		}

		for (RuleDefinitionPanel p : ruleDefs.values()) {
			p.updateSampleTypeRules();
		}

		// A one-element array serves as a mutable counter that the anonymous callback can change.
		final int[] howMany = new int[1];
		for (SampleTypeModel m : getAllSampleTypes()) {
			if (m.isDirty()) {
				++howMany[0];
			}
		}

		final Fun<Void, Void> onSaved = new Fun<Void, Void>() {
			@Override
			public Void eval(Void val) {
				if (--howMany[0] == 0) {

					// after checking all the sample types, filter the
					// samples for the selected sample type - but first
					// make sure the same selected sample type is still
					// showing
					SampleTypeModel st = getSampleType();
					if (st != null) {
						RuleDefinitionPanel r = getRuleDefintionPanel(st);
						if (r != null) {
							r.checkSamplesForSelectedRule();
						}
					}

					if (onFinished != null) {
						onFinished.eval(null);
					}
					finishSaveChanges();
				}
				return null;
			}
		};

		for (SampleTypeModel m : getAllSampleTypes()) {
			if (m.isDirty()) {
				m.save(onSaved);
			}
		}
		if (howMany[0] == 0) {
			finishSaveChanges();
			if (onFinished != null) {
				onFinished.eval(null);
			}
		}

		return true;
	}

	/**
	 * Rebinds the workflow and classification views to the selected type, disables Save and
	 * Discard and refreshes the rest of the controls.
	 */
	private void finishSaveChanges() {
		workflowStagePanel.setSampleType(getSampleType());
		eventClassificationPanel.setSampleType(getSampleType());
		confirmButton.setEnabled(false);
		cancelButton.setEnabled(false);
		checkButtons();
	}

	/**
	 * Holds the sample count of the selected type. Any value above zero locks the structural
	 * controls in checkButtons and the data-type populate methods.
	 */
	private int selectedSampleCount;

	private void updateSelectedSampleCount(SampleTypeModel sampleTypeModel) {
		Integer x = samplesBySampleType.get(sampleTypeModel.getLabel());
		if (x == null) {
			x = 0;
		}
		sampleCount.setText("(" + x + " samples)");
		selectedSampleCount = x;
	}

	/**
	 * A null type looks up the null sample class, which updateSampleClassToDataTypesMap maps to
	 * all array data types.
	 */
	private String[] allowedDataTypesForSampleType(SampleTypeModel st) {
		String sampleClass;
		if (st != null) {
			sampleClass = st.getSampleClass();
		} else {
			sampleClass = null;
		}
		final Map<String, List<String>> sampleClassToDataTypes = sampleClassToDataTypesRef.get();
		List<String> allowedDataTypes = sampleClassToDataTypes.get(sampleClass);
		return allowedDataTypes.toArray(new String[0]);
	}

	/**
	 * Shows the sample class and rebuilds the CNV data-type combo from the types that class
	 * allows, then selects the type's own data type.
	 */
	private void updateSampleClass(SampleTypeModel sampleTypeModel) {
		if (sampleTypeModel != null) {
			String sampleClass = sampleTypeModel.getSampleClass();
			sampleClassLbl.setText("Sample class: " + DomainConstants.sampleClassDisplayName(sampleClass));
			sampleClassLbl.setVisible(true);
		} else {
			sampleClassLbl.setVisible(false);
		}
		String[] allowedDataTypes = allowedDataTypesForSampleType(sampleTypeModel);
		dataTypeCbx.setModel(new DefaultComboBoxModel<>(allowedDataTypes));
		if (sampleTypeModel != null) {
			setDataTypeSelection(sampleTypeModel);
		} else if (allowedDataTypes.length > 0) {
			dataTypeCbx.setSelectedIndex(0);
		}
		snvDataTypeCbx.setEditable(false);
	}

	private void samplesUpdated() {
		SampleTypeModel selectedSampleType = getSampleType();
		updateSelectedSampleCount(selectedSampleType);
		updateSampleClass(selectedSampleType);
	}

	/**
	 * Loads the region lists for every organism and build on a worker thread. The result is
	 * compared with the cache by key, list size and list names in order. On any difference, the
	 * cache is replaced and every type gets its new regions; otherwise nothing is touched.
	 */
	private void checkRegions() {
		new BdProgresslessWorker<Map<String, List<RegionList>>>() {
			@Override
			protected void use(Map<String, List<RegionList>> currentReg) {
				boolean differs = false;
				for (Map.Entry<String, List<RegionList>> ent : regionListsByOrgBuild.entrySet()) {
					List<RegionList> cmp = currentReg.get(ent.getKey());
					if (cmp == null) {
						differs = true;
						break;
					}

					if (cmp.size() != ent.getValue().size()) {
						differs = true;
						break;
					} else {
						for (int i = 0; i < cmp.size(); ++i) {
							if (!cmp.get(i).name().equals(
									ent.getValue().get(i).name())) {
								differs = true;
								break;
							}
						}
					}
				}

				if (differs) {
					regionListsByOrgBuild.clear();
					regionListsByOrgBuild.putAll(currentReg);
					updatePrefRegions(currentReg);
				}
			}

			@Override
			protected Map<String, List<RegionList>> build() {
				Map<String, List<RegionList>> currentReg = new HashMap<>();
				for (Map.Entry<String, List<String>> ent : orgBuildMap.entrySet()) {
					final String organism = ent.getKey();
					final List<String> builds = ent.getValue();
					for (final String build : builds) {
						final String orgBuildKey = makeOrgBuildKey(organism, build);

						final RegionList[] regionLists = RegionManager
								.getInstance().getRegionLists(organism,
										build);
						currentReg.put(orgBuildKey, Arrays.asList(regionLists));
					}
				}
				return currentReg;
			}
		}.start();
	}

	private String makeOrgBuildKey(final String organism, final String build) {
		return organism + "/" + build;
	}

	/**
	 * Gives each type the regions for its "organism/build" key. A key with no regions passes null
	 * to the model.
	 */
	private void updatePrefRegions(Map<String, List<RegionList>> currentReg) {
		for (SampleTypeModel m : getAllSampleTypes()) {
			String orgBuildKey = m.getOrganism()
					+ "/" + m.getBuild();
			List<RegionList> regions = currentReg.get(orgBuildKey);
			m.updatePrefRegions(regions);
		}
	}

	/**
	 * Loads the custom VCF field definitions once per distinct SNV data type on a worker thread.
	 * Back on the event thread, each type with a non-empty SNV type receives the fields for its
	 * key.
	 */
	private void updateAllCustomVcfColumns() {
		new BdProgresslessWorker<Map<String, List<CustomVcfTypeField>>>() {
			@Override
			protected Map<String, List<CustomVcfTypeField>> build() {
				Map<String, List<CustomVcfTypeField>> result = new HashMap<>();
				for (SampleTypeModel m : getAllSampleTypes()) {
					String key = m.getSNVDataType();
					if (key != null) {
						List<CustomVcfTypeField> v = CustomVcfTypeTemplate.loadFieldParams(key,
								NexusUser.user().systemDataStore());
						result.put(key, v);
					}
				}
				return result;
			}

			@Override
			protected void use(Map<String, List<CustomVcfTypeField>> value) {
				for (SampleTypeModel m : getAllSampleTypes()) {
					if (m.getSNVDataType() != null && !m.getSNVDataType().isEmpty()) {
						List<CustomVcfTypeField> v = value.get(m.getSNVDataType());
						m.updateCustomVcfColumns(v);
					}
				}
			}
		}.start();
	}

	public void checkProcSettings(final ProcTypeModel pt) {
		checkProcSettings(pt, null);
	}

	/**
	 * Returns the cached count for a type label, or 0 when that type has not been counted.
	 */
	public int samplesOfType(String type) {
		Integer cnt = samplesBySampleType.get(type);
		return cnt == null ? 0 : cnt;
	}

	/**
	 * Sets the processed count to -1 while the query runs. It then counts processed samples whose
	 * platform and processing setting match. A failed or null result counts as 0. The count is
	 * stored, the processing-types view is told, and kont, when given, receives it.
	 */
	public void checkProcSettings(final ProcTypeModel pt, final Fun<Integer, Void> kont) {

		final String setting = pt.getLabel();
		final String platform = pt.getPlatform().getLabel();
		pt.setProcessedSampleCount(-1);

		new BdSwingxWorker<List<String>, Object>(false) {
			@Override
			protected List<String> compute(ProgressDone progress) {
				Map<String, String> dnaAttributes = new HashMap<>();
				dnaAttributes.put(DNASampleData.PLATFORM(), platform);
				dnaAttributes.put(DNASampleData.PROCESSING_SETTING(), setting);
				dnaAttributes.put(DNASampleData.STATUS(), DNASampleData.PROCESSED());

				Option<String> st = Option.empty();
				return JavaConversions.asJavaList(NexusUser.user().domainQueryClient()
						.retrieveSamplesMatchingAllDNAAttributeValues(
								JavaConversions.asScalaMap(dnaAttributes), st)
						.toList());
			}

			protected void failed() {
				System.err.println("Check processing settings failed");
			}

			protected void finishUp(boolean cancelled) {
				List<String> result = bdGet();
				final int size;
				if (result == null) {
					size = 0;
				} else {
					size = result.size();
				}

				pt.setProcessedSampleCount(size);
				processingSettingsUpdated();

				if (kont != null) {
					kont.eval(size);
				}

			}

		}.start(false);
	}

	/**
	 * Method to notify UI components connected to various types of processing
	 * settings.
	 */
	private void processingSettingsUpdated() {
		if (procTypes != null) {
			procTypes.updateSampleCount();
		}
	}

	/**
	 * The label is marked as having scar data until the query answers, so a selected scar checkbox
	 * stays locked in the meantime. The worker then counts the type's samples and checks whether
	 * any of them carry scar data. finishUp stores both results and refreshes the dirty state and
	 * controls.
	 */
	private void checkSelectedSamples(final String name) {
		sampleTypesWithHrd.add(name);
		new BdSwingxWorker<CheckSamplesResult, Object>(false) {
			@Override
			protected CheckSamplesResult compute(ProgressDone progress) {
				Project project = NexusUser.user().systemProject();
				List<String> samples = new ArrayList<>(JavaConversions.asJavaList(
						project.samplesWithSampleType(name)));
				List<String> samplesWithHrd = new ArrayList<>(JavaConversions.asJavaList(
						project.samplesWithHrd()));

				// keep only the samples of this sample type that have HRD data
				samplesWithHrd.retainAll(samples);
				return new CheckSamplesResult(samples.size(), !samplesWithHrd.isEmpty());
			}

			protected void finishUp(boolean cancelled) {
				CheckSamplesResult result = bdGet();
				samplesBySampleType.put(name, result.getNumSamples());
				samplesUpdated();
				if (result.isHasHrdData()) {
					sampleTypesWithHrd.add(name);
				} else {
					sampleTypesWithHrd.remove(name);
				}
				isDirty();
				checkButtons();
			}

		}.start(false);

	}

	private void reloadPrefsUI(SampleTypeModel stm) {
		AdminTabbedPreferencesUI prefsUI = prefUIs.get(stm);
		if (prefsUI != null) {
			prefsUI.reload();
		}
	}

	/**
	 * Reloads every dirty type from storage. The selected type's task queue is remembered before
	 * the reload, so the queues panel can be moved back from it afterwards. Each reload callback
	 * reloads the type's rules, re-notifies and refreshes its preferences editor. For the selected
	 * type it also rebinds the views and reruns the selection handler.
	 */
	private void cancelChanges() {
		List<SampleTypeModel> toRemove = new ArrayList<>();
		final SampleTypeModel cur = getSampleType();
		final String oldTaskQueue = cur.getTaskQueue();
		for (final SampleTypeModel m : getAllSampleTypes()) {
			if (m.isDirty()) {
				m.reload(new Fun<Void, Void>() {

					@Override
					public Void eval(Void val) {
						getRuleDefintionPanel(m).loadRules();
						if (cur == m) {
							workflowStagePanel.setSampleType(getSampleType());
							eventClassificationPanel.setSampleType(getSampleType());
							sampleTypeSelectionListener.itemStateChanged(null);
							SampleTypePanel.this.taskQueues.replaceTaskQueue(cur.getLabel(), oldTaskQueue, m.getTaskQueue());
						}
						m.notifyChanged();
						reloadPrefsUI(m);
						return null;
					}
				});

			}
		}
		for (SampleTypeModel m : toRemove) {
			factorPanel.removeFromCards(m);
			sampleTypeSelectionModel.removeElement(m);
		}
		if (procTypes != null) {
			procTypes.cancelChanges();
		}
		confirmButton.setEnabled(false);
		cancelButton.setEnabled(false);
	}

	/**
	 * Stops at the first dirty type and sets both Save and Discard from the answer, so calling it
	 * also refreshes the buttons.
	 */
	public boolean isDirty() {
		boolean foundDirty = false;
		for (int i = 0; i < sampleTypeSelectionModel.getSize() && !foundDirty; ++i) {
			foundDirty = sampleTypeSelectionModel.getElementAt(i).isDirty();
		}
		cancelButton.setEnabled(foundDirty);
		confirmButton.setEnabled(foundDirty);
		return foundDirty;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	private void fireChanged() {
		for (Listener l : listeners) {
			l.sampleTypesChanged();
		}
	}

	/**
	 * Discard is enabled only for a type already in storage; a type that was never saved can only
	 * be deleted, as the needsSave message says. Save is always enabled here.
	 */
	protected void markDirty() {
		cancelButton.setEnabled(getSampleType().hasPersisted());
		confirmButton.setEnabled(true);
		checkButtons();
		fireChanged();
	}

	private List<String> getCurrentSampleTypeNames() {
		ArrayList<String> names = new ArrayList<>(sampleTypeSelectionModel.getSize());
		for (int i = 0; i < sampleTypeSelectionModel.getSize(); i++) {
			SampleTypeModel sampleType = sampleTypeSelectionModel.getElementAt(i);
			names.add(sampleType.getLabel());
		}
		return names;
	}

	private String validateNewSampleType(String label) {
		if (getCurrentSampleTypeNames().contains(label)) {
			return "\"" + label + "\" already exists.";
		}
		return null;
	}

	/**
	 * Before initialisation, the type is only remembered for initComponents to select. Afterwards,
	 * it is selected unless it is already showing, which avoids firing the selection handlers
	 * again.
	 */
	public void go(final SampleTypeModel st) {
		if (!initDone) {
			initialSampleType = st;
		} else {
			if (sampleTypeCbx.getSelectedItem() != st) {
				sampleTypeCbx.setSelectedItem(st);
			}
		}
	}

	/**
	 * Ignored before initialisation. Otherwise it selects the type, switches to the tab holding
	 * the rule panels and opens the named rule in that type's rule panel.
	 */
	public void gotoDecisionTree(final SampleTypeModel st, final String ruleName) {
		if (!initDone) {
			return;
		}
		go(st);
		for (int i = 0; i < tabs.getTabCount(); ++i) {
			if (tabs.getTabContent(i) == ruleDefinitionPanels) {
				if (tabs.getSelectedTab() != i) {
					tabs.selectTab(i);
				}
				break;
			}
		}
		RuleDefinitionPanel ruleDef = getRuleDefintionPanel(st);
		ruleDef.go(ruleName);
	}

	/**
	 * Builds a new map of manufacturers per file processing type; the containsKey check skips
	 * repeated names. The finished map is then published in one atomic set.
	 */
	private void updateDataTypeToMfgsMap() {
		Map<String, List<String>> dataTypeToMfgs = new HashMap<>();
		String[] allDataTypes = FileProcessingTypes.allFileProcessingTypes();
		for (String dataType : allDataTypes) {
			if (!dataTypeToMfgs.containsKey(dataType)) {
				List<String> mfgs = JavaConversions.seqAsJavaList(FileProcessingTypes.listManufacturers(dataType));
				dataTypeToMfgs.put(dataType, mfgs);
			}
		}
		dataTypeToMfgsRef.set(dataTypeToMfgs);
	}

	/**
	 * Builds a new map of allowed CNV data types per sample class and publishes it in one step,
	 * like the manufacturer map.
	 */
	private void updateSampleClassToDataTypesMap() {
		Map<String, List<String>> sampleClassToDataTypes = new HashMap<>();
		for (String sampleClassName : SampleClass.NAMES()) {
			String[] dataTypes = FileProcessingTypes.allowedDataTypes(sampleClassName);
			sampleClassToDataTypes.put(sampleClassName, Arrays.asList(dataTypes));
		}
		// the null sample class maps to all array data types
		sampleClassToDataTypes.put(null, Arrays.asList(FileProcessingTypes.arrayFileProcessingTypes()));
		sampleClassToDataTypesRef.set(sampleClassToDataTypes);
	}

	/**
	 * Rebuilds both data-type maps off the event thread after custom array file types change. The
	 * combos show the new lists the next time they are populated.
	 */
	public void customArrayFileTypesChanged() {
		new BdProgresslessWorker<Void>() {
			@Override
			protected Void build() {
				updateDataTypeToMfgsMap();
				updateSampleClassToDataTypesMap();
				return null;
			}

			@Override
			protected void use(Void v) {
			}
		}.start();
	}

	/**
	 * Refreshes only the SeqVar data-type combo and keeps the previous choice when it still
	 * exists. This happens only while SeqVar is on and no load is in progress.
	 */
	public void customVcfFileTypesChanged() {
		if (getSampleType().getHasSNV() && allowUpdate) {
			// Try to minimally update the SNV data type combo if possible
			String selectedDataType = getSnvDataType();
			String[] dts = getAllowedSnvDataTypes();
			snvDataTypeCbx.setModel(new DefaultComboBoxModel<String>(dts));
			if (!isEmpty(selectedDataType)) {
				this.snvDataTypeCbx.setSelectedItem(selectedDataType);
			}
		}
	}

	/**
	 * Builds the dialog heading for a rejected test-type change. Cancer attributes take priority
	 * over phenotype attributes. Any other set of offending attributes throws
	 * IllegalStateException, since the heading has no wording for it.
	 */
	private String testTypeFactorExplanation(Collection<String> offendingFactors, String newTestType) {
		final boolean containsCancerKeyword = offendingFactors.contains(Sample.CANCER_WHO())
				|| offendingFactors.contains(Sample.CANCER_ONCOTREE());
		final boolean containsPhenotypesKeyword = offendingFactors.contains(Sample.PHENOTYPES());
		final String factorDescription;
		if (containsCancerKeyword) {
			factorDescription = "Cancer Types (WHO or OncoTree)";
		} else if (containsPhenotypesKeyword) {
			factorDescription = "phenotypes (HPO terms)";
		} else {
			throw new IllegalStateException();
		}
		return "The following samples have associated " + factorDescription
				+ " which must be removed before the Sample Type can be assigned to the "
				+ newTestType
				+ " Test Type.";
	}

	/**
	 * Groups a warn and a fail threshold under one title. The BAM and SNP flags decide in
	 * checkButtons when the pair is shown.
	 */
	class QcThresholdPair {
		private final String title;
		private final boolean isBam;
		private final boolean isSnp;
		private final QcThreshold warn;
		private final QcThreshold fail;

		/**
		 * Returns warn first and fail second, which is the order the selection handler loads them
		 * in.
		 */
		List<QcThreshold> getThresholds() {
			return Arrays.asList(warn, fail);
		}

		public QcThresholdPair(String title, boolean isBam, boolean isSnp, QcThreshold warn,
				QcThreshold fail) {
			this.title = title;
			this.isBam = isBam;
			this.isSnp = isSnp;
			this.warn = warn;
			this.fail = fail;
		}

		public String getTitle() {
			return title;
		}

		public boolean isBam() {
			return isBam;
		}

		public boolean isSnp() {
			return isSnp;
		}

		public QcThreshold getWarn() {
			return warn;
		}

		public QcThreshold getFail() {
			return fail;
		}
	}

	/**
	 * Wraps one named threshold value and its DoubleModel, created with 0, 0 and the pair's upper
	 * bound. The threshold listens to its own model, so typed values reach the selected type only
	 * while allowUpdate is true.
	 */
	class QcThreshold implements ChangeListener {
		private final String name;
		private final DoubleModel model;

		private QcThreshold(String name, double upperBound) {
			this.name = name;
			this.model = new DoubleModel(0, 0, upperBound);
			this.model.addChangeListener(this);
		}

		@Override
		public void stateChanged(ChangeEvent event) {
			if (allowUpdate) {
				getSampleType().setQcFailThreshold(this.name, this.model.getValue());
			}
		}

		public String getName() {
			return name;
		}

		public DoubleModel getModel() {
			return model;
		}
	}

	/**
	 * Shows one checkbox per processing setting. boxes and settings are index-aligned, so box i
	 * always stands for settings.get(i).
	 */
	private class ProcessingSettingsPanel extends JPanel {
		final JPanel content;
		boolean editingEnabled = true;

		ProcessingSettingsPanel() {
			setLayout(new BorderLayout());
			content = new JPanel(new MigLayout());
			add(new JScrollPane(content), BorderLayout.CENTER);
		}

		final List<JCheckBox> boxes = new ArrayList<>();
		List<String> settings;

		/**
		 * Returns the names of the checked boxes, in display order.
		 */
		public List<String> getSettingsOptions() {
			List<String> result = new ArrayList<>();
			for (int i = 0; i < boxes.size(); ++i) {
				if (boxes.get(i).isSelected()) {
					result.add(settings.get(i));
				}
			}
			return result;
		}

		/**
		 * Rebuilds the checkboxes: each name in allSettings gets a box, checked when it appears in
		 * settings. The label text is looked up in descriptions under
		 * "organism/build/manufacturer/assay/name".
		 */
		public void setOptions(List<String> allSettings, List<String> settings, Map<String, String> descriptions) {
			content.removeAll();
			boxes.clear();
			this.settings = allSettings;

			String orgBuildPrefix = SampleTypePanel.this.getOrganism() + "/" + SampleTypePanel.this.getBuild() + "/"
					+ SampleTypePanel.this.getManufacturer() + "/" + SampleTypePanel.this.getPlatform() + "/";
			for (String x : allSettings) {
				JCheckBox box = new JCheckBox();
				box.setText(x);
				box.setEnabled(editingEnabled);
				box.setSelected(settings.contains(x));
				// Any change to a box, even a hover or press state change, calls updateSettings,
				// so the type is updated as soon as a box is toggled.
				box.addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent changeEvent) {
						updateSettings();
					}
				});
				boxes.add(box);

				content.add(box);

				JLabel label = new JLabel(descriptions.get(orgBuildPrefix + x));

				content.add(label, "wrap");
			}
		}
	}
}
