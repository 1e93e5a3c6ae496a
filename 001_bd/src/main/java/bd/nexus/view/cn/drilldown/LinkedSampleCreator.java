/*
 * Holds one sample from the main sample's linked-sample group and builds that sample's drill-down
 * tracks. findLinkedSamples queries the group and creates one instance for each other processed
 * sample, and the constructor loads the sample and reads its relationship and affected-status
 * factors. Callers then push data in through the setters, create the event, BAM and probe tracks,
 * hand them to a SampleDrillDownViewCreator through the add methods, and follow chromosome or zoom
 * changes through the set methods. Any optional data still null when a create method runs means
 * the matching track is never built, so setters must come first.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.core.DataStore;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.query.DomainQueryClient;
import bd.nexus.DNAProcessingType;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.platform.NgsDataProvider;
import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;
import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBins;
import bd.nexus.view.cn.drilldown.elements.BAMLocalFileSelector;
import bd.nexus.view.cn.drilldown.elements.OgmBamInfoForTracks;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;
import bd.nexus.view.cn.drilldown.table.TableSvEvents;
import bd.nexus.view.cn.drilldown.tracks.BAMTracksCreator;
import bd.nexus.view.cn.drilldown.tracks.LinkedEventTrack;
import bd.nexus.view.cn.drilldown.tracks.NgsBamDepthTrack;
import bd.nexus.view.cn.drilldown.tracks.NgsBamReadsTrack;
import bd.nexus.view.cn.drilldown.tracks.OgmBamDepthTrack;
import bd.nexus.view.cn.drilldown.tracks.OgmBamReadsTrack;
import bd.nexus.view.track.BAMTrackView;
import bd.nexus.view.track.Trax;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.util.CompletionException;

import scala.Option;
import scala.collection.JavaConversions;

public class LinkedSampleCreator {

	private final String name;
	private final Sample sample;
	private final DNASampleData dnaData;
	private final String relationshipDescription;
	private final LinkedRelationship relationship;
	private final AffectedStatus affectedStatus;

	/**
	 * Both stay null until their setters run, and createProbeTracks passes them to
	 * ProcessingTypesWrapper as they are.
	 */
	private FileProcessingType fileProcessingType = null;
	private DNAProcessingType dnaProcessingType = null;

	/**
	 * setCnData sets these three together. setEventTracksChromosome reads all three unguarded, so
	 * setCnData must run before it.
	 */
	private ValuedGenome<Integer> cnCalls = null;
	private ValuedGenome<Classifier> cnClassifications = null;
	private ValuedGenome<Notes> cnNotes = null;

	/**
	 * A null zgCalls at the time createEventTracks runs means no zg event track exists, and later
	 * chromosome changes skip zg.
	 */
	private ValuedGenome<Integer> zgCalls = null;
	private ValuedGenome<Classifier> zgClassifications = null;
	private ValuedGenome<Notes> zgNotes = null;

	/**
	 * The SV set follows the same rule as zg. svCallVariants is only stored and returned by its
	 * getter.
	 */
	private ValuedGenome<Integer> svCalls = null;
	private ArrayList<ValuedRegion<IAEVariant>> svCallVariants = null;
	private ValuedGenome<Classifier> svClassifications = null;
	private ValuedGenome<Notes> svNotes = null;

	/**
	 * When this is set, createBamTracks builds the NGS depth and reads tracks from it. hasBamData
	 * checks this field alone and ignores the OGM info.
	 */
	private BAMEntireDepthBins bamEntireDepthBins = null;

	/**
	 * When this is set, createBamTracks builds the OGM coverage and molecules tracks.
	 */
	private OgmBamInfoForTracks ogmBamInfoForTracks = null;

	/**
	 * createProbeTracks replaces a null plotData with an empty probe set for the organism.
	 */
	private SamplePlotData plotData = null;
	private ValuedGenome<Double> cnSegments = null;
	private ValuedGenome<Double> zgSegments = null;
	private Map<String, String> zgThresholds = null;

	/**
	 * createEventTracks always creates the CN track, while the zg and SV tracks stay null unless
	 * their calls were set beforehand.
	 */
	private LinkedEventTrack cnEventTrack = null;
	private LinkedEventTrack zgEventTrack = null;
	private LinkedEventTrack svEventTrack = null;

	/**
	 * Each of these stays null unless its source data was set before createBamTracks, and every
	 * later use checks it individually.
	 */
	private NgsBamDepthTrack ngsBamDepthTrack = null;
	private NgsBamReadsTrack ngsBamReadsTrack = null;
	private OgmBamDepthTrack ogmBamDepthTrack = null;
	private OgmBamReadsTrack ogmBamReadsTrack = null;

	/**
	 * The panel is null until createProbeTracks runs. The update, zoom and chromosome methods
	 * guard against that, but setProbesLrMode does not.
	 */
	private ChromosomeViewPanel chromosomeViewPanel = null;

	/**
	 * The constructor loads the sample by name and derives its relationship and affected status
	 * once. The relationship is null when linkMeanings has no entry for the sample's relationship
	 * factor.
	 */
	private LinkedSampleCreator(final DataStore dataStore, final String name,
			final Map<String, LinkedRelationship> linkMeanings) {
		this.name = name;
		this.sample = Sample.loadSample(dataStore, name);
		this.dnaData = sample.dnaData();
		this.relationshipDescription = deserializeRelationshipDescription(sample);
		this.relationship = interpretRelationshipDescription(sample, linkMeanings);
		this.affectedStatus = deserializeAffectedStatus(sample);
	}

	public String getName() {
		return name;
	}

	public Sample getSample() {
		return sample;
	}

	public DNASampleData getDnaData() {
		return dnaData;
	}

	public LinkedRelationship getRelationship() {
		return relationship;
	}

	String getRelationshipDescription() {
		return relationshipDescription;
	}

	/**
	 * When the status is UNSPECIFIED, the label is the raw description, which may be null.
	 * Otherwise the label is the status's toString, a space, then the description, so a status
	 * printing as "X" with description "Father" gives "X Father".
	 */
	String getRelationshipLabel() {
		if (getAffectedStatus() != AffectedStatus.UNSPECIFIED) {
			return String.format("%s %s", getAffectedStatus().toString(), getRelationshipDescription());
		} else {
			return getRelationshipDescription();
		}
	}

	public AffectedStatus getAffectedStatus() {
		return affectedStatus;
	}

	private static String deserializeRelationshipDescription(final Sample sample) {
		return sample.factorValue("Linked Sample Relationship");
	}

	/**
	 * Public and static, so a relationship can be resolved without loading a sample by name. The
	 * raw factor value is the map key, so an unknown or missing factor yields whatever the map
	 * returns for it, null for a key it lacks.
	 */
	public static LinkedRelationship interpretRelationshipDescription(final Sample sample,
			final Map<String, LinkedRelationship> linkMeanings) {
		final String relationshipDescription = deserializeRelationshipDescription(sample);
		return linkMeanings.get(relationshipDescription);
	}

	/**
	 * The "Affected Status" factor is compared with each constant's toString, exactly and
	 * case-sensitively. A missing or unmatched factor yields UNSPECIFIED, never null.
	 */
	public static AffectedStatus deserializeAffectedStatus(final Sample sample) {
		final String affectedFactor = sample.factorValue("Affected Status");

		for (final AffectedStatus status : AffectedStatus.values()) {
			if (status.toString().equals(affectedFactor)) {
				return status;
			}
		}

		return AffectedStatus.UNSPECIFIED;
	}

	void setFileProcessingType(final FileProcessingType fileProcessingType) {
		this.fileProcessingType = fileProcessingType;
	}

	void setDnaProcessingType(final DNAProcessingType dnaProcessingType) {
		this.dnaProcessingType = dnaProcessingType;
	}

	public FileProcessingType getFileProcessingType() {
		return fileProcessingType;
	}

	public DNAProcessingType getDnaProcessingType() {
		return dnaProcessingType;
	}

	public void setCnData(final ValuedGenome<Integer> cnCalls, final ValuedGenome<Classifier> cnClassifications,
			final ValuedGenome<Notes> cnNotes) {
		this.cnCalls = cnCalls;
		this.cnClassifications = cnClassifications;
		this.cnNotes = cnNotes;
	}

	public ValuedGenome<Integer> getCnCalls() {
		return cnCalls;
	}

	public void setZgData(final ValuedGenome<Integer> zgCalls, final ValuedGenome<Classifier> zgClassifications,
			final ValuedGenome<Notes> zgNotes) {
		this.zgCalls = zgCalls;
		this.zgClassifications = zgClassifications;
		this.zgNotes = zgNotes;
	}

	public ValuedGenome<Integer> getZgCalls() {
		return zgCalls;
	}

	public void setSvData(final ValuedGenome<Integer> svCalls, final ArrayList<ValuedRegion<IAEVariant>> svCallVariants,
			final ValuedGenome<Classifier> svClassifications, final ValuedGenome<Notes> svNotes) {
		this.svCalls = svCalls;
		this.svCallVariants = svCallVariants;
		this.svClassifications = svClassifications;
		this.svNotes = svNotes;
	}

	public ArrayList<ValuedRegion<IAEVariant>> getSvCallVariants() {
		return svCallVariants;
	}

	void setBamData(final BAMEntireDepthBins bamEntireDepthBins) {
		this.bamEntireDepthBins = bamEntireDepthBins;
	}

	void setOgmBamInfoForTracks(final OgmBamInfoForTracks ogmBamInfoForTracks) {
		this.ogmBamInfoForTracks = ogmBamInfoForTracks;
	}

	boolean hasBamData() {
		return bamEntireDepthBins != null;
	}

	void setProbeTracksData(final SamplePlotData plotData, final ValuedGenome<Double> cnSegments,
			final ValuedGenome<Double> zgSegments, final Map<String, String> zgThresholds) {
		this.plotData = plotData;
		this.cnSegments = cnSegments;
		this.zgSegments = zgSegments;
		this.zgThresholds = zgThresholds;
	}

	public Map<String, String> getZgThresholds() {
		return zgThresholds;
	}

	/**
	 * This does nothing until createProbeTracks has built the panel. It passes the current CN and
	 * zg fields, so calls set after panel creation still reach the panel.
	 */
	void updateChromosomeViewPanelProbes(final OrganismInfo organism) {
		if (chromosomeViewPanel != null) {
			chromosomeViewPanel.updateProbes(sample, plotData, cnSegments, cnCalls, zgSegments, zgCalls, organism);
		}
	}

	/**
	 * plotData must be non-null here, so setProbeTracksData or createProbeTracks must run first.
	 * The moving average is recomputed only when the plot data reports it needs one.
	 */
	void initProbeMovingAverage(final OrganismInfo org, final double movingAverageWindow) {
		if (plotData.needsMovingAverage()) {
			plotData.updateMovingAverage(org.chromosomes(), movingAverageWindow);
		}
	}

	public SamplePlotData getPlotData() {
		return plotData;
	}

	void setProbeTracksZoom(final ChromosomeRegion chromosomeRegion) {
		if (chromosomeViewPanel != null) {
			chromosomeViewPanel.setState(chromosomeRegion);
		}
	}

	/**
	 * Every track built here gets the same 55-pixel left and 10-pixel right inset, is made
	 * non-selectable, and has its view added to the shared ViewCoordinator. The zg and SV tracks
	 * are built only if setZgData or setSvData has already supplied calls.
	 */
	void createEventTracks(final SampleDrillDownViewCreator creator, final ViewCoordinator viewCoordinator,
			final String mainSampleName, final String sampleType) {
		cnEventTrack = new LinkedEventTrack(CallDetails.CallType.CN, creator, mainSampleName, name, sampleType);
		cnEventTrack.setBorder(new EmptyBorder(0, 55, 0, 10));
		cnEventTrack.setSelectable(false);
		viewCoordinator.add(cnEventTrack.getView());

		if (zgCalls != null) {
			zgEventTrack = new LinkedEventTrack(CallDetails.CallType.SNP, creator, mainSampleName, name, sampleType);
			zgEventTrack.setBorder(new EmptyBorder(0, 55, 0, 10));
			zgEventTrack.setSelectable(false);
			viewCoordinator.add(zgEventTrack.getView());
		}

		if (svCalls != null) {
			svEventTrack = new LinkedEventTrack(CallDetails.CallType.SEQVAR, creator, mainSampleName, name, sampleType);
			svEventTrack.setBorder(new EmptyBorder(0, 55, 0, 10));
			svEventTrack.setSelectable(false);
			viewCoordinator.add(svEventTrack.getView());
		}
	}

	/**
	 * One BAMTracksCreator serves both kinds of track. NGS tracks also need a local file selector
	 * tied to popupParent and the data provider, while OGM tracks read from the sample's data
	 * store, so neither, either or both pairs may result.
	 */
	void createBamTracks(final JComponent popupParent, final OrganismInfo organism,
			final ViewCoordinator viewCoordinator, final SequenceTrackCache sequenceTrackCache,
			final NgsDataProvider ngsDataProvider, final UiCramRefManager cramRefManager) {
		final BAMTracksCreator bamTracksCreator = new BAMTracksCreator(organism.chromosomes(), cramRefManager,
				viewCoordinator);

		if (bamEntireDepthBins != null) {
			final BAMLocalFileSelector bamLocalFileSelector = new BAMLocalFileSelector(popupParent,
					organism.chromosomes(), sample, ngsDataProvider);
			final BAMTracksCreator.NgsBamTracks ngsBamTracks = bamTracksCreator.createNgsBamTracks(sequenceTrackCache,
					bamLocalFileSelector, bamEntireDepthBins);
			ngsBamDepthTrack = ngsBamTracks.getNgsBamDepthTrack();
			ngsBamReadsTrack = ngsBamTracks.getNgsBamReadsTrack();
		}

		if (ogmBamInfoForTracks != null) {
			final BAMTracksCreator.OgmBamTracks ogmBamTracks = bamTracksCreator.createOgmBamTracks(ogmBamInfoForTracks,
					dnaData.dataStore());
			ogmBamDepthTrack = ogmBamTracks.getOgmBamDepthTrack();
			ogmBamReadsTrack = ogmBamTracks.getOgmBamReadsTrack();
		}
	}

	/**
	 * With no plot data, this builds an empty probe list for the organism so the panel still has
	 * data to draw, wrapping the checked IOException in CompletionException. With existing data,
	 * it refreshes the moving average at the given window size. The panel is given
	 * TableSvEvents.EMPTY rather than SV events.
	 */
	void createProbeTracks(final ViewCoordinator masterViewCoordinator, final OrganismInfo organism,
			final String dataType, final double movingAvWindowSize, final CalledChromosomeElement.Preferences calledChromPrefs) {
		if (plotData == null) {
			try {
				final ValuedRegionList<ChannelVal> probes = DefaultValuedRegionListBuilder.emptyRegionList(organism);
				final ValuedGenome<ChannelVal> probesVG = new ValuedGenome<ChannelVal>(organism, probes).asMutable();
				plotData = new SamplePlotData(organism, probesVG, null);
			} catch (final IOException exc) {
				throw new CompletionException(exc);
			}
		} else {
			plotData.updateMovingAverage(organism.chromosomes(), movingAvWindowSize);
		}

		final ProcessingTypesWrapper processingTypesWrapper = new ProcessingTypesWrapper(fileProcessingType,
				dnaProcessingType);

		chromosomeViewPanel = new ChromosomeViewPanel(true, masterViewCoordinator, sample, dataType,
				processingTypesWrapper, plotData, cnSegments, cnCalls, zgSegments, zgCalls, null, TableSvEvents.EMPTY,
				organism, calledChromPrefs);
	}

	/**
	 * createProbeTracks must run first, because chromosomeViewPanel is used without a null check.
	 */
	void setProbesLrMode(final boolean lrMode) {
		chromosomeViewPanel.setProbesLrMode(lrMode);
	}

	/**
	 * Event tracks that were never created are passed as null. The CN and zg probe panels are
	 * passed only when probe tracks exist, and `this` identifies which linked sample the tracks
	 * belong to.
	 */
	void addEventTracks(final SampleDrillDownViewCreator sddvc) {
		final boolean hasProbeTracks = chromosomeViewPanel != null;
		final ViewerPanel cnProbesTrack = hasProbeTracks ? chromosomeViewPanel.scatterPanel : null;
		final ViewerPanel zgProbesTrack = hasProbeTracks ? chromosomeViewPanel.snpPanel : null;
		sddvc.addEventTracks(hasProbeTracks, cnEventTrack, zgEventTrack, svEventTrack, null, cnProbesTrack,
				zgProbesTrack, this);
	}

	/**
	 * Each BAM track present gets its two strings from trackFullNameAndLabel, passed to
	 * BAMTrackView as element 1 then element 0. Its view is added to the Trax panel and then
	 * linked back to the track through setTrackView.
	 */
	void addBamTracks(final SampleDrillDownViewCreator sddvc) {
		final Trax trax = sddvc.getTraxViewPanel();

		if (ngsBamDepthTrack != null) {
			final String[] idAndLabel = sddvc.trackFullNameAndLabel("BAM Depth", this);
			final BAMTrackView bamTrackView = new BAMTrackView(trax, idAndLabel[1], idAndLabel[0], ngsBamDepthTrack);
			trax.addTrack(bamTrackView);
			ngsBamDepthTrack.setTrackView(bamTrackView);
		}

		if (ngsBamReadsTrack != null) {
			final String[] idAndLabel = sddvc.trackFullNameAndLabel("BAM Reads", this);
			final BAMTrackView bamTrackView = new BAMTrackView(trax, idAndLabel[1], idAndLabel[0], ngsBamReadsTrack);
			trax.addTrack(bamTrackView);
			ngsBamReadsTrack.setTrackView(bamTrackView);
		}

		if (ogmBamDepthTrack != null) {
			final String[] idAndLabel = sddvc.trackFullNameAndLabel("OGM Coverage", this);
			final BAMTrackView bamTrackView = new BAMTrackView(trax, idAndLabel[1], idAndLabel[0], ogmBamDepthTrack);
			trax.addTrack(bamTrackView);
			ogmBamDepthTrack.setTrackView(bamTrackView);
		}

		if (ogmBamReadsTrack != null) {
			final String[] idAndLabel = sddvc.trackFullNameAndLabel("OGM Molecules", this);
			final BAMTrackView bamTrackView = new BAMTrackView(trax, idAndLabel[1], idAndLabel[0], ogmBamReadsTrack);
			trax.addTrack(bamTrackView);
			ogmBamReadsTrack.setTrackView(bamTrackView);
		}
	}

	/**
	 * setCnData and createEventTracks must both run first, since CN data is read unguarded.
	 * chromIndex must also be a valid index into every ValuedGenome used. Each track receives the
	 * calls, classifications and notes for that one chromosome, with null as the third setCalls
	 * argument.
	 */
	void setEventTracksChromosome(final int chromIndex) {
		final ValuedRegionList<Integer> cnChromCalls = cnCalls.get(chromIndex);
		final ValuedRegionList<Classifier> cnChromClassifications = cnClassifications.get(chromIndex);
		final ValuedRegionList<Notes> cnChromNotes = cnNotes.get(chromIndex);
		cnEventTrack.setCalls(chromIndex, cnChromCalls, null, cnChromClassifications, cnChromNotes);

		if (zgCalls != null) {
			final ValuedRegionList<Integer> zgChromCalls = zgCalls.get(chromIndex);
			final ValuedRegionList<Classifier> zgChromClassifications = zgClassifications.get(chromIndex);
			final ValuedRegionList<Notes> zgChromNotes = zgNotes.get(chromIndex);
			zgEventTrack.setCalls(chromIndex, zgChromCalls, null, zgChromClassifications, zgChromNotes);
		}

		if (svCalls != null) {
			final ValuedRegionList<Integer> svChromCalls = svCalls.get(chromIndex);
			final ValuedRegionList<Classifier> svChromClassifications = svClassifications.get(chromIndex);
			final ValuedRegionList<Notes> svChromNotes = svNotes.get(chromIndex);
			svEventTrack.setCalls(chromIndex, svChromCalls, null, svChromClassifications, svChromNotes);
		}
	}

	/**
	 * Only BAM tracks that createBamTracks actually built are moved to the new chromosome.
	 */
	void setBamTracksChromosome(final int chromIndex) {
		if (ngsBamDepthTrack != null) {
			ngsBamDepthTrack.setChromosome(chromIndex);
		}
		if (ngsBamReadsTrack != null) {
			ngsBamReadsTrack.setChromosome(chromIndex);
		}
		if (ogmBamDepthTrack != null) {
			ogmBamDepthTrack.setChromosome(chromIndex);
		}
		if (ogmBamReadsTrack != null) {
			ogmBamReadsTrack.setChromosome(chromIndex);
		}
	}

	void setProbeTracksChromosome(final int chromIndex) {
		if (chromosomeViewPanel != null) {
			chromosomeViewPanel.setState(chromIndex);
		}
	}

	/**
	 * A null or empty "Linked Sample Id" factor returns an immutable empty list. Otherwise this
	 * queries the names of samples sharing that ID whose DNA status is PROCESSED, with no
	 * attribute set or sample-type name to narrow it, and then drops the main sample by name. Each
	 * remaining name is loaded in full by the constructor.
	 */
	static List<LinkedSampleCreator> findLinkedSamples(final DataStore dataStore, final Sample sample,
			final Map<String, LinkedRelationship> linkMeanings) {
		final List<LinkedSampleCreator> linkedSamplesList;
		final String linkedGroupId = sample.factorValue("Linked Sample Id");

		if (linkedGroupId != null && !linkedGroupId.isEmpty()) {
			final DomainQueryClient domainQueryClient = NexusUser.user().domainQueryClient();
			final Map<String, String> sampleFactors = Collections.singletonMap("Linked Sample Id", linkedGroupId);
			final Map<String, String> dnaAttributes = Collections.singletonMap(DNASampleData.STATUS(),
					DNASampleData.PROCESSED());
			final Set<String> sampleAttributes = Collections.emptySet();
			final Option<String> sampleTypeName = Option.empty();
			final Set<String> linkedSampleNameSet = JavaConversions.asJavaSet(domainQueryClient
					.retrieveMatchedSampleNames(JavaConversions.asScalaMap(sampleFactors), JavaConversions.asScalaMap(dnaAttributes),
					JavaConversions.asScalaSet(sampleAttributes), sampleTypeName));

			// The capacity assumes the main sample is in the result, so 3 names give room for 2.
			// Math.max keeps an empty result at 0 instead of -1, which ArrayList would reject.
			linkedSamplesList = new ArrayList<LinkedSampleCreator>(Math.max(0, linkedSampleNameSet.size() - 1));
			final String mainSampleName = sample.name();

			for (final String linkedSampleName : linkedSampleNameSet) {
				if (!linkedSampleName.equals(mainSampleName)) {
					linkedSamplesList.add(new LinkedSampleCreator(dataStore, linkedSampleName, linkMeanings));
				}
			}
		} else {
			linkedSamplesList = Collections.emptyList();
		}

		return linkedSamplesList;
	}
}
