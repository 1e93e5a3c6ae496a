/*
 * Creates Illumina samples that share one copy-number file, as an all-or-nothing batch of
 * BatchUploadModel rows. validate builds a combined progress that fans text out to every row. It
 * then checks in order that the CN file exists, that the sample types are valid with one NCBI
 * build, the license usage and each row's files and factors. Any failure marks every other row
 * with OTHER_SAMPLE_ERROR. create turns the rows into SampleCreationData for a DNASampleCreator,
 * which reports per-sample problems through addProblemPerSubset, and populateAndProcess then fills
 * in factors and settings and optionally starts processing. validate has to run before create or
 * cancel, because it sets progress and ncbiBuild.
 */
package bd.nexus.upload.batch;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.AuditSampleOverwrite;
import bd.nexus.MultiProgressDone;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.DNASampleCreator;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.datatype.SampleCreationData;
import bd.nexus.platform.ClientURI;
import bd.nexus.process.StartProcessingModel;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.io.DNAProcessingTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.ui.ProgressDoneAdapter;
import legacy.bd.util.Pair;

import scala.Function2;
import scala.Option;
import scala.Some;
import scala.collection.JavaConversions;
import scala.runtime.AbstractFunction2;

class IlluminaBatchCreator extends AbstractBatchSampleCreator {

	/**
	 * Given to every row without a problem of its own once any row fails, so the batch fails as a
	 * whole.
	 */
	private static String OTHER_SAMPLE_ERROR = "Upload failed due to errors in other samples";

	/**
	 * Samples whose names are in this list are left out of getCreationRows.
	 */
	private ArrayList<String> warnedSamples = new ArrayList<>();
	private String file;
	private ArrayList<BatchUploadModel> sampleDescriptorModels = new ArrayList<>();

	/**
	 * Assigned in validate, so cancel, create and populateAndProcess depend on validate having run
	 * first.
	 */
	private LocalMultiProgressDone progress;
	/**
	 * Holds the build of the first valid sample type; every later row's sample type must have the
	 * same build.
	 */
	private String ncbiBuild = null;
	private final SampleTypeModel stModel;

	/**
	 * Scala callback passed to createSamples; it finds the row by sample name and records the
	 * reason through setFailed, returning whether this was the row's first failure.
	 */
	private Function2<String, String, Object> addProblemPerSubset = new AbstractFunction2<String, String, Object>() {
		@Override
		public Object apply(String sampleName, String reason) {
			return getModelByName(sampleName).setFailed(reason);
		}
	};

	IlluminaBatchCreator(Project project, UploadFileResolver fileResolver, String file, ProcessingMonitor procMon,
			boolean skipExisting, SampleTypeModel stModel) {
		super(project, fileResolver, procMon, skipExisting);
		this.file = file;
		this.stModel = stModel;
	}

	/**
	 * The order rows are added is the order they are validated and reported, and the first row's
	 * sample type selects the file processing type in create.
	 */
	void addUploadModel(BatchUploadModel model) {
		sampleDescriptorModels.add(model);
	}

	@Override
	boolean canCreate() {
		for (BatchUploadModel uploadModel : sampleDescriptorModels) {
			if (uploadModel.isFailed()) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected BatchUploadModel getModelByName(String sn) {
		for (BatchUploadModel uploadModel : sampleDescriptorModels) {
			if (uploadModel.basicData.sampleName().equals(sn)) {
				return uploadModel;
			}
		}

		return null;
	}

	@Override
	void cancel() {
		// Once canceled is set, the combined progress drops further progress and text, but
		// "Cancelled" is still pushed to every row because broadcastText skips that check.
		canceled = true;
		progress.broadcastText("Cancelled");
	}

	/**
	 * An empty setting name gives null, meaning no CN setting. Otherwise the saved type is looked
	 * up under the platform path built from the sample type's organism, build, manufacturer and
	 * platform.
	 */
	private ProcessingType getcnProcessingSetting(SampleTypeModel stModel, String cnProcesingSettingName) {
		if (cnProcesingSettingName.isEmpty()) {
			return null;
		}
		String platform = stModel.getPlatform();
		String manufacturer = stModel.getManufacturer();
		String organism = stModel.getOrganism();
		String build = stModel.getBuild();
		String platformPath = NexusResources.pathToPlatform(organism, build, manufacturer, platform);
		return DNAProcessingTypes.getSavedProcessingType(platformPath, cnProcesingSettingName);
	}

	/**
	 * Runs after creation for each created name: it loads the stored sample, fills in factors and
	 * settings, and either fails the row, starts processing or marks it finished.
	 */
	private void populateAndProcess(String[] sampleNames, boolean process) {
		for (String sampleName : sampleNames) {
			// Check if models was supposed to skip creation. Do not update
			// processor in such cases
			Sample sample = loadExistingSample(sampleName);
			BatchUploadModel uploadModel = getModelByName(sampleName);
			if (uploadModel.isSkipped()) {
				continue;
			}
			SampleTypeModel stModel = SampleTypeModel.getLoadedSampleType(uploadModel.basicData.sampleType());
			String fileName = uploadModel.basicData.file();
			// Only the base name is stored as the Filename factor, e.g. "/data/run1/s1.txt"
			// becomes "s1.txt"; this changes the row's factor map in place.
			if (!fileName.isEmpty()) {
				File temp = new File(fileName);
				uploadModel.factorValues.put("Filename", temp.getName());
			}
			String problems = populateFactorsAndSettings(sample, uploadModel.factorValues,
					getcnProcessingSetting(stModel, uploadModel.basicData.procSetting()),
					stModel.getSNVDataType(),
					uploadModel.basicData.seqVarProcSetting(), stModel.getSvDataType());

			if (problems != null && !problems.isEmpty()) {
				uploadModel.setFailed(problems);
			} else {
				// A non-empty status from startProcess is shown as is and monitoring is not
				// started; an empty or null status hands the sample to the processing monitor.
				if (process) {
					Pair<Boolean, String> result = new StartProcessingModel().startProcess(project, sample, stModel,
							getGender(stModel, uploadModel.factorValues), "", uploadModel.basicData.procSetting(), "",
							uploadModel.basicData.seqVarProcSetting());
					String status = result.second;
					if (status != null && !status.isEmpty()) {
						uploadModel.progress.setText(status);
					} else
						processing.monitor(sample, uploadModel.progress);
				} else {
					String finishedText = uploadModel.isOverwritten() ? "Finished(overwritten)" : "Finished";
					// This goes through the combined progress map, which holds the same object as
					// uploadModel.progress for this name.
					progress.getSubProgress(sampleName).setText(finishedText);
				}
			}
		}
	}

	@Override
	List<String> readDepthWarnings(boolean process) {
		return Collections.emptyList();
	}

	@Override
	void create(ResourceStore resourceStore, boolean process, boolean readDepthConfired) {
		// Rows are populated only when the creator returned at least one created name.
		String[] createdSampleNames = create(resourceStore, process, getCreationRows());
		if (createdSampleNames.length > 0) {
			populateAndProcess(createdSampleNames, process);
		}
	}

	private String[] create(ResourceStore resourceStore, boolean process, SampleCreationData[] rows) {
		// The first row's sample type decides the data type, platform and creator for the whole
		// batch; with no rows, get(0) throws IndexOutOfBoundsException.
		String sampleTypeName = sampleDescriptorModels.get(0).basicData.sampleType();
		SampleTypeModel stModel = SampleTypeModel.getLoadedSampleType(sampleTypeName);
		String fileType = stModel.getDataType();
		FileProcessingType fileProcessingType = FileProcessingTypes.getFileProcessingTypeOrThrow(fileType);
		String platform = stModel.getPlatform();
		String manufacturer = stModel.getManufacturer();
		String organism = stModel.getOrganism();
		String build = stModel.getBuild();
		NexusResources.pathToPlatform(organism, build, manufacturer, platform);

		NexusUser nexusUser = NexusUser.user();
		DNASampleCreator creator = fileProcessingType.getDNASampleCreator(manufacturer, platform, organism, build,
				nexusUser.name(), NexusUser.host(), project);

		// Collects the names of rows that carry one; rows with no name are left out of the subset
		// passed to createSamples.
		List<String> sampleSubset = new ArrayList<>(rows.length);
		for (SampleCreationData row : rows) {
			Option<String> sn = row.sampleName();
			if (sn.isDefined()) {
				sampleSubset.add(sn.get());
			}
		}

		String[] sampleNames = creator.createSamples(rows, null, progress, overwriteExisting,
				new AuditSampleOverwrite(nexusUser.name(), nexusUser.usage()), addProblemPerSubset,
				new Some<>(JavaConversions.asScalaBuffer(sampleSubset).toSeq()));

		// Each returned name is a created sample, and its row is labelled "Loaded" before
		// populateAndProcess continues.
		for (String sn : sampleNames) {
			getModelByName(sn).progress.setText("Loaded");
		}

		return sampleNames;
	}

	private SampleCreationData[] getCreationRows() {
		// The CN file is resolved once and shared by every row; an empty path gives null, which
		// makes the loop throw on its first row.
		File arrFile = file.isEmpty() ? null : fileResolver.getFile(file);

		ArrayList<SampleCreationData> resultList = new ArrayList<>(sampleDescriptorModels.size());
		for (BatchUploadModel uploadModel : sampleDescriptorModels) {
			String sampleTypeName = uploadModel.basicData.sampleType();
			String gender = getGender(SampleTypeModel.getLoadedSampleType(sampleTypeName), uploadModel.factorValues);
			ClientURI seqVarFile = fileResolver.uriOrNull(uploadModel.basicData.seqVarFile());
			ClientURI bamFile = fileResolver.uriOrNull(uploadModel.basicData.bamFile());
			File svFile = fileResolver.getFile(uploadModel.basicData.svVcfFile());
			// The SV data type comes from the sample type given to the constructor, while gender
			// comes from each row's own sample type.
			String svDataType = stModel.getSvDataType();
			String sampleName = uploadModel.basicData.sampleName();
			SampleCreationData forRow = null;
			if (arrFile != null)
				forRow = SampleCreationData.fromRow(arrFile, seqVarFile, bamFile, svFile, gender, sampleTypeName,
						svDataType, Option.apply(sampleName));
			else
				throw new IllegalStateException("Illumina creator should have a CN file");
			if (!warnedSamples.contains(forRow.sampleName().get()))
				resultList.add(forRow);
		}
		return resultList.toArray(new SampleCreationData[0]);
	}

	/**
	 * Because setFailed keeps the first reason, rows that already failed keep their own message
	 * and only the others get this reason.
	 */
	private void setAllFailed(String reason) {
		for (BatchUploadModel model : sampleDescriptorModels) {
			model.setFailed(reason);
		}
	}

	/**
	 * The first valid sample type sets ncbiBuild and later ones must match it; with builds 37, 37
	 * and 38, the third row fails.
	 */
	private String validateSampleTypeName(BatchUploadModel model) {
		SampleTypeModel stm = SampleTypeModel.getLoadedSampleType(model.basicData.sampleType());
		String err = LineValidator.validateSampleType(stm);

		if (err.isEmpty()) {
			String stmBuild = stm.getBuild();
			if (ncbiBuild != null) {
				if (!ncbiBuild.equals(stmBuild)) {
					err = "All sample types should have the same NCBI Build";
				}
			} else
				ncbiBuild = stmBuild;
		}

		return err;
	}

	/**
	 * Every row is checked without stopping early, so each bad row gets its own reason before the
	 * rest get OTHER_SAMPLE_ERROR.
	 */
	private boolean validateSampleTypeNames() {
		boolean anyBadTypeName = false;
		for (BatchUploadModel model : sampleDescriptorModels) {
			String failure = validateSampleTypeName(model);
			if (!failure.isEmpty()) {
				model.setFailed(failure);
				anyBadTypeName = true;
			}
		}

		if (anyBadTypeName) {
			setAllFailed(OTHER_SAMPLE_ERROR);
			return false;
		}

		return true;
	}

	private boolean validateLine(BatchUploadModel uploadModel) {
		LineValidator lv = new LineValidator(fileResolver, project, uploadModel.basicData);
		// The || chain stops at the first failing check, so a row gets one message and
		// factorsAreValid runs only when all file checks pass. validateBamFile is told whether the
		// row has factor values.
		boolean failed = uploadModel.setFailed(lv.validateCn()) || uploadModel.setFailed(lv.validateSeqVar())
				|| uploadModel.setFailed(lv.validateBamFile(!uploadModel.factorValues.isEmpty()))
				|| uploadModel.setFailed(lv.validateSv()) || !factorsAreValid(uploadModel);
		return !failed;
	}

	/**
	 * Reserves one usage unit per row for that row's sample class; a non-empty result fails the
	 * row.
	 */
	private boolean validateLicenseLimits(UsagePerClassControl usage) {
		boolean failed = false;
		for (BatchUploadModel uploadModel : sampleDescriptorModels) {
			String err = usage.reserveUsage(
					SampleTypeModel.getLoadedSampleType(uploadModel.basicData.sampleType()).getSampleClass(), 1);
			if (!err.isEmpty()) {
				uploadModel.setFailed(err);
				failed = true;
			}
		}
		if (failed) {
			setAllFailed(IlluminaBatchCreator.OTHER_SAMPLE_ERROR);
		}
		return !failed;
	}

	@Override
	boolean validate(UsagePerClassControl usage) {
		// A fresh combined progress is built on each call and keyed by sample name, so a duplicate
		// name replaces the earlier row's entry.
		progress = new LocalMultiProgressDone();
		for (BatchUploadModel model : sampleDescriptorModels) {
			progress.addSubProgress(model.basicData.sampleName(), model.progress);
		}

		boolean isValid = true;

		// The stages run in sequence; a later stage runs only when the earlier ones passed, so a
		// missing CN file means no license usage is reserved.
		if (!file.isEmpty() && !fileResolver.fileExists(file)) {
			setAllFailed("CN file doesn't exist");
			isValid = false;
		} else if (!validateSampleTypeNames()) {
			isValid = false;
		} else {

			if (!validateLicenseLimits(usage)) {
				isValid = false;
			} else { // validate rows

				boolean linesAreValid = true;
				for (BatchUploadModel uploadModel : sampleDescriptorModels) {
					// &= does not short-circuit, so every row is validated and gets its own
					// message.
					linesAreValid &= validateLine(uploadModel);
				}

				if (!linesAreValid) {
					for (BatchUploadModel uploadModel : sampleDescriptorModels) {
						// Rows that passed their own checks are failed with OTHER_SAMPLE_ERROR so
						// that nothing in the batch is created.
						if (!uploadModel.isFailed()) {
							uploadModel.setFailed(OTHER_SAMPLE_ERROR);
						}
					}
					isValid = false;
				}
			}
		}
		return isValid;
	}

	@Override
	List<String> getErrorMessage() {
		// One entry per row with a message, formatted as "name: Error: reason".
		ArrayList<String> errorMessages = new ArrayList<>();
		for (BatchUploadModel uploadModel : sampleDescriptorModels) {
			if(!uploadModel.getErrorMessage().isEmpty()){
				errorMessages.add(uploadModel.basicData.sampleName() + ": " + uploadModel.getErrorMessage());
			}
		}
		return errorMessages;
	}

	/**
	 * Combined progress handed to the sample creator; it fans overall progress and text out to
	 * each row's own progress.
	 */
	private class LocalMultiProgressDone extends ProgressDoneAdapter implements MultiProgressDone {
		/**
		 * Starting at -1 makes even a first report of 0% differ, so it is broadcast.
		 */
		int currentProgress = -1;
		private Map<String, ProgressDone> subProgressMap = new HashMap<>();
		private boolean splitting = false;

		@Override
		public void setDone(boolean done) {
			for (ProgressDone sub : subProgressMap.values()) {
				sub.setDone(done);
			}
		}

		@Override
		public boolean isCancelled() {
			return canceled;
		}

		@Override
		public void setProgress(double progress) {
			if (!canceled) {
				// The fraction is truncated, e.g. 0.257 gives 25, and a message is sent only when
				// the percentage changes. The label becomes "Splitting " once any text starting
				// with "Splitting" has arrived.
				int percent = (int) ((double) 100 * progress);
				if (currentProgress != percent) {
					currentProgress = percent;
					String stage = splitting ? "Splitting " : "Scanning ";
					String message = "<html>" + stage + percent + "% done</html>";
					broadcastText(message);
				}
			}
		}

		@Override
		public void setText(String text) {
			// The splitting flag is set even after cancellation, although the text itself is then
			// not broadcast.
			if (text.startsWith("Splitting")) {
				splitting = true;
			}
			if (!canceled) {
				broadcastText(text);
			}
		}

		public ProgressDone getSubProgress(String key) {
			return subProgressMap.get(key);
		}

		public void addSubProgress(String key, ProgressDone progressDone) {
			subProgressMap.put(key, progressDone);
		}

		/**
		 * Does not check canceled, so cancel can still push its text through here.
		 */
		private void broadcastText(String text) {
			for (ProgressDone sub : subProgressMap.values()) {
				sub.setText(text);
			}
		}
	}

}
