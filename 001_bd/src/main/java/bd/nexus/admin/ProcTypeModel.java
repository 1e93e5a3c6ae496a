/*
 * Holds the editable, in-memory state of one processing type shown in an admin UI: the
 * ProcessingType object, a display label, a description, an optional file settings name, a
 * separate file-processing type, and sample counts set from outside. Change tracking is split
 * across several flags. isDirty() reports only the general, file-processing and correction flags,
 * while the description and the file settings name keep their own flags, cleared by their own
 * saved and reset methods. A model built from another through the cloning constructor counts as
 * new until markClean() drops that link. recoverParamRestrictedListFrom copies restricted value
 * lists from a same-named processing type into the file-processing type.
 */
package bd.nexus.admin;

import bd.nexus.DNAProcessingType;
import bd.nexus.settings.io.ProcTypesStore;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;

import scala.Option;

/**
 * Contains the UI representation of a processing type dnaEnabled or not
 * Holds an in-memory POJO representing processing type
 * Also contains info about what samples use that processing type.
 */
public class ProcTypeModel {
	Map<String, StepAdapter> stepAdapterMap = new HashMap<String, StepAdapter>();
	ParamValues tableModelCache;

	private boolean showingFilePrams = true;

	/**
	 * Builds the HTML shown when the type cannot be edited, with one table row per count; for
	 * example, (2, 0, 1) yields Editing Samples 2, Reviewed Samples 0 and Locked Samples 1.
	 */
	public static String stagedReviewedLockedHtmlMessage(int staged,int reviewed,int locked){
		return "<html>This processing type is in use and cannot be modified:<table><tr><td>Editing Samples:</td><td>"+staged+"</td></tr><tr><td>Reviewed Samples:</td><td>"+reviewed+"</td></tr><tr><td>Locked Samples:</td><td>"+locked+"</td></tr></table></html>";
	}

	/**
	 * All four sample counts start at -1 and keep that value until their setter is called.
	 */
	private int processedSampleCount = -1;
	private int reviewedSampleCount = -1;
	private int lockedSampleCount = -1;
	private int stagedSampleCount = -1;
	private boolean isTemplate;
	/**
	 * Non-null only for a model made by the cloning constructor; isNew() tests it and markClean()
	 * clears it.
	 */
	private ProcTypeModel clonedFrom;
	private boolean isDirty;
	private boolean isFileProcDirty;
	private boolean isCorrectionDirty;
	private boolean isDescriptionDirty;
	private boolean isFileSettingsNameDirty;
	final PlatformModel platformModel;
	private boolean isEnabled;
	private ProcessingType processingType;
	private String label;

	public ProcessingType getProcessingType() {
		return processingType;
	}

	private String description = "";
	private String fileSettingsName = null;
	private ProcessingType fileProcType;
	public final ProcTypesStore<? extends ProcessingType> procTypesStore;

	/**
	 * Only a DNAProcessingType carries a file settings name here; any other type, including a null
	 * one, yields an empty Option.
	 */
	public Option<String> getFileSettingsNameOption(){
		if (processingType instanceof DNAProcessingType){
			DNAProcessingType dnaProcessingType = (DNAProcessingType)processingType;
			return dnaProcessingType.getFileSettingsName();
		}else{
			return Option.empty();
		}
	}

	public boolean isNew() {
		return clonedFrom != null;
	}

	/**
	 * Clears the clone link and the three flags that isDirty() reads; the description and file
	 * settings name flags are left to markDescriptionSaved/resetDescription and
	 * markFileSettingsSaved/resetFileSettings.
	 */
	public void markClean() {
		clonedFrom = null;
		isDirty = false;
		isFileProcDirty = false;
		isCorrectionDirty = false;
	}
	
	public boolean isTemplate() {
		return isTemplate;
	}

	public void setDescription(String description) {
		this.description = description;
		isDescriptionDirty = true;
	}

	public String getDescription() {
		return description;
	}

	public ProcessingType getFileProcType() {
		return fileProcType;
	}

	public void setFileProcType(ProcessingType fileProcType) {
		this.fileProcType = fileProcType;
	}

	/**
	 * Restores the value option lists of the file-processing type's parameters from fProcType,
	 * which must have the same name or an IllegalArgumentException is thrown. The type-level
	 * parameter table is copied first. Then, for each step, the step's common parameters are
	 * copied, followed by the parameters of its selected operation. getFileProcType() must already
	 * be set, because its name is read first.
	 */
	public void recoverParamRestrictedListFrom(ProcessingType fProcType) {

		ProcessingType clonedFType = getFileProcType();

		if (!fProcType.getName().equals(clonedFType.getName())) {
			throw new IllegalArgumentException(
					"Cannot recover Parameter value options from a different processing type: Mismatched name - "
							+ fProcType.getName() + " > " + clonedFType.getName());
		}

		copyParamValuesOptions(fProcType.getParamTableModel(true), clonedFType.getParamTableModel(true));

		String[] stepNames = clonedFType.getStepNames();

		// Step names come from the file-processing type, so each one is also looked up in
		// fProcType.
		for (String sn : stepNames) {
			StepAdapter clonedStep = clonedFType.getStepAdapter(sn);
			OperationType clonedOp = clonedStep.getSelectedOperationType();
			StepAdapter origStep = fProcType.getStepAdapter(sn);
			OperationType origOp = origStep.getSelectedOperationType();

			copyParamValuesOptions(origStep.getCommonParamValues(), clonedStep.getCommonParamValues());
			copyParamValuesOptions(origOp.getParamTableModel(), clonedOp.getParamTableModel());
		}
	}

	/**
	 * Walks the parameter names of from; a name missing on either side is only reported to stderr
	 * and skipped, so the remaining matching parameters are still copied. Only option lists move:
	 * if from offers {A,B} and to offers {A}, to ends with {A,B}, and a null list in from leaves
	 * to unchanged.
	 */
	private void copyParamValuesOptions(ParamValues from, ParamValues to) {
		String[] paramNames = from.getParamNames();
		for (String pName : paramNames) {
			ParamValue toval = to.getByName(pName);
			ParamValue fromval = from.getByName(pName);
			if (toval == null || fromval == null) {
				System.err.println(
						"Cannot recover Parameter value options from a different processing type: Parameter names do not match - "
								+ pName);
			} else {
				// we are ONLY copying options over. Parameters with null options (open text) can be ignored
				if (fromval.getValues() != null) {
					toval.setValues(fromval.getValues());
				}
			}
		}
	}

	/**
	 * Sets both the field and the name inside the processing type, so processingType must be a
	 * DNAProcessingType or the cast throws ClassCastException after the field is already set.
	 */
	public void setFileSettingsName(String fileSettingsName) {
		this.fileSettingsName = fileSettingsName;
		((DNAProcessingType) processingType).setFileSettingsName(fileSettingsName);
		isFileSettingsNameDirty = true;
	}

	public String getFileSettingsName() {
		return fileSettingsName;
	}

	/**
	 * Cloning constructor: the result is never a template, shares the source model's store and
	 * records the source, so isNew() returns true.
	 */
	ProcTypeModel(PlatformModel platformModel,String label, ProcessingType pt, ProcTypeModel clonedFrom) {
		this(platformModel,label, pt, false, clonedFrom.procTypesStore);
		this.clonedFrom = clonedFrom;

	}
	
	ProcTypeModel(PlatformModel platformModel,String label, ProcessingType pt, boolean isTemplate,
			ProcTypesStore procTypeStore) {
		this.label = label;
		this.processingType = pt;
		this.isTemplate = isTemplate;
		this.platformModel = platformModel;
		this.procTypesStore = procTypeStore;
	}

	@Override
	public String toString() {
		return label;
	}

	public void setProcessedSampleCount(int processedSampleCount) {
		this.processedSampleCount = processedSampleCount;
	}
	public int getProcessedSampleCount() {
		return processedSampleCount;
	}

	public String getLabel() {
		return label;
	}
	
	public void setLabel(String newLabel) {
		this.label = newLabel;
	}
	
	/**
	 * Description and file settings name edits do not show up here; callers check
	 * isDescriptionDirty() separately.
	 */
	public boolean isDirty() {
		return isDirty || isFileProcDirty || isCorrectionDirty;
	}
	
	public boolean isFileProcDirty() {
		return isFileProcDirty;
	}
	
	public boolean isCorrectionDirty() {
		return isCorrectionDirty;
	}
	
	public void markDirty() {
		isDirty = true;
	}
	
	public void markFileProcDirty() {
		isFileProcDirty = true;
	}

	public void markCorrectionDirty() {
		isCorrectionDirty = true;
	}

	public PlatformModel getPlatform(){
		return  platformModel;
	}

	public void setProcessingType(ProcessingType newProcType) {
		this.processingType = newProcType;
	}

	public void setEnabled(boolean enable) {
		this.isEnabled = enable;
	}
	public boolean isEnabled() {
		return isEnabled;
	}

	public void markDescriptionSaved() {
		isDescriptionDirty = false;
	}

	/**
	 * Rolls the description back to the saved text and clears its flag, without marking anything
	 * else dirty.
	 */
	public void resetDescription(String savedDescription) {
		description = savedDescription;
		isDescriptionDirty=false;
	}

	public void markFileSettingsSaved() {
		isFileSettingsNameDirty = false;

	}

	/**
	 * Restores only this field and clears its flag; the name held by the processing type is not
	 * changed here.
	 */
	public void resetFileSettings(String savedFileSettings) {
		fileSettingsName = savedFileSettings;
		isFileSettingsNameDirty = false;
	}

	public boolean isDescriptionDirty() {
		return isDescriptionDirty;
	}

	public int getReviewedSampleCount() {
		return reviewedSampleCount;
	}

	public void setReviewedSampleCount(int reviewedSampleCount) {
		this.reviewedSampleCount = reviewedSampleCount;
	}

	public int getLockedSampleCount() {
		return lockedSampleCount;
	}

	public void setLockedSampleCount(int lockedSampleCount) {
		this.lockedSampleCount = lockedSampleCount;
	}
	
	public int getStagedSampleCount() {
		return stagedSampleCount;
	}
	
	public void setStagedSampleCount(int stagedSampleCount) {
		this.stagedSampleCount = stagedSampleCount;
	}

	public boolean isShowingFilePrams() {
		return showingFilePrams;
	}

	/**
	 * Flips whether the UI shows file parameters; the value starts as true.
	 */
	public void toggleShowingFileParams() {
		showingFilePrams = !showingFilePrams;
	}
}
