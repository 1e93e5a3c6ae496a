package bd.nexus.view.cn.aggview;

import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.view.AggViewDisplayMode;
import bd.nexus.view.ViewZoomCoordinator;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SamplePlotData;
import bd.uiutil.components.VgRegionPaintedBarElement;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.nexus.ui.InsertionDeletionListCellRenderer;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.nexus.ui.vis.CallBarsViewElement;
import legacy.bd.nexus.ui.vis.ValuedGenomeBarsElement;
import legacy.bd.nexus.ui.vis.ZygosityBarsViewElement;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.tool.ZoomTool;

/**
 * ListCellRenderer for the AggregateViewEditor.
 */
class AggViewListCellRenderer extends InsertionDeletionListCellRenderer<Sample> {

	/* Mapping from Sample instances to AggViewSample instances */
	private final Map<Sample, AggViewSample> avSamples;

	/* Local rendering options */
	private final AggViewRenderOptions renderOptions;

	AggViewListCellRenderer(OrganismInfo organism, Map<Sample, AggViewSample> avSamples, final int leftLabelInset,
			ViewElement backgroundViewElement, AggViewRenderOptions renderOptions) {
		super(organism, leftLabelInset, backgroundViewElement, true);
		this.renderOptions = renderOptions;
		this.avSamples = avSamples;
		// The y-range is set before any cell is painted so that every row shares the renderer's
		// preferred scale.
		getView().setGlobalYRange(this.renderOptions.getPreferredLowYRange(),
				this.renderOptions.getPreferredHighYRange());

		setupMouseForwarder();
	}

	@Override
	protected ViewElement getViewElement(Sample elem) {
		List<ViewElement> views = new ArrayList<>();

		double low = renderOptions.getPreferredLowYRange();
		double high = renderOptions.getPreferredHighYRange();
		double mid = renderOptions.getPreferredMidLine();

		/* In case the y-range changes upon re-construction we enforce an EmptyViewElement to retain the page */
		views.add(new EmptyViewElement(new Rectangle2D.Double(0, low, 1.0, high-low)));

		// The low and high lines use style 0 and the midline style 1, so the midline is drawn
		// differently from the bounds.
		views.add(new InfiniteLineElement(0, low, 1.0, low, Color.BLACK, 0));
		views.add(new InfiniteLineElement(0, mid, 1.0, mid, Color.BLACK, 1));
		views.add(new InfiniteLineElement(0, high, 1.0, high, Color.BLACK, 0));

		// An unrecognised display mode draws only the background lines.
		if (renderOptions.currentDisplayMode == AggViewDisplayMode.CALLS) {
			views.addAll(constructCallsView(elem));

		} else if (renderOptions.currentDisplayMode == AggViewDisplayMode.CNPROBES) {
			views.addAll(constructCNProbesView(elem));
			views.addAll(constructCallProbeOverlay(elem));

		} else if (renderOptions.currentDisplayMode == AggViewDisplayMode.ZYGOSITYPROBES) {
			views.addAll(constructSNPProbesView(elem));
			views.addAll(constructSnpProbeOverlay(elem));
		}

		// Reapplied on every element construction because the render options may have changed
		// since construction.
		getView().setGlobalYRange(renderOptions.getPreferredLowYRange(), renderOptions.getPreferredHighYRange());
		return new SceneElement(views);
	}

	/**
	 * Create a list of ViewElements based on {@link SamplePlotData.GenomeValues}. The first ViewElement is the 
	 * CNCallThresholds layer, next is the CNProbesScatter layer.
	 */
	private List<ViewElement> constructCNProbesView(Sample elem) {
		List<ViewElement> views = new ArrayList<>();
		// Unlike the call builders, avSample is not null-checked here, so every rendered sample
		// must have an entry in avSamples.
		AggViewSample avSample = avSamples.get(elem);

		//Construct CN-Bars background
		final FileProcessingType fileProcessingType = avSample.getFileProcessingTypeOrNull();
		final DNAProcessingType dnaProcessingType = avSample.getDnaProcessingTypeOrNull();
		ViewElement thresh = getCNCallThresholdsOrNull(fileProcessingType, dnaProcessingType, elem);
		if (thresh != null) views.add(thresh);
		
		//Construct CN-Probes scatter
		ViewElement probesView = getCNProbesScatterOrNull(elem);
		if (probesView != null) views.add(probesView);

		return views;
	}

	
	/**
	 * Create a list of ViewElements based on {@link SamplePlotData.GenomeValues}. The first ViewElement is the 
	 * SNPCallThresholds layer, next is the SNP probes scatter layer 
	 */
	private List<ViewElement> constructSNPProbesView(Sample elem) {
		List<ViewElement> views = new ArrayList<>();
		// As in the CN variant, a missing avSamples entry throws NullPointerException here.
		AggViewSample avSample = avSamples.get(elem);

		//Construct SNP-Bars background
		final DNAProcessingType processType = avSample.getDnaProcessingTypeOrNull();
		ViewElement thresh = getSNPCallThresholdsOrNull(processType);
		if (thresh != null) views.add(thresh);
		
		//Construct SNP-Probes scatter
		final ViewElement probesView = getSNPProbesScatterOrNull(elem);
		if (probesView != null) views.add(probesView);
		
		return views;
	}

	private List<ViewElement> constructCallsView(Sample elem) {
		List<ViewElement> views = new ArrayList<>();
		AggViewSample avSample = avSamples.get(elem);
		SampleData data = (avSample == null) ? null : avSample.getCallProfileOrNull();
		// No call profile means no layers at all, not an error.
		if (data == null) return views;

		//Construct zygocity bar element
		if (renderOptions.showZygocityCalls) {
			VgRegionPaintedBarElement zb = new VgRegionPaintedBarElement(organism, data.zygosity);
			views.add(zb);
		}

		// Bars in calls mode use a fixed height of 1.0 and opaque blue and red, independent of the
		// y-range options.
		ValuedGenomeBarsElement<Integer> bars = new ValuedGenomeBarsElement<Integer>(organism, data.cn, 1.0,
				java.awt.Color.BLUE, java.awt.Color.RED);
		views.add(bars);

		return views;
	}

	/**
	 * Construct a "CallProfile-Overlay" of transparent CN-call bars for the probe-based visualization.
	 */
	private List<ViewElement> constructCallProbeOverlay(Sample elem) {
		List<ViewElement> views = new ArrayList<>();
		AggViewSample avSample = avSamples.get(elem);
		SampleData data = (avSample == null) ? null : avSample.getCallProfileOrNull();
		if (data == null) return views;

		/* Construct CN-Call Bars element */
		Color deletion = UIUtil.makeTransparent(UIConstants.DELETION_COLOR);
		Color gain = UIUtil.makeTransparent(UIConstants.INSERTION_COLOR);
		ValuedGenomeBarsElement<Integer> bars = new ValuedGenomeBarsElement<>(organism, data.cn,
				renderOptions.getPreferredHighYRange(), gain, deletion);
		views.add(bars);

		return views;
	}

	/**
	 * Construct a "CallProfile-Overlay" of zygosity calls for the SNP probe-based visualization
	 * (see {@link AggViewZygosityProbeOverlayElement}).
	 */
	private List<ViewElement> constructSnpProbeOverlay(Sample elem) {
		List<ViewElement> views = new ArrayList<>();
		AggViewSample avSample = avSamples.get(elem);
		SampleData data = (avSample == null) ? null : avSample.getCallProfileOrNull();
		if (data == null) return views;

		/* Construct ZygosityBars element */
		AggViewZygosityProbeOverlayElement zb = new AggViewZygosityProbeOverlayElement(organism,
				data.zygosity, renderOptions.getPreferredLowYRange(), renderOptions.getPreferredHighYRange());
		views.add(zb);

		return views;
	}

	/**
	 * Construct a {@link ZygosityBarsViewElement} based on the DNAProcessingType of this sample (if any).
	 * 
	 * @param type the processing type providing the zygosity thresholds
	 * @return the created ViewElement or null (if there are no thresholds defined)
	 */
	private ViewElement getSNPCallThresholdsOrNull(DNAProcessingType type) {
		Map<String, String> zygosityThresholds = (type == null) ? null : type.getZygosityThresholds();
		if (zygosityThresholds != null) {
			return new ZygosityBarsViewElement(organism, zygosityThresholds);
		}
		return null;
	}

	/**
	 * Construct a background view element that draws CN-call/CN probe thresholds as background bars.
	 * Notice that we only deal with ProcessingTypes which has thresholds defined. If no thresholds
	 * exists we return null.
	 * 
	 * @param fileProcessingType processingtype for the profile
	 * @param dnaProcessingType processing type for the sample
	 * @param sample the sample corresponding to thes data
	 * @return a view element drawing the callthresholds
	 */
	private ViewElement getCNCallThresholdsOrNull(FileProcessingType fileProcessingType,
			DNAProcessingType dnaProcessingType, Sample sample) {
		// An undefined gender is passed as null to the threshold lookup.
		Gender sampleGender = sample.gender().isDefined()? sample.gender().get() : null;
		Gender controlGender = sample.controlGender().isDefined()? sample.controlGender().get() : null;

		List<Map<String, String>> cnCallThresholds = (dnaProcessingType == null) ? null : dnaProcessingType
				.getCNCallThresholds(fileProcessingType, organism, sampleGender,
						controlGender);
		if (cnCallThresholds != null) {
			return new CallBarsViewElement(organism, cnCallThresholds, false);
		}
		return null;

	}

	/**
	 * returns a call-colored genome scatter element of this samples CN-probes
	 */
	private ViewElement getCNProbesScatterOrNull(Sample elem) {
		AggViewSample avSample = avSamples.get(elem);
		SamplePlotData data = (avSample == null) ? null : avSample.getProbesData().getProbesProfileOrNull();
		// getProbesData() is dereferenced without a null check, so it must be non-null whenever
		// avSample exists.
		int[] callData = (avSample == null)? null : avSample.getProbesData().getCnProbeCalls();
		if (data != null && data.getCnValues() != null) {
			CallColoredGenomeScatterElement result = this.createGenomeScatterElement(data.boundries(), data.getCnValues(), callData, CallDetails.CallType.CN);
			// The scatter is built only when both the profile and its CN values exist; a missing
			// call array still draws the probes.
			result.setSoleColorRef(data.getCnValues().singleChannelColor);
			return result;
		}
		return null;
	}

	/**
	 * returns a call-colored genome scatter element of this samples SNP-probes
	 */
	private ViewElement getSNPProbesScatterOrNull(Sample elem) {
		AggViewSample avSample = avSamples.get(elem);
		SamplePlotData data = (avSample == null) ? null : avSample.getProbesData().getProbesProfileOrNull();
		int[] callData = (avSample == null)? null : avSample.getProbesData().getSnpProbeCalls();

		if (data != null && data.getSnpValues() != null) {
			CallColoredGenomeScatterElement result = this.createGenomeScatterElement(data.boundries(), data.getSnpValues(), callData, CallDetails.CallType.SNP);
			result.setSoleColorRef(data.getSnpValues().singleChannelColor);
			return result;
		}
		return null;
	}

	/**
	 * Create a {@link CallColoredGenomeScatterElement} from the given params
	 */
	private CallColoredGenomeScatterElement createGenomeScatterElement(double[] boundries, SamplePlotData.GenomeValues values,
			int[] probeCalls, CallDetails.CallType type) {
		// The scatter uses a point size of 2.0.
		return new CallColoredGenomeScatterElement(boundries, values.starts(), values.midpoints(), values.ends(),
				values.values(), probeCalls, false, true, 2.0, type);
	}


	protected String positionString(double pos) {
		ChromosomeRegion r = organism.pointToRegion(chromosome, pos);
		// Rounds to the nearest whole position and clamps it to at least 1, so positions below 1
		// display as 1.
		return r.chromName() + ":" + df.format(Math.max(1, (int)Math.round(r.start())));
	}

	public String getToolTip(int xpixels, double x, double y) {
		String toolTip;
		// Inside the left label inset the tooltip shows the sample name; elsewhere it shows the
		// genomic position under the cursor.
		if (xpixels < leftInset) {
			toolTip = currentElement.getDisplayName();
		} else {
			toolTip = positionString(x);
		}
		return toolTip;
	}

	@Override
	protected String getName(Sample elem) {
		return elem.getDisplayName();
	}



	/**
	 * Forwards mouse events to the underlying viewer panel which takes
	 * care of the events on behalf of this cell renderer.
	 */
	private void setupMouseForwarder() {
		// A single forwarder instance handles both click and motion events, so one viewer panel
		// receives them all.
		AggViewMouseListener.MouseEventForwarder forwarder = new AggViewMouseListener.MouseEventForwarder(viewerPanel);
		this.addMouseListener(forwarder);
		this.addMouseMotionListener(forwarder);	
	}
	
	ZoomTool setupZoomToolManager(final ContinuousIntervalModel intervalModel){
		return ViewZoomCoordinator.setupZoomToolManager(intervalModel, viewerPanel);	
	}
}
