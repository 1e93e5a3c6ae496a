/*
 * A Swing panel for choosing an organism, build, data type, manufacturer and array platform
 * through combo boxes that feed one another, and for showing and editing the processing settings
 * of the chosen platform. The first onSelect call starts a background worker. The worker loads the
 * resource hierarchy and submits pool tasks that build a PlatformModel for each platform and a
 * ProcTypeModel for each of its settings. Only when the worker finishes are the combo models and
 * components built. After that, changing the organism refreshes builds and data types, a data type
 * refreshes manufacturers, a manufacturer refreshes platforms, and a platform tells the
 * processing-types panel which model to show. The query methods find samples in each status for a
 * platform and setting, and resetAndSave resets processed samples before it persists a changed
 * setting.
 */
package bd.nexus.admin;

import bd.common.util.BdExecutorUtils;
import bd.common.util.Fun;
import bd.dbentities.core.ResourceStore;
import bd.dbentities.query.QueryClient$;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.DNASampleData$;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample$;
import bd.domainentities.core.SampleQuery;
import bd.domainentities.core.StagableEntity$;
import bd.domainentities.core.WorkflowStage$;
import bd.domainentities.query.DomainQueryClient$;
import bd.nexus.DNAProcessingType;
import bd.nexus.datatype.BAMMultiscaleFileType;
import bd.nexus.datatype.BAMMultiscaleFileType$;
import bd.nexus.datatype.BAMSelfRefFileType;
import bd.nexus.datatype.BAMSelfRefFileType$;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.datatype.FileProcessingTypes$;
import bd.nexus.datatype.OgmBamMsrFileType;
import bd.nexus.datatype.OgmBamMsrFileType$;
import bd.nexus.datatype.OgmBamSelfRefFileType;
import bd.nexus.datatype.OgmBamSelfRefFileType$;
import bd.nexus.datatype.OgmVcfFileType$;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.io.DNAProcessingTypes;
import bd.nexus.settings.io.DNAProcessingTypes$;
import bd.nexus.settings.io.ProcTypesStore;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.util.Pair;

import net.miginfocom.swing.MigLayout;

import scala.Option;
import scala.collection.IndexedSeq;
import scala.collection.JavaConversions;

public class ArrayPlatformsPanel extends AbstractPlatformsPanel {
	
	/**
	 * Created in initComponents, so both stay null until the worker started by onSelect has
	 * finished.
	 */
	private JComboBox<String> manufacturerCbx, platformCbx;

	/**
	 * Builds no child components; initComponents builds them only after resources have been loaded
	 * through onSelect.
	 */
	public ArrayPlatformsPanel(final Window frame, final boolean isAdmin, final boolean canEditSettings) {
		super(frame, isAdmin, canEditSettings);
		setLayout(new BorderLayout());
	}

	private JLabel manufacturerLbl = new JLabel("Manufacturer");
	private JLabel platformLbl = new JLabel("Assay Name");
	
	/**
	 * Read by the combo listeners and the update methods: when false, the platform listener reacts
	 * to selections and the update methods skip writing into the cached PlatformUI.
	 */
	private boolean allowUpdate;
	/**
	 * Built by initModels from the keys of orgBuildMap, and must exist before initComponents hands
	 * it to the organism combo.
	 */
	private DefaultComboBoxModel<String> orgModel;
	
	/**
	 * Selects the combos to match st, then tells the processing-types panel to show the given
	 * setting of the platform that results. Does nothing while needsSave() reports pending
	 * changes.
	 */
	public void gotoProcessingType(final SampleTypeModel st, final String setting) {
		if (needsSave()) {
			return;
		}
		
		final String org = st.getOrganism();
		final String build = st.getBuild();
		final String mfgr = st.getManufacturer();
		final String dt = st.getDataType();
		final String platform = st.getPlatform();
		
		// Clearing the flag stops the early returns that check allowUpdate in the listeners, so
		// each setSelectedItem below repopulates the next combo before that combo is set. That is
		// why the order runs from organism through build, data type and manufacturer to platform.
		final boolean prev = allowUpdate;
		allowUpdate = false;
		orgCbx.setSelectedItem(org);
		buildCbx.setSelectedItem(build);
		dataTypeCbx.setSelectedItem(dt);
		manufacturerCbx.setSelectedItem(mfgr);
		platformCbx.setSelectedItem(platform);
		
		// getPlatform() resolves the platform from the combo values just set, so the platform is
		// looked up only after all five selections are in place.
		procTypes.go(getPlatform().model, setting);
		allowUpdate = prev;
	}

	/**
	 * Builds the combos, their listeners and the layout. removeAll first drops the progress bar
	 * that onSelect added. This must run after initModels, because the organism combo is created
	 * from orgModel.
	 */
	private void initComponents() {

		removeAll();

		manufacturerCbx = createTestingCombo(null);
		manufacturerCbx.setToolTipText("Manufacturer");
		dataTypeCbx = createTestingCombo(null);
		dataTypeCbx.setToolTipText("Data Type");
		platformCbx = createTestingCombo(null);
		platformCbx.setToolTipText("Array Type");

		// Data type listener: a null or blank selection, such as while a model is being cleared,
		// is ignored.
		dataTypeCbx.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final String selected = (String) dataTypeCbx.getSelectedItem();
				if (selected == null || "".equals(selected.trim())) {
					return;
				}
				// When updates are allowed and the data type already matches the current
				// platform's, nothing has changed and no repopulation is needed.
				if (allowUpdate && getDataType().equals(getPlatform().getDataType())) {
					return;
				}
				
				updateDataType();
				// Repopulating manufacturers selects the first one, which fires the manufacturer
				// listener and so refreshes the platforms in turn.
				populateManufacturerCbx(getOrganism(), getBuild());
			}
		});

		// Stores the manufacturer only for a non-blank selection. getManufacturer maps null to "",
		// so the platform list is rebuilt only when some manufacturer is selected.
		manufacturerCbx.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final String selected = (String) manufacturerCbx.getSelectedItem();
				if (selected != null && !"".equals(selected.trim())) {
					updateManufacturer();
				}
				final String manuf = getManufacturer();
				if (manuf != null && !manuf.isEmpty()) {
					populatePlatforms(manuf, getOrganism(), getBuild());
				}
			}
		});
		
		// Passes the resolved model, or null when the five combo values match no platform, so the
		// processing-types panel follows the current selection.
		platformCbx.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent actionEvent) {
				if (!allowUpdate) {
					updatePlatformString();

					if (getPlatform() != null) {
						procTypes.selectPlatform(getPlatform().model);
					} else {
						procTypes.selectPlatform(null);
					}
					
				}
			}
		});

		// Starts with the empty buildModel; updateBuildCombo replaces the model each time the
		// organism changes.
		buildCbx = createTestingCombo(buildModel);
		buildCbx.setToolTipText("Build");
		orgCbx = createTestingCombo(orgModel);
		// "Human" is used only for the skip check when no platform resolves; the early return
		// happens only while allowUpdate is set.
		final ActionListener orgAction = new ActionListener() {
			public void actionPerformed(final ActionEvent actionEvent) {
				final String org0 = getPlatform() == null ? "Human" : getPlatform().getOrganism();
				if (allowUpdate && org0.equals(getOrganism())) {
					return;
				}
				
				// The builds are rebuilt first, so getBuild() already returns a build of the new
				// organism when organismChanged recomputes the data types.
				updateBuildCombo();
				updateOrganism();
				organismChanged(getOrganism(), getBuild());
			}
		};
		orgCbx.addActionListener(orgAction);
		// With no resolved platform, the build compared against is "".
		buildCbx.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent actionEvent) {
				final String build0 = getPlatform() == null ? "" : getPlatform().getBuild();
				if (allowUpdate && getBuild().equals(build0)) {
					return;
				}
				
				// Recomputes the data types offered for the new build, then rebuilds the
				// manufacturers for it.
				organismChanged(getOrganism(), getBuild());
				updateBuild();
				populateManufacturerCbx(getOrganism(), getBuild());
			}
		});

		setLayout(new BorderLayout());

		// The anonymous subclass forwards reset-sample lists from the processing-types panel back
		// to this panel's listOfResetSamples.
		procTypes = new NewProcessingTypesPanel(this, canEditSettings) {
			public void listOfResetSamples(final List<String> samples) {
				ArrayPlatformsPanel.this.listOfResetSamples(samples);
			}
		};
		final JPanel p1 = new JPanel(new BorderLayout());
		
		final JPanel midPanel = new JPanel(new MigLayout());
		
		midPanel.add(new JLabel("Build"), "align center");
		midPanel.add(new JLabel("Data Type"), "align center");
		midPanel.add(manufacturerLbl, "align center");
		midPanel.add(platformLbl, "align center, wrap");
		
		midPanel.add(buildCbx);
		midPanel.add(dataTypeCbx);
		midPanel.add(manufacturerCbx);
		midPanel.add(platformCbx, "wrap");
		
		midPanel.add(new JSeparator(), "grow, span, wrap");
		midPanel.add(new JLabel("Processing Types"));
		p1.add(midPanel, BorderLayout.NORTH); 

		p1.add(procTypes, BorderLayout.CENTER);
		add(p1, BorderLayout.CENTER);

		//populate for the first time.
		orgAction.actionPerformed(null);

		final JPanel confirmPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
		confirmPanel.add(cancelButton);
		confirmPanel.add(confirmButton);
		add(confirmPanel, BorderLayout.SOUTH);
	}
	
	//--------
	//Models
	//--------
	private final DefaultComboBoxModel<String> buildModel = new DefaultComboBoxModel<String>();
	
	
	//---------------------
	// Combo Box Management
	//---------------------
	private Map<String, List<String>> orgBuildMap;
	
	/**
	 * Lists the builds mapped to the selected organism and selects the first. For example, an
	 * organism mapped to [b1, b2] gives the model [b1, b2] with b1 selected. The organism must be
	 * present in orgBuildMap with at least one build.
	 */
	private void updateBuildCombo() {
		final String org = orgCbx.getSelectedItem().toString();
		final String[] builds = orgBuildMap.get(org).toArray(new String[0]);
		final String build0 = builds[0];
		buildCbx.setModel(new DefaultComboBoxModel<String>(builds));
		buildCbx.setSelectedItem(build0);
	}
	
	/**
	 * Returns "" instead of null, so callers can build path strings and test with isEmpty without
	 * a null check.
	 */
	String getManufacturer() {
		final String str = (String) manufacturerCbx.getSelectedItem();
		return str == null ? "" : str;
	}
	
	/**
	 * As with the manufacturer, a missing selection becomes "".
	 */
	String getPlatformString() {
		final String str = (String) platformCbx.getSelectedItem();
		return str == null ? "" : str;
	}
	
	/**
	 * A mutable view of one PlatformModel. Instances are cached per model in modelToUI, so edits
	 * made through getPlatform() stay on the same object. toString supplies the label shown in a
	 * combo.
	 */
	private class PlatformUI {
		public void setName(final String name) { this.name = name; }
		public String getName() { return name; }
		public void setOrganism(final String org) { organism = org; }
	    public String getOrganism() { return organism; }
		public void setBuild(final String build) { this.build = build; }
		public String getBuild() { return build; }
		public void setManufacturer(final String mfgr) { this.mfgr = mfgr; }
		public String getManufacturer() { return mfgr; }
		public void setDataType(final String dataType) { this.dataType = dataType; }
		public String getDataType() { return dataType; }
		/**
		 * The constructor copies name, organism, build and data type from the model; mfgr is not
		 * set there and stays null until setManufacturer is called.
		 */
		String name = null, organism = null, build = null, mfgr = null, dataType = null;
		private String platform;

		public void setSampleCount(final int sampleCount) {
			this.sampleCount = sampleCount;
		}

		public int getSampleCount() {
			return sampleCount;
		}

		private int sampleCount;
		
		PlatformModel model;
		
		/**
		 * Copies the model's label into name, together with its organism, build and data type.
		 */
		PlatformUI(final PlatformModel model) {
			this.model = model;
			name = model.getLabel();
			organism = model.getOrganism();
			build = model.getBuild();
			dataType = model.getDataType();
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * Swaps the backing model for the one stored under the path built from this view's
		 * organism, build and manufacturer plus the given platform name.
		 */
		public void setPlatform(final String platform) {
			model = pathToModel.get(ArrayPlatformsPanel.platformPath(getOrganism(), getBuild(), getManufacturer(), platform));
		}
		
		
	}
	
	/**
	 * For example, ("Human", "b1", "M") gives "Organisms/Human/b1/Manufacturers/M".
	 */
	private static String manufacturerPath(final String org, final String build, final String manufacturer) {
		return "Organisms/" + org + "/" + build + "/Manufacturers/" + manufacturer;
	}
	
	/**
	 * Adds "/" and the platform to the manufacturer path; the result is the key that getPlatform
	 * and platformExists look up in pathToModel.
	 */
	public static String platformPath(final String org, final String build, final String manufacturer, final String platform) {
		return manufacturerPath(org, build, manufacturer) + "/" + platform;
	}
	
	/**
	 * Builds the path from the four current combo values. Returns null when no model is stored
	 * under it, otherwise the cached PlatformUI for that model.
	 */
	PlatformUI getPlatform() {
		final String k = platformPath(getOrganism(), getBuild(), getManufacturer(), getPlatformString());
		final PlatformModel model = pathToModel.get(k);
		if (model == null) {
			return null;
		}
		return getPlatformUI(model);
	}

	/**
	 * True only when a model is stored under the path for exactly these four values.
	 */
	public boolean platformExists(final String organism, final String build, final String manufacturer, final String platform) {
		return pathToModel.get(platformPath(organism, build, manufacturer, platform)) != null;
	}
	
	/**
	 * Like the other update methods below, this copies one combo value into the current
	 * PlatformUI, but only while allowUpdate is set.
	 */
	void updateOrganism() {
		if (allowUpdate) {
			getPlatform().setOrganism(getOrganism());
		}
	}
	
	void updateBuild() {
		if (allowUpdate) {
			getPlatform().setBuild(getBuild());
		}
	}
	
	void updateManufacturer() {
		if (allowUpdate) {
			getPlatform().setManufacturer(getManufacturer());
		}
	}
	
	void updateDataType() {
		if (allowUpdate) {
			getPlatform().setDataType(getDataType());
		}
	}
	
	void updatePlatformString() {
		if (allowUpdate) {
			getPlatform().setPlatform(getPlatformString());
		}
	}

	/**
	 * Each data type is kept only if at least one of its manufacturers has a non-empty platform
	 * list for the current organism and build. For example, if data type X lists manufacturers [A,
	 * B] and "Human/b1/B" maps to platforms, X is offered. With an empty organism or build, the
	 * data type combo is hidden and populateManufacturerCbx hides the manufacturer combo.
	 */
	protected void organismChanged(final String organism, final String build) {
		if (isEmpty(organism) || isEmpty(build)) {
			dataTypeCbx.setVisible(false);
			populateManufacturerCbx(organism, build);
		} else {
			dataTypeCbx.setVisible(true);
			
			// The selection is read before setModel replaces it, so it can be restored if the new
			// list still offers it.
			final String selectedDataType = dataTypeCbx.getSelectedItem() == null ? null : dataTypeCbx.getSelectedItem().toString();
			
			final ArrayList<String> dataTypesOfBuild = new ArrayList<String>(dataTypes.length);
			for(final String dataType : dataTypes) {
				boolean found = false;
				for(final String manufacturer : JavaConversions.seqAsJavaList(FileProcessingTypes.listManufacturers(dataType))) {
					final List<String> platforms = platformsByManufacturer.get(getOrganism() + "/" + getBuild() + "/" + manufacturer);
					if(platforms != null && ! platforms.isEmpty()) {
						found = true;
					}
				}
				if(found) {
					dataTypesOfBuild.add(dataType);
				}
			}
			
			dataTypeCbx.setEnabled(true);
			dataTypeCbx.setModel(new DefaultComboBoxModel<String>(dataTypesOfBuild.toArray(new String[dataTypesOfBuild.size()])));
			
			// The previous data type is kept when it is still offered; otherwise the first entry
			// is chosen.
			if(dataTypesOfBuild.contains(selectedDataType)) {
				dataTypeCbx.setSelectedItem(selectedDataType);
			}
			
			if(dataTypeCbx.getModel().getSize() > 0) {
				if(selectedDataType != null && dataTypesOfBuild.contains(selectedDataType)) {
					dataTypeCbx.setSelectedItem(selectedDataType);
				}
				else {
					dataTypeCbx.setSelectedIndex(0);	
				}
				
				populateManufacturerCbx(organism, build);
			} else {
				// With no data type available for this build, passing nulls makes
				// populateManufacturerCbx hide the manufacturer controls.
				populateManufacturerCbx(null, null);
			}
		}
	}
	
	/**
	 * Whitespace-only strings do not count as empty here.
	 */
	private static boolean isEmpty(String str) {
		return (str == null) || str.equals("");
	}
	
	/**
	 * Offers the manufacturers listed for the selected data type that also appear for the
	 * organism/build, keeping the data type's order. For example, a data type with [A, B, C] and
	 * an organism/build with [C, A] gives [A, C] with A selected. Both combos are hidden when the
	 * organism or build is empty, and the manufacturer combo is hidden when no data type is
	 * selected.
	 */
	private void populateManufacturerCbx(final String organism, final String build) {
		manufacturerCbx.removeAllItems();
		manufacturerCbx.setEnabled(true);
		if (isEmpty(organism) || isEmpty(build)) {
			dataTypeCbx.setVisible(false);
			manufacturerCbx.setVisible(false);
		} else {
			dataTypeCbx.setVisible(true);
			final String selectedDataType = dataTypeCbx.getSelectedItem() == null ? null : dataTypeCbx.getSelectedItem().toString();
			
			manufacturerCbx.setVisible(true);
			manufacturerLbl.setVisible(true);
			
			if(dataTypeCbx.getSelectedItem() != null) {
			final List<String> manufacturers = manufacturersByOrgBuild.get(organism + "/" + build);
			// The list is copied because mfgsByDataType holds unmodifiable lists, and removing
			// through their iterator would throw UnsupportedOperationException.
			final ArrayList<String> specificManufactures = new ArrayList<String>(mfgsByDataType.get(selectedDataType));
			
			if(! specificManufactures.isEmpty()) {
				final Iterator<String> iter = specificManufactures.iterator();
				while(iter.hasNext()) {
					final String manufacturer = iter.next();
					if(! manufacturers.contains(manufacturer)) {
						iter.remove();
					}
				}
			}
			
			// setSelectedIndex(0) fires the manufacturer listener, which fills the platform combo.
			manufacturerCbx.setModel(new DefaultComboBoxModel<String>(specificManufactures.toArray(new String[] {})));
			if(specificManufactures.size() > 0) {
			   manufacturerCbx.setSelectedIndex(0);
			   // For data types in HIDE_DATA_TYPE_QUALIFIERS, a manufacturer is still selected so
			   // platforms resolve, but its combo and label are hidden.
			   if (hideDataTypeQualifiers(selectedDataType)) {
					   	manufacturerCbx.setVisible(false);
						manufacturerLbl.setVisible(false);
			   }
			} else {
				// An index of -1 clears the selection, so getManufacturer returns "" afterwards.
				manufacturerCbx.setSelectedIndex(-1);

				manufacturerCbx.setVisible(false);
				manufacturerLbl.setVisible(false);
			}
		} else {
			manufacturerCbx.setVisible(false);
			manufacturerLbl.setVisible(false);
		}
		}
	}
	/**
	 * Names of the data types for which the manufacturer and platform controls are hidden,
	 * although still selected.
	 */
	private final static HashSet<String> HIDE_DATA_TYPE_QUALIFIERS = new HashSet<String>(Arrays.asList(new String[] {
	  BAMMultiscaleFileType$.MODULE$.NAME(), BAMSelfRefFileType$.MODULE$.NAME(), OgmVcfFileType$.MODULE$.NAME(),
	  OgmBamMsrFileType$.MODULE$.NAME(), OgmBamSelfRefFileType$.MODULE$.NAME()
	}));
	private boolean hideDataTypeQualifiers(final String selectedDataType) {
		return HIDE_DATA_TYPE_QUALIFIERS.contains(selectedDataType);
	}
	
	/**
	 * Takes the platforms stored for "organism/build/manufacturer" and narrows them through
	 * FileProcessingTypes.getRestrictedListOfArrayTypes for the current data type. Selecting the
	 * first result fires the platform listener. An empty manufacturer, organism or build clears
	 * and hides the combo.
	 */
	private void populatePlatforms(final String manufacturer, final String organism, final String build) {
		platformCbx.setEnabled(true);
		
		if (isEmpty(manufacturer) || isEmpty(organism) || isEmpty(build)) {
			platformCbx.removeAllItems();
			platformCbx.setVisible(false);
			platformLbl.setVisible(false);
		} else {
			platformCbx.setVisible(true);
			platformLbl.setVisible(true);
			
			final List<String> platforms = platformsByManufacturer.get(organism + "/" + build + "/" + manufacturer);
			final List<String> restrictedListOfArrayTypes = JavaConversions.seqAsJavaList(FileProcessingTypes.getRestrictedListOfArrayTypes(getDataType(), JavaConversions.asScalaIterable(platforms)));
			platformCbx.setModel(new DefaultComboBoxModel<String>(restrictedListOfArrayTypes.toArray(new String[] {})));
			final String selectedDataTypeName = dataTypeCbx.getSelectedItem() == null ? null : dataTypeCbx.getSelectedItem().toString();
			if(restrictedListOfArrayTypes.size() > 0) {
				platformCbx.setSelectedIndex(0);
			}
			else {
				platformCbx.setSelectedIndex(-1);
				platformCbx.setEnabled(true);

			}
			if (hideDataTypeQualifiers(selectedDataTypeName)) {
				platformCbx.setVisible(false);
				platformLbl.setVisible(false);
			}
		}
	}
	
	//------------------
	// Resource Loading
	//------------------
	
	//Maps which define the hierarchy to be represented in the manifest comboboxes.
	//They are filled in by initResources, which runs in a background worker.
	private final Map<String, List<String>> manufacturersByOrgBuild = new HashMap<String, List<String>>();
	/**
	 * Keys are "organism/build/manufacturer". In manufacturersByOrgBuild above, keys are
	 * "organism/build". Both are filled by initProcTypeResources before any combo is built.
	 */
	private final Map<String, List<String>> platformsByManufacturer = new HashMap<String, List<String>>();
	
	/**
	 * Keyed by "organism/build/manufacturer/platform". Pool tasks write these two maps, so each
	 * write is synchronized on the map itself.
	 */
	private final Map<String, String> platformPaths = new HashMap<String, String>();
	private final Map<String, String[]> settingsByPlatform = new HashMap<String, String[]>();
	
	/**
	 * Every file processing type name; customFileTypesChanged reloads it.
	 */
	private String[] dataTypes;

	private final Map<String, List<String>> mfgsByDataType = new HashMap<String, List<String>>();
	/**
	 * Keyed by "organism/build/manufacturer/platform/setting", and filled from the setting tasks'
	 * results once they complete.
	 */
	private final Map<String, String> settingsDescriptions = new HashMap<String, String>();
	
	private static final ExecutorService threadPool = BdExecutorUtils.threadPool;
	
	/**
	 * Read and written without synchronization, from getPlatform and PlatformUI lookups on the
	 * thread running the listeners.
	 */
	private Map<PlatformModel, PlatformUI> modelToUI = new HashMap<PlatformModel, PlatformUI>();
	
	/**
	 * Creates the view on first request and returns the same instance afterwards.
	 */
	private PlatformUI getPlatformUI(final PlatformModel model) {
	    PlatformUI result = modelToUI.get(model);
	    if (result == null) {
	    	result = new PlatformUI(model);
	    	modelToUI.put(model, result);
	    }
		return result;
	}
	
	/**
	 * The organism order in the combo follows the iteration order of orgBuildMap's key set.
	 */
	private void initModels() {
		final String[] orgs = orgBuildMap.keySet().toArray(new String[0]);
		orgModel = new DefaultComboBoxModel<String>(orgs);
	}
	
	/**
	 * Builds the task that loads one setting of one platform: the saved processing type, its file
	 * processing type (or the default for the platform's data type when none is saved), and its
	 * description. The task then stores a ProcTypeModel under the setting name in
	 * platformModel.procTypes. Several settings of one platform run at once, so the model is built
	 * and stored while holding the lock on procTypes. The task returns the description.
	 */
	private Callable<String> procTypeCallable(final String platformPath, final PlatformModel platformModel, final List<String> templates, final String setting, final ResourceStore resourceStore) {
			return new Callable<String>() {
				public String call() {
					final DNAProcessingType pt = DNAProcessingTypes.getSavedProcessingType(platformPath, setting);
					Option<FileProcessingType> fptopt = DNAProcessingTypes.getSavedFileProcessingTypeOption(platformPath, setting);
					if(! fptopt.isDefined()) {
						fptopt = FileProcessingTypes.getDefaultFileProcessingType(platformModel.getDataType(), resourceStore);
					}
					final String desc = DNAProcessingTypes.getNamedTypeDescription(platformPath, setting);
					synchronized (platformModel.procTypes) {
						final ProcTypeModel m = new ProcTypeModel(platformModel, setting, pt, templates.contains(setting), (ProcTypesStore) DNAProcessingTypes$.MODULE$);
						if(fptopt.isDefined()) {
							final FileProcessingType fpt = fptopt.get();
							m.setFileProcType(fpt);
							final String fptName = fpt.getName();
							// For these BAM-based file types, the restricted parameter list is
							// recovered from the cached processing type for the platform path,
							// when one is cached.
							if(fptName.equals(BAMMultiscaleFileType.NAME()) || 
							   fptName.equals(BAMSelfRefFileType.NAME())    || 
							   fptName.equals(OgmBamMsrFileType.NAME())     || 
							   fptName.equals(OgmBamSelfRefFileType.NAME())) {
								final ProcessingType from = getCachedDataTypeFromPlatPath(platformPath, fptName); 
								if(from != null) {
									m.recoverParamRestrictedListFrom(from);
								}
							}
						}
						m.setDescription(desc);
						// When the saved type's id differs from the setting name, the id is set to
						// the name and the type is saved back under that name.
						if (!pt.getId().equals(setting)) {
							pt.setId(setting);
							System.err.println("fixing up " + setting + ": " + pt.getId());
							DNAProcessingTypes.saveNamedProcessingType(platformPath, setting, pt);
						}
						platformModel.procTypes.put(setting, m);
					}
					return desc;
				}
			};
	}
	
	/**
	 * Runs on the worker thread. An empty orgBuildMapParam makes the panel use the organism-build
	 * map from the resources. initDataTypeResources waits for all its tasks, so every
	 * per-data-type file setting is stored before any processing-type task starts.
	 */
	private void initResources(final Map<String, List<String>> orgBuildMapParam) {
		final NexusResources rsrcs = new NexusResources(NexusUser.user().resourceStore());
		
		orgBuildMap = orgBuildMapParam.isEmpty() ? rsrcs.getOrganismBuildMap() : orgBuildMapParam;
		
		final scala.collection.immutable.Map<String, scala.collection.immutable.Map<String, scala.collection.immutable.Map<String, IndexedSeq<String>>>> platformsMap = (
				rsrcs.getPlatformsMap());
		final Set<String> orgs = JavaConversions.asJavaSet(platformsMap.keySet());
		initDataTypeResources(rsrcs);
		initProcTypeResources(orgs, platformsMap, rsrcs.getStore());
	}
	
	/**
	 * Works in two phases. The loops fill the manufacturer and platform maps and submit one task
	 * per platform. Each such task registers its PlatformModel and submits one task per setting
	 * into futs.
	 */
	private void initProcTypeResources(final Set<String> orgs, final scala.collection.immutable.Map<String, scala.collection.immutable.Map<String, scala.collection.immutable.Map<String, IndexedSeq<String>>>> platformsMap, final ResourceStore resourceStore) {
		
		final Map<String, Future<String>> futs = new HashMap<String, Future<String>>();
		
		//First initialize the deep hierarchy for all organism builds
		final Map<String, Future<String[]>> procTypeFuts = new HashMap<String, Future<String[]>>();
		for (final String org : orgs) {
			// org comes from the key set of platformsMap, so the Option is defined and get()
			// returns the builds map.
			final scala.collection.immutable.Map<String, scala.collection.immutable.Map<String, IndexedSeq<String>>> buildsMap = platformsMap.get(org).get();
			final Set<String> builds = JavaConversions.asJavaSet(buildsMap.keySet());
			
			for (final String build : builds) {
				
				final String orgBuildKey = org + "/" + build;
				final scala.collection.immutable.Map<String, IndexedSeq<String>> manufacturesMap = buildsMap.get(build).get();
				
				final List<String> manufacturers = JavaConversions.asJavaList(manufacturesMap.keySet().toList());
				manufacturersByOrgBuild.put(orgBuildKey, manufacturers);
				
				for (final String manufacturer : manufacturers) {
					
					final List<String> platforms = JavaConversions.asJavaList(manufacturesMap.get(manufacturer).get());
					
					final String mfgKey = orgBuildKey + "/" + manufacturer;
					
					platformsByManufacturer.put(mfgKey, platforms);
					
					for (final String platform : platforms) {
						
						final String platKey = mfgKey + "/" + platform;
						procTypeFuts.put(platKey, threadPool.submit(new Callable<String[]>() {
								public String[] call() {
									final String platformPath = NexusResources.pathToPlatform(org, build, manufacturer, platform);
									final List<String> templates = Arrays.asList(DNAProcessingTypes.listResourceSettingsOnPath(platformPath));
									final String[] allSettingNames = DNAProcessingTypes.listDNAProcessingTypes(platformPath);
									synchronized (settingsByPlatform) {
										settingsByPlatform.put(platKey, allSettingNames);
									}
									
									synchronized (platformPaths) {
										platformPaths.put(platKey, platformPath);
									}
									
									PlatformModel platformModel;
									// The lookup and insert share one lock on platformModels, so
									// concurrent tasks for the same path create at most one
									// PlatformModel.
									synchronized (platformModels) {
										platformModel = pathToModel.get(platformPath);
										if (platformModel == null) {
											platformModel = new PlatformModel(platKey, platformPath, platformPath);
											platformModel.setOrganism(org);
											platformModel.setBuild(build);
											platformModel.setManufacturer(manufacturer);
											platformModel.setLabel(platform);
											pathToModel.put(platformPath, platformModel);
											platformModels.add(platformModel);
										}
										
									}
									
									for (final String setting : allSettingNames) {
										final Future<String> fut = threadPool.submit(procTypeCallable(platformPath, platformModel, templates, setting, resourceStore));
										final String k = org + "/" + build + "/" + manufacturer + "/" + platform + "/" + setting;
										synchronized (futs) {
										    futs.put(k, fut);
										}
									}
									return allSettingNames;
								}
						    }));
					}
				}
			}
		}
		
		// All setting tasks are submitted from inside the platform tasks, so waiting for every
		// platform task first leaves futs complete before the loop below reads it.
		for (final Map.Entry<String, Future<String[]>> ent : procTypeFuts.entrySet()) {
			BdExecutorUtils.get(ent.getValue());
		}

		// Each setting description is stored under the same five-part key its future was stored
		// under.
		for (final Map.Entry<String, Future<String>> ent : futs.entrySet()) {
			final String desc = BdExecutorUtils.get(ent.getValue());
			settingsDescriptions.put(ent.getKey(), desc);
		}

	}
	
	/**
	 * For each data type, this records its manufacturers and its setting names, taken from the
	 * ".xml" files under "FileTypes/<dataType>". For example, "default.xml" yields "default" and
	 * other files are skipped. It then submits one task per data type to build its file processing
	 * settings, and waits for all of them.
	 */
	private void initDataTypeResources(final NexusResources rsrcs) {	
		final Map<String, Future<String[]>> procTypeFuts = new HashMap<String, Future<String[]>>();
		dataTypes = FileProcessingTypes.allFileProcessingTypes();
		
		for (final String dataType : dataTypes) {
			final List<String> mfgs = JavaConversions.seqAsJavaList(FileProcessingTypes.listManufacturers(dataType));
			mfgsByDataType.put(dataType, Collections.unmodifiableList(mfgs));
			
			final List<String> fileNames  = rsrcs.listFileNames("FileTypes/" + dataType);
			if(fileNames.isEmpty()) {
				fileSettingNamesByDataType.put(dataType, Collections.EMPTY_LIST);
			}
			else {
				final List<String> settingNames = new ArrayList<String>(fileNames.size());
				for(final String fn : fileNames) {
					if(fn.endsWith(".xml")) {
						settingNames.add(fn.substring(0, fn.length() - ".xml".length()));
					}
				}
				fileSettingNamesByDataType.put(dataType, Collections.unmodifiableList(settingNames));
			}
			
			procTypeFuts.put(dataType, threadPool.submit(new Callable<String[]>() {
				public String[] call() throws Exception {
					final boolean isNgsMsBam  = dataType.equals(BAMMultiscaleFileType.NAME());
					final boolean isNgsSrBam  = dataType.equals(BAMSelfRefFileType.NAME());
					final boolean isOgmMsBam  = dataType.equals(OgmBamMsrFileType.NAME());
					final boolean isOgmSrBam  = dataType.equals(OgmBamSelfRefFileType.NAME());
			
					// The four BAM-based types get one FileProcessingType per organism build,
					// built from the available SNP files or OGM BAF cluster files. The
					// self-reference types also get genome masking labels.
					if(isNgsMsBam || isNgsSrBam || isOgmMsBam || isOgmSrBam) {
						// orgBuildMap was assigned by initResources before this method was called.
						for(final String org : orgBuildMap.keySet()) {
							for (final String build : orgBuildMap.get(org)) {
								final scala.collection.immutable.List<String> snpFiles = FileProcessingTypes.availableSnpFiles(org, build, rsrcs.getStore());
								final scala.collection.immutable.List<String> ogmBafClusterFiles = FileProcessingTypes.availableOgmBafClusterFiles(org, build, rsrcs.getStore());
								final FileProcessingType fpt;
								if(isNgsMsBam) {
									fpt = new BAMMultiscaleFileType(snpFiles);
								}
								else if(isOgmMsBam) {
									fpt = new OgmBamMsrFileType(ogmBafClusterFiles);
								}
								else {
									final String genomeMaskingConfigFile = isNgsSrBam ? BAMSelfRefFileType.GENOME_MASKING_CONFIG_FILE() : OgmBamSelfRefFileType.GENOME_MASKING_CONFIG_FILE();
									final scala.collection.immutable.List<String> genomeMaskingLabels = FileProcessingTypes.availableGenomeMaskingLabels(rsrcs.getStore(), org, build, genomeMaskingConfigFile);
									fpt = isNgsSrBam ? new BAMSelfRefFileType(snpFiles, genomeMaskingLabels) : new OgmBamSelfRefFileType(ogmBafClusterFiles, genomeMaskingLabels);
								}
								// The key joins data type and build with ":", for example "X:b1";
								// the other types below are stored under the bare data type name.
								fileSettingByDataType.put(dataType + ":" + build, fpt);
							}
						}						
					}
					else {
						// A data type without a default file processing type gets no entry.
						final Option<FileProcessingType> procTypeOpt = FileProcessingTypes$.MODULE$.getDefaultFileProcessingType(dataType, rsrcs.getStore());
						if(procTypeOpt.isDefined()) {
							fileSettingByDataType.put(dataType, procTypeOpt.get());
						}
					}
					return new String[] {};
				}
			}));
		}
		for (final Map.Entry<String, Future<String[]>> ent : procTypeFuts.entrySet()) {
			BdExecutorUtils.get(ent.getValue());
		}
	}
	
	/**
	 * Reloads data type names and manufacturers. Setting names already read are kept, and data
	 * types new since loading get an empty list.
	 */
	public void customFileTypesChanged() {
		dataTypes = FileProcessingTypes.allFileProcessingTypes();
		for (final String dataType : dataTypes) {
			final List<String> mfgs = JavaConversions.seqAsJavaList(FileProcessingTypes.listManufacturers(dataType));
			mfgsByDataType.put(dataType, Collections.unmodifiableList(mfgs));
			if(fileSettingNamesByDataType.get(dataType) == null) {
				fileSettingNamesByDataType.put(dataType, Collections.EMPTY_LIST);
			}
		}
		// force a refresh
		buildCbx.setSelectedItem(buildCbx.getSelectedItem());
	}
	
	/**
	 * needsInit makes sure the loading worker starts only once; initDone becomes true after the
	 * components exist.
	 */
	private boolean needsInit = true;
	private boolean initDone = false;

	boolean initDone() {
		return initDone;
	}

	/**
	 * On the first call, shows an indeterminate progress bar and loads resources off the event
	 * thread, then builds the models and components and calls whenDone. Later calls only run
	 * checkButtons, so orgBuildMapParam and whenDone are used on the first call alone.
	 */
	public void onSelect(final Map<String, List<String>> orgBuildMapParam, final Fun<Void, Void> whenDone) {
		
		if (needsInit) {
			needsInit = false;
			final JProgressBar progress = new JProgressBar();
			progress.setIndeterminate(true);
			add(progress, BorderLayout.SOUTH);
		
			new BdSwingxWorker(false) {

				@Override
				protected void finishUp(boolean cancelled) {
					// initModels must come first, since initComponents builds the organism combo
					// from orgModel.
					initModels();
					initComponents();
					checkButtons();
					
					initDone = true;
					
					whenDone.eval(null);
				}
	
				@Override
				protected Object compute(ProgressDone progress) {
					initResources(orgBuildMapParam);
					return null;
				}
			}.start(false);
		} else {
			checkButtons();
		}
	}
	
	/**
	 * Adds a DNA status value to the attributes identifying the processing type.
	 */
	private static Map<String,String> dnaAttributeMapForDNAStatusQuery(final ProcTypeModel ptm, final String setting, final String dnaStatus) {
		 final Map<String,String> dnaAttributes = dnaAttributeMapForProcType(ptm, setting);
		 dnaAttributes.put(DNASampleData.STATUS(), dnaStatus);
		 
		 return dnaAttributes;
	}
		
	/**
	 * Identifies a processing type's samples by the platform's build, manufacturer and label plus
	 * the setting name.
	 */
	private static Map<String,String> dnaAttributeMapForProcType(final ProcTypeModel ptm, final String setting) {
		 final Map<String,String> dnaAttributes = new HashMap<String,String>();
		 dnaAttributes.put(DNASampleData.BUILD(), ptm.getPlatform().getBuild());
		 dnaAttributes.put(DNASampleData.MANUFACTURER(), ptm.getPlatform().getManufacturer());
		 dnaAttributes.put(DNASampleData.PLATFORM(), ptm.getPlatform().getLabel());
		 dnaAttributes.put(DNASampleData.PROCESSING_SETTING(), setting);
		 return dnaAttributes;
	}
	
	private static Map<String,String> dnaAttributeMapForProcessedQuery(final ProcTypeModel ptm, final String setting) {
		return dnaAttributeMapForDNAStatusQuery(ptm, setting, DNASampleData.PROCESSED());
	}

	/**
	 * Samples processed with this platform and setting that carry the LOCKED_BY attribute. The
	 * sample-attribute map is empty, and Option.apply(null) yields None for the last argument.
	 */
	@Override
	protected List<String> queryLockedSamples(final ProcTypeModel pt, final String setting) {
		final Option<String> st = Option.apply(null);
		return new ArrayList<String>(JavaConversions.asJavaSet(
				bd.domainentities.core.NexusUser.user().domainQueryClient().retrieveMatchedSampleNames(
						JavaConversions.asScalaMap(Collections.<String,String>emptyMap()),
						JavaConversions.asScalaMap(dnaAttributeMapForProcessedQuery(pt, setting)),
						JavaConversions.asScalaSet(Collections.singleton(Sample$.MODULE$.LOCKED_BY())),
						st)));
	}

	/**
	 * Takes the query terms for processed samples and adds a negated term on the workflow stage,
	 * which excludes samples whose stage is NOT_REVIEWED.
	 */
	@Override
	protected List<String> queryReviewedSamples(final ProcTypeModel pt, final String setting) {
		final Option<String> st = Option.apply(null);
		final List<String> querySet = new ArrayList<String>(JavaConversions.seqAsJavaList(DomainQueryClient$.MODULE$
				.dnaAttributeQuerySeq(JavaConversions.asScalaMap(dnaAttributeMapForProcessedQuery(pt, setting)))));
		querySet.add("-" + QueryClient$.MODULE$.DNA_ATTRIBUTE() + DNASampleData$.MODULE$.WF_STAGE() + "=\"" + WorkflowStage$.MODULE$.NOT_REVIEWED() + "\"");
		
		return new ArrayList<String>(
				JavaConversions.asJavaSet(
						bd.domainentities.core.NexusUser.user().domainQueryClient().retrieveSampleNames(JavaConversions.asScalaIterable(querySet).toIndexedSeq(), st)));
	}

	/**
	 * Matches the processing type's attributes with no status constraint, and requires CALLS DNA
	 * data with any value ("*").
	 */
	@Override
	protected List<String> queryProcessedSamples(final ProcTypeModel pt, final String setting) {
		final SampleQuery query = new SampleQuery();
		query.addDNAAttributes(JavaConversions.asScalaMap(dnaAttributeMapForProcType(pt, setting)));
		Map<String,String> dnaData = new HashMap<String,String>();
		dnaData.put(DNASampleData.CALLS(), "*");
		query.addDNAData(JavaConversions.asScalaMap(dnaData));
		
		return JavaConversions.asJavaList(query.invoke());
	}

	/**
	 * Samples whose DNA attributes all match, with status PENDING.
	 */
	@Override
	protected List<String> queryPendingSamples(final ProcTypeModel pt, final String setting) {
		final Option<String> st = Option.apply(null);
		return new ArrayList<String>(JavaConversions.asJavaSet(
				bd.domainentities.core.NexusUser.user().domainQueryClient().retrieveSamplesMatchingAllDNAAttributeValues(
						JavaConversions.asScalaMap(dnaAttributeMapForDNAStatusQuery(pt, setting, DNASampleData.PENDING())),
						st)));
	}

	/**
	 * Processed samples that have any STAGED_BY value.
	 */
	@Override
	protected List<String> queryEdittingSamples(final ProcTypeModel pt, final String setting) {
		final SampleQuery query = new SampleQuery();
		query.addDNAAttributes(JavaConversions.asScalaMap(dnaAttributeMapForProcessedQuery(pt, setting)));
		query.addSampleAttributes(query.singleEntryMap(StagableEntity$.MODULE$.STAGED_BY(), "*"));
		
		return JavaConversions.asJavaList(query.invoke());
	}

	/**
	 * Resets every sample processed with this setting; probes are reset too when the file
	 * processing or correction part changed. The reset-sample list is handed to the event thread
	 * through invokeLater. The type, description, file processing type and file settings name are
	 * saved only when no reset reported an error. Returns the error map, which is empty on
	 * success.
	 */
	@Override
	protected Map<String, String> resetAndSave(final ProcTypeModel ptModel) {
		final String path = ptModel.platformModel.getPath();
		
		final List<String> samplesToBeReset = queryProcessedSamples(ptModel, ptModel.getLabel());
		
		final boolean resetProbes = ptModel.isFileProcDirty() || ptModel.isCorrectionDirty();
		
		final Pair<List<String>, Map<String, String>> successFailurePair = resetSamples(samplesToBeReset, resetProbes, ptModel.isDirty(), false);
		
		final List<String> sampleNames = successFailurePair.first;
		final Map<String, String> errors = successFailurePair.second;
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				listOfResetSamples(sampleNames);
			}
		});
		
		if(errors.isEmpty()) {
			DNAProcessingTypes.saveNamedProcessingType(path, ptModel.getLabel(), ptModel.getProcessingType());
			DNAProcessingTypes.setNamedTypeDescription(path, ptModel.getLabel(), ptModel.getDescription());
			if(ptModel.getFileProcType() != null) {
				DNAProcessingTypes.saveNamedFileProcTypeForPlat(path, ptModel.getLabel(), ptModel.getFileProcType());
			}
			DNAProcessingTypes.setFileSettingsName(path, ptModel.getLabel(), ptModel.getFileSettingsName());
		}
		return errors;
	}
	
}
