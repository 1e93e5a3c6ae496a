/*
 * Admin panel for the SNV platforms, each an organism, build and data type, and the processing
 * types under each. Pick a build and data type in the combos to show that platform's types in
 * procTypes. The first onSelect with a non-empty map runs a background worker: initResources reads
 * snvProcessingTypes to fill the build maps and the platform models, then use() builds the GUI on
 * the result. platformPath reads buildBuiltinMap, so it only works for builds that initResources
 * has recorded. Sample queries combine DNA attribute and seqvar filters to find the samples tied
 * to a processing type; resetAndSave resets them and saves only when none fail.
 */
package bd.nexus.admin;

import bd.common.util.Fun;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.DNASampleData$;
import bd.domainentities.core.SampleQuery;
import bd.domainentities.core.SeqVarData$;
import bd.domainentities.core.StagableEntity$;
import bd.domainentities.core.WorkflowStage$;
import bd.nexus.SNVProcessingType;
import bd.nexus.datatype.CustomVcfProcessingTypes;
import bd.nexus.settings.SNVProcessingTypes;
import bd.nexus.settings.io.ProcTypesStore;
import bd.uiutil.BdProgresslessWorker;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.bd.util.Pair;

import net.miginfocom.swing.MigLayout;

import scala.collection.JavaConversions;

@SuppressWarnings("serial")
public class SNVPlatformsPanel extends AbstractPlatformsPanel {

	/**
	 * Build to the data types offered in the data type combo, keyed by build alone, so two
	 * organisms with the same build name share one entry and the last write wins.
	 */
	private Map<String,List<String>> buildDataTypeMap;
	/**
	 * Build to its builtin data types, stored as an empty list when there are none so platformPath
	 * can call contains without a null check.
	 */
	private Map<String,List<String>> buildBuiltinMap;
	
	/**
	 * Organism to the builds that have any SNV data type; set in use() from the result of
	 * initResources.
	 */
	private Map<String,List<String>> orgBuildMap;
	/**
	 * The organism the combos work on, picked once in onSelect; the data type listener uses it to
	 * build the platform path.
	 */
	private String organism;
	private SNVProcessingTypes snvProcessingTypes;
	
	/**
	 * All maps stay empty until onSelect triggers initResources.
	 */
	public SNVPlatformsPanel(Window frame, boolean isAdmin, boolean canEditSettings, SNVProcessingTypes snvProcessingTypesParam) {
		super(frame, isAdmin, canEditSettings);
		buildDataTypeMap = new HashMap<String, List<String>>();
		buildBuiltinMap = new HashMap<String, List<String>>();
		snvProcessingTypes = snvProcessingTypesParam;
	}
	
	/**
	 * Same lookup as getPlatformModel, so the build must already be in buildBuiltinMap.
	 */
	public boolean platformExists(String organism, String build, String dataType) {
		return pathToModel.get(platformPath(organism, build, dataType)) != null;
	}

	public PlatformModel getPlatformModel(String organism, String build, String dataType) {
		return pathToModel.get(platformPath(organism, build, dataType));
	}
	
	/**
	 * For an unknown build this returns an empty array.
	 */
	public String[] dataTypesForBuild(String build) {
		List<String> wrapperList = buildDataTypeMap.get(build);
		if (wrapperList == null) {
			return new String[0];
		} else {
			// Copies the stored list so removing CytoSeq leaves buildDataTypeMap unchanged.
			List<String> list = new ArrayList<String>(wrapperList);
			list.remove("CytoSeq");  // CytoSeq is not offered here
			return list.toArray( new String[0] );
		}
	}
	
	/**
	 * Finds the samples processed under this type's label and resets them, queues the list of
	 * reset names for the Swing event thread, and saves the type and its description only when the
	 * reset reported no errors. The error map is returned either way.
	 */
	@Override
	protected Map<String, String> resetAndSave(ProcTypeModel ptModel) {
		// reset all samples for this seqvar setting
		List<String> samplesToBeReset = queryProcessedSamples(ptModel, ptModel.getLabel());
		
		Pair<List<String>, Map<String,String>> successFailurePair
		= resetSamples(samplesToBeReset, false, false, true);
		
		final List<String> sampleNames = successFailurePair.first;
		Map<String,String> errors = successFailurePair.second;
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				listOfResetSamples(sampleNames);
			}
		});
		
		if (errors.isEmpty()) {
			// then save to resources
			String org = ptModel.platformModel.getOrganism();
			String build = ptModel.platformModel.getBuild();
			String dataType = ptModel.platformModel.getDataType();
			snvProcessingTypes.saveNamedProcessingType(org, build, dataType, ptModel.getLabel(), ptModel.getProcessingType());
			snvProcessingTypes.setNamedTypeDescription(org, build, dataType, ptModel.getLabel(), ptModel.getDescription());
		}
		return errors;
	}

	/**
	 * DNA filter on the platform's build and the given status; baseProcessedQuery passes "*" as
	 * the status.
	 */
	private static scala.collection.Map<String, String> statusDNAAttributesMap(ProcTypeModel ptm, String dnaStatus) {
		Map<String, String> dnaAttributes = new HashMap<String, String>(6);
		dnaAttributes.put(DNASampleData.BUILD(), ptm.getPlatform().getBuild());
		dnaAttributes.put(DNASampleData.STATUS(), dnaStatus);
		return JavaConversions.asScalaMap(dnaAttributes);
	}
	
	/**
	 * Seqvar filter on the platform's data type and the setting name.
	 */
	private static scala.collection.Map<String, String> seqVarDataAndSettings(ProcTypeModel ptm, String seqVarSettings) {
		Map<String, String> seqVarMap = new HashMap<String, String>(6);
		seqVarMap.put(SeqVarData$.MODULE$.DATA_TYPE_NAME(), ptm.platformModel.getDataType());
		seqVarMap.put(SeqVarData$.MODULE$.SETTING_NAME_KEY(), seqVarSettings);
		return JavaConversions.asScalaMap(seqVarMap);
	}

	/**
	 * 
	 * @return map with the events and classification summary keys both set to "*"
	 */
	private static scala.collection.Map<String, String> seqvarIsProcessed() {
		Map<String, String> seqVarMap = new HashMap<String, String>(2);
		seqVarMap.put(SeqVarData$.MODULE$.EVENTS_KEY(), "*");
		seqVarMap.put(SeqVarData$.MODULE$.CLASSIFICATION_SUMMARY(), "*");
		return JavaConversions.asScalaMap(seqVarMap);
	}

	/**
	 * SNV platforms report no file settings for any data type.
	 */
	@Override
	public List<String> fileSettingsForDataType(String dataType) {
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * Called once from onSelect's use(), after organism is set: combos above procTypes, cancel and
	 * confirm at the bottom right.
	 */
	private void initComponents() {
		setLayout(new BorderLayout());
		JPanel p1 = new JPanel(new BorderLayout());
		p1.add( midPanel(), BorderLayout.NORTH);
		p1.add( procTypes, BorderLayout.CENTER );
		add( p1, BorderLayout.CENTER);
		JPanel confirmPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0) );
		confirmPanel.add(cancelButton);
		confirmPanel.add(confirmButton);
		add(confirmPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Creates both combos. A build change swaps in that build's data types and calls
	 * setSelectedIndex(0), which fires the data type listener, so the first platform of the new
	 * build is selected in procTypes.
	 */
	private JPanel midPanel() {
		JPanel midPanel = new JPanel(new MigLayout("", "", ""));
		midPanel.add( new JLabel("Build") );
		midPanel.add( new JLabel("Data Type"), "gapleft 10, wrap" );
		
		buildCbx = createTestingCombo(null);
		buildCbx.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String selBuild = (String) buildCbx.getSelectedItem();
				List<String> dataTypes = buildDataTypeMap.get(selBuild);
				if ( dataTypes == null || dataTypes.isEmpty() ) {
					dataTypeCbx.setModel( new DefaultComboBoxModel() );
				} else {
					dataTypeCbx.setModel( new DefaultComboBoxModel( dataTypes.toArray( new String[0]) ) );
					dataTypeCbx.setSelectedIndex(0);
				}
			}
		});
		midPanel.add( buildCbx );
		
		dataTypeCbx = createTestingCombo(null);
		dataTypeCbx.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Path example: organism "Human", build "hg19", builtin type "X" gives
				// "Human/hg19/X"; a non-builtin "X" gets the CUSTOM segment before "X".
				String path = platformPath(organism, buildCbx.getSelectedItem().toString(), dataTypeCbx.getSelectedItem().toString());
				procTypes.selectPlatform(pathToModel.get(path));
			}
		});
		midPanel.add( dataTypeCbx, "gapleft 10, wrap" );
		midPanel.add( new JLabel("Processing Types") );
		return midPanel;
	}

	/**
	 * needsInit is cleared before the worker starts, so an onSelect during loading only calls
	 * checkButtons; initDone turns true only once use() finishes.
	 */
	private boolean needsInit = true;
	private boolean initDone = false;
	/*
	 * return true iff initialization has been completed.
	 */
	boolean initDone() {
		return initDone;
	}
	/**
	 * Initializes this panel on the first call with a non-empty map; later calls only refresh the buttons.
	 * @param orgBuildMapParam : map of organisms and the builds they want SNV processing for.
	 * @param whenDone : called once initialization has completed.
	 */
	void onSelect(final Map<String,List<String>> orgBuildMapParam, final Fun<Void,Void> whenDone) {
		if ( needsInit && !orgBuildMapParam.isEmpty() ) {
			needsInit = false;
			new BdProgresslessWorker<Map<String,List<String>>>() {
				protected Map<String,List<String>> build() {
					return initResources(orgBuildMapParam);
				}
				protected void use(Map<String,List<String>> result) {
					orgBuildMap = result;
					// set default organism
					Map.Entry<String, List<String>> firstEntry = orgBuildMap.entrySet().iterator().next();
					for ( Map.Entry<String, List<String>> e : orgBuildMap.entrySet() ) {
						if ( ! e.getValue().isEmpty() ) { firstEntry = e; break; }
					}
					organism = firstEntry.getKey();
					// init GUI stuff
					initComponents();
					buildCbx.setModel( new DefaultComboBoxModel( firstEntry.getValue().toArray( new String[0]) ) );
					// A null selection means the chosen organism has no builds, and the data type
					// combo stays empty.
					if ( buildCbx.getSelectedItem() != null ) {
						String selectedBuild = buildCbx.getSelectedItem().toString();
						// Every build in orgBuildMap had data types in initResources, so this get
						// finds an entry.
						dataTypeCbx.setModel( new DefaultComboBoxModel( buildDataTypeMap.get(selectedBuild).toArray( new String[0] ) ) );
						// Fires the build listener, which reloads the data types and selects the
						// first platform.
						buildCbx.setSelectedIndex(0);
					}
					
					// sync with parent window
					initDone = true;
					// Runs after initDone is set, so the caller sees the panel as initialized.
					whenDone.eval(null);
				};
			}.start();
		} else {
			checkButtons();
		}
	}
	
	/*
	 * Find all data types to be supported and establish processing types for them. 
	 */	
	private Map<String,List<String>> initResources(Map<String,List<String>> orgBuildMapParam) {
		Map<String, List<String>> scala2JavaMap = new HashMap<String, List<String>>();
		for( Map.Entry<String, List<String>> entry : orgBuildMapParam.entrySet() ) {
			List<String> snvContainingBuilds = new ArrayList<String>(entry.getValue().size());
			String org = entry.getKey();
			List<String> builds = entry.getValue();
			for(String build : builds) {
				List<String> dataTypesForBuild = JavaConversions.asJavaList(snvProcessingTypes.getDataTypes(org, build));
				List<String> builtinForBuild = JavaConversions.asJavaList(snvProcessingTypes.getBuiltinDataTypes(org, build));
				if ( ! builtinForBuild.isEmpty() ) {
					buildBuiltinMap.put(build, builtinForBuild);
				} else {
					buildBuiltinMap.put(build, Collections.<String>emptyList());
				}
				if ( ! dataTypesForBuild.isEmpty() ) {
					snvContainingBuilds.add(build);
					List<String> actuallyAddedDataTypes = new ArrayList<String>(dataTypesForBuild.size());
					for ( String dataType : dataTypesForBuild ) {
						// A data type with no processing types still gets a registered platform
						// model but is left out of the combo list.
						int added = addPlatformModel(entry.getKey(), build, dataType);
						if (added != 0) actuallyAddedDataTypes.add(dataType);
					}
					buildDataTypeMap.put(build, actuallyAddedDataTypes);
				}
			}
			scala2JavaMap.put(org, snvContainingBuilds);
		}
		return scala2JavaMap;
	}

	/**
	 * Builtin data types sit directly under the build; all others sit under the CUSTOM segment.
	 * The build must be a key of buildBuiltinMap.
	 */
	public String platformPath(String org, String build, String dataType) {
		if ( buildBuiltinMap.get(build).contains(dataType) ) {
			return org + "/" + build + "/" + dataType;
		} else {
			return org + "/" + build + "/" + CustomVcfProcessingTypes.CUSTOM() + "/" + dataType;
		}
	}
	
	/**
	 * Registers the platform model before loading its types, then adds resource types (flag true)
	 * and saved types (flag false). Returns the number added; a name in both lists is counted
	 * twice but keeps only the saved entry.
	 */
	private int addPlatformModel(String org, String build, String dataType) {
		String path = platformPath(org, build, dataType);
		PlatformModel platformModel = new PlatformModel(dataType, path, path);
		platformModel.setOrganism(org);
		platformModel.setBuild(build);
		platformModel.setLabel(dataType);
		platformModel.setDataType(dataType);
		pathToModel.put(path, platformModel);
		platformModels.add(platformModel);

		List<String> resourceProcTypes = 
				JavaConversions.asJavaList( snvProcessingTypes.listResourceProcessingTypes(org, build, dataType) );
		int added = 0;
		for ( String pt : resourceProcTypes ) {
			SNVProcessingType processingType = snvProcessingTypes.getProcessingType(org, build, dataType, pt);
			ProcTypeModel ptm = new ProcTypeModel(platformModel, pt, processingType,
					true, (ProcTypesStore) snvProcessingTypes);
			ptm.setDescription( processingType.getDescription() );
			platformModel.procTypes.put(pt, ptm);
			++ added;
		}

		String[] savedProcTypes = snvProcessingTypes.listSavedProcessingTypes(org, build, dataType);
		for ( String pt : savedProcTypes ) {
			SNVProcessingType processingType = snvProcessingTypes.getProcessingType(org, build, dataType, pt);	
			ProcTypeModel ptm = new ProcTypeModel(platformModel, pt, processingType, 
					false, (ProcTypesStore) snvProcessingTypes);
			// Saved types take their description from the store by path and type id; resource
			// types use the processing type's own.
			String descr = snvProcessingTypes.getNamedTypeDescription(path, processingType.getId());
			ptm.setDescription(descr);		
			platformModel.procTypes.put(pt, ptm);
			++ added;
		}
		return added;
	}

	/**
	 * Query for one status and one setting on this platform's build and data type.
	 */
	private static SampleQuery baseDNAStatusQuery(ProcTypeModel pt, String setting, String dnaStatus) {
		SampleQuery query = new SampleQuery();		
		query.addDNAAttributes( statusDNAAttributesMap(pt, dnaStatus) );
		query.addSeqVar( seqVarDataAndSettings(pt, setting) );
		return query;
	}
	
	/**
	 * Adds "*" for events and classification summary on top of the status query with status "*".
	 */
	private static SampleQuery baseProcessedQuery(ProcTypeModel pt, String setting) {
		SampleQuery result = baseDNAStatusQuery(pt, setting, "*");
		result.addSeqVar( seqvarIsProcessed() );
		return result;
	}

	@Override
	protected List<String> queryLockedSamples(ProcTypeModel pt, String setting) {
		SampleQuery query = baseProcessedQuery(pt, setting);
		// Narrows processed samples to those with a LOCKED_BY value.
		query.addSampleAttributes( query.singleEntryMap(StagableEntity$.MODULE$.LOCKED_BY(), "*") );
		return JavaConversions.asJavaList( query.invoke() );
	}

	@Override
	protected List<String> queryReviewedSamples(ProcTypeModel pt, String setting) {
		SampleQuery query = baseProcessedQuery(pt, setting);
		// Narrows processed samples by a workflow stage pattern built from "*-" and NOT_REVIEWED.
		query.addDNAAttributes( query.singleEntryMap(DNASampleData$.MODULE$.WF_STAGE(), "*-" + WorkflowStage$.MODULE$.NOT_REVIEWED()) );
		return JavaConversions.asJavaList( query.invoke() );
	}
	
	@Override
	protected List<String> queryProcessedSamples(ProcTypeModel pt, String setting) {
		return JavaConversions.asJavaList( baseProcessedQuery(pt, setting).invoke() );
	}

	@Override
	protected List<String> queryPendingSamples(ProcTypeModel pt, String setting) {
		// Pending samples use only the PENDING status, without the processed filter.
		return JavaConversions.asJavaList( baseDNAStatusQuery(pt, setting, DNASampleData.PENDING()).invoke() );
	}

	@Override
	protected List<String> queryEdittingSamples(ProcTypeModel pt, String setting) {
		SampleQuery query = baseProcessedQuery(pt, setting);
		// Narrows processed samples to those with a STAGED_BY value.
		query.addSampleAttributes( query.singleEntryMap(StagableEntity$.MODULE$.STAGED_BY(), "*") );
		return JavaConversions.asJavaList( query.invoke() );
	}	
	
	/**
	 * Does nothing while there are unsaved changes. The build is set before the data type because
	 * the build listener replaces the data type model.
	 */
	public void gotoProcessingType(SampleTypeModel st, String setting) {
		if ( ! needsSave() ) {
			String org = st.getOrganism();
			String build = st.getBuild();
			String snvDataType = st.getSNVDataType();
			buildCbx.setSelectedItem(build);
			dataTypeCbx.setSelectedItem(snvDataType);
			procTypes.go(getPlatformModel(org, build, snvDataType), setting);
		}
	}

	/**
	 * Needs orgBuildMap, so it must follow initialization. Adds platform models only for paths not
	 * yet present. Unlike initResources, it stores every data type for the build, even ones with
	 * no processing types. buildBuiltinMap is left as it was.
	 */
	public void customFileTypesChanged(final Fun<Void, Void> kont) {
		// re-set the build data type map to include any new data types, adding platform models for them.
		new BdProgresslessWorker<Void>() {
			@Override
			protected Void build() {
				for( Map.Entry<String, List<String>> entry : orgBuildMap.entrySet() ) {
					String org = entry.getKey();
					for(String build : entry.getValue()) {
						List<String> dataTypes = JavaConversions.asJavaList( snvProcessingTypes.getDataTypes(org, build) );
						for ( String dataType : dataTypes ) {
							if ( pathToModel.get( platformPath(org, build, dataType)) == null ) {
								addPlatformModel(org, build, dataType);
							}
						}
						buildDataTypeMap.put(build, dataTypes);
					}
				}
				return null;
			}
			protected void use(Void value) {
				// trigger data types combo by setting same build
				buildCbx.setSelectedItem( buildCbx.getSelectedItem() );
				kont.eval(null);
			}
		}.start();
	}
}
