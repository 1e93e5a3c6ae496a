/*
 * Builds the single-chromosome drill-down view: an ideogram track with called events, a probe
 * scatter panel with segments, moving-average lines, call-threshold bars and shaded call regions,
 * and, when BAF is shown, a BAF panel with zygosity shading. Scenes for every chromosome are built
 * up front into per-chromosome arrays, and setState swaps in the scenes for the selected index.
 * The constructor's order matters: initComponents creates the panels, initializeViewElements
 * builds the scenes, wireComponentsAndData registers the views with the shared coordinator, and
 * updateAllShading fills the shading. Colors and visibility reach drawn elements through ColorRef
 * objects that read mutable fields, so attribute changes only need a repaint. Call and zygosity
 * shading is rebuilt lazily through invalidate/update pairs, and copy-number scaling runs inside a
 * worker.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.datatype.BAMMultiscaleFileType;
import bd.nexus.datatype.OgmBamMsrFileType;
import bd.nexus.datatype.OgmVcfFileType;
import bd.nexus.view.cn.drilldown.densityplot.DensityPlotElementFactory;
import bd.nexus.view.cn.drilldown.table.TableSvEvents;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;
import bd.uiutil.BdProgresslessWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.nexus.ui.sampledrilldown.VerticalChromIdeogramZoomTool;
import legacy.bd.nexus.ui.vis.CallBarsViewElement;
import legacy.bd.nexus.ui.vis.ZygosityBarsViewElement;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.continuous.Axes;
import legacy.bd.ui.continuous.BoundedLineElement;
import legacy.bd.ui.continuous.ColorRef;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.FilledShapeElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.LabeledYAxisBorder;
import legacy.bd.ui.continuous.MutableSceneElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;
import legacy.bd.ui.continuous.tool.ZoomTool;
import legacy.bd.util.Fun;

/**
 * View a sample, zoomed in on a single chromosome. Contains a scatter plot of probes,
 * a chromosome scalebar, and additional tracks for called segments.
 */
public class ChromosomeViewPanel {

	/**
	 * Panel names passed to the scatter panel and the BAF panel.
	 */
	public static final String PROBES_NAME = "Probes";
	public static final String BAF_NAME = "BAF";
	/**
	 * Width of the vertical ideogram zoom tool. LEFT_GAP and RIGHT_GAP are the pixel insets on
	 * either side of the scatter panel's plot area; the left one is replaced by 55 when the
	 * vertical ideogram is in use.
	 */
	private static final int VERT_ZOOM_WIDTH = 45;
	private static final int LEFT_GAP = 100;
	private static final int RIGHT_GAP = 10;

	//plot attribute values
	private Color curProbeColor = DisplayOptions.getInstance().getDrillDownColor("Probe_color");
	/**
	 * The CNV and BAF attributes start from the same display options but live in separate fields,
	 * so each panel can change its own colors and visibility without affecting the other.
	 */
	private Color curSegColor = DisplayOptions.getInstance().getDrillDownColor("Segment_color");
	private Color curMovingAverageLineColor = DisplayOptions.getInstance().getDrillDownColor("Moving_average_line");
	private Color curSnpProbeColor = DisplayOptions.getInstance().getDrillDownColor("Probe_color");
	private Color curSnpSegColor = DisplayOptions.getInstance().getDrillDownColor("Segment_color");
	private Color curSnpMovingAverageLineColor = DisplayOptions.getInstance().getDrillDownColor("Moving_average_line");
	private boolean curProbesVisible = true;
	private boolean curSegmentsVisible = true;
	private boolean curMovingAverageLineVisible = true;
	private boolean curSnpProbesVisible = true;
	private boolean curSnpSegmentsVisible = true;
	private boolean curSnpMovingAverageLineVisible = true;
	/**
	 * Both values are compared against incoming settings in the scatter panel's setAttributes to
	 * decide whether the moving averages must be recomputed and the probe scenes rebuilt.
	 */
	private Double curMovingAverageWindowSize = DisplayOptions.getInstance().getMovingAverageWindowSize();
	private Integer curMovingAverageLineWidth = DisplayOptions.getInstance().getMovingAverageLineWidth();
	/**
	 * Chosen per panel; changing either one rebuilds that panel's probe elements (density or
	 * scatter).
	 */
	private ProbeTrackVisualization cnvProbeTrackVisualization = ProbeTrackVisualization.getDefaultValue();
	private ProbeTrackVisualization snpProbeTrackVisualization = ProbeTrackVisualization.getDefaultValue();

	/**
	 * True while log-ratio values are plotted; false selects the OGM path or the
	 * copy-number-scaled path in initializeProbeViewElements(boolean).
	 */
	private boolean lrMode;
	/**
	 * Stays false until updateProbes runs; it gates rebuilding in setProbesLrMode and the
	 * moving-average recomputation.
	 */
	private boolean probesLoaded;

	//ref's for current attribute values
	private final ColorRef movingAverageLineColor = new ColorRef() {
		public Color getColor() { return curMovingAverageLineColor; }
		public boolean isVisible() { return curMovingAverageLineVisible; } };
	private final ColorRef probeColor = new ColorRef() {
		public Color getColor() { return curProbeColor; }
		public boolean isVisible() { return curProbesVisible; }
	};
	private final ColorRef segColor = new ColorRef() {
		public Color getColor() { return curSegColor; }
		public boolean isVisible() { return curSegmentsVisible; } };
	private final ColorRef snpMovingAverageLineColor = new ColorRef() {
		public Color getColor() { return curSnpMovingAverageLineColor; }
		public boolean isVisible() { return curSnpMovingAverageLineVisible; }; };
	private final ColorRef snpProbeColor = new ColorRef() {
		public Color getColor() { return curSnpProbeColor; }
		public boolean isVisible() { return curSnpProbesVisible; } };
	private final ColorRef snpSegColor = new ColorRef() {
		public Color getColor() { return curSnpSegColor; }
		public boolean isVisible() { return curSnpSegmentsVisible; } };

	/**
	 * Created only when tracksOnly is false, so it stays null in tracks-only mode.
	 */
	private ZoomTool chrZoom;

	//interface elements
	ProbesScatterPanel scatterPanel;
	/**
	 * Null when BAF is not shown. chromPanel is null in tracks-only mode.
	 */
	PlotViewerPanel snpPanel;
	ViewerPanel chromPanel;

	//backend stuff
	private final ViewCoordinator viewCoordinator;
	/**
	 * Arrays indexed by position in organism.chromosomes(); each holds one scene per chromosome.
	 */
	private SceneElement[] scatterElements;
	private SceneElement[] snpScatterElements;
	private SceneElement[] chromElements;
	CalledChromosomeElement[] calledChromElements;
	/**
	 * Only created for the vertical ideogram type, and vertChromElements is only filled when it
	 * exists.
	 */
	VerticalChromIdeogramZoomTool vertResizingPanel;
	private CalledChromosomeElement[] vertChromElements;

	private OrganismInfo organism;
	private ValuedGenome<Integer> calls;
	private ValuedGenome<Double> segments;
	private ValuedGenome<Double> snpSegments;
	private ValuedGenome<Integer> snpCalls;
	private ValuedGenome<Integer> seqVarCalls;
	private final TableSvEvents tableSvEvents;
	/**
	 * Null means every call is shown; otherwise includeEvent consults it.
	 */
	private CallIndexCache callIndexFilter;

	private final CalledChromosomeElement.Preferences calledChromPrefs;

	private SamplePlotData plotData;
	/**
	 * Shading lives in mutable scenes so it can be swapped without rebuilding the whole scatter
	 * scene; each invalid flag marks a chromosome that updateCallShading or updateZygosityShading
	 * must rebuild.
	 */
	private MutableSceneElement[] callShadingElements;
	private boolean[] callShadingInvalid;
	private MutableSceneElement[] zygosityShadingElements;
	private boolean[] zygosityShadingInvalid;

	private List<Map<String, String>> callThresholds;
	private String dataType;
	private Sample sample;
	private final ProcessingTypesWrapper procTypeWrapper;

	private final boolean tracksOnly;
	/**
	 * Converts log-ratio data to copy-number scale. It needs the organism, the data type and the
	 * control gender resolved in the constructor.
	 */
	private LrToCnConverter lrCnConverter;

	/**
	 * Set by setState; it defaults to 0 until a chromosome is selected.
	 */
	private int selectedChromosome;

	/**
	 * @param tracksOnly if true, only the tracks are shown (which includes the scatter panel)
	 * @param snpCalls if not null, shows the snp track as well;
	 *   otherwise just the cnv chromosome scatter and the chromosome track
	 */
	ChromosomeViewPanel(boolean tracksOnly, ViewCoordinator coord, Sample sample, String dataType,
						ProcessingTypesWrapper procTypeWrapper, SamplePlotData plts, ValuedGenome<Double> segs,
						ValuedGenome<Integer> calls, ValuedGenome<Double> snpSegments,
						ValuedGenome<Integer> snpCalls, ValuedGenome<Integer> seqVarCalls,
						TableSvEvents tableSvEvents,OrganismInfo org, CalledChromosomeElement.Preferences calledChromPrefs) {
		this.tracksOnly = tracksOnly;
		this.viewCoordinator = coord;
		this.sample = sample;
		this.procTypeWrapper = procTypeWrapper;
		this.organism = org;
		this.plotData = plts;
		this.segments = segs;
		this.calls = calls;
		this.snpSegments = snpSegments;
		// snpCalls is kept only when BAF is shown. Otherwise it stays null, which suppresses the
		// BAF panel in initComponents and the SNP scenes in initializeViewElements.
		if (procTypeWrapper.shouldShowBaf()){
			this.snpCalls = snpCalls;
		}
		this.seqVarCalls = seqVarCalls;
		this.tableSvEvents = tableSvEvents;
		this.calledChromPrefs = calledChromPrefs;
		this.dataType = dataType;
		lrMode = true;
		probesLoaded = false;

		// Control gender comes from the sample when it is defined. For the two multiscale BAM data
		// types it falls back to the sample's gender or its estimated gender. Otherwise it stays
		// null.
		Gender controlGender = null;
		if(sample.controlGender().isDefined()){
			controlGender = sample.controlGender().get();
		} else if (BAMMultiscaleFileType.NAME().equals(dataType) || OgmBamMsrFileType.NAME().equals(dataType)) {
			controlGender = getMsrControlGender(sample);
		}

		this.lrCnConverter = new LrToCnConverter(organism, dataType, controlGender);

		// initComponents must run first because later steps use scatterPanel and snpPanel.
		// initializeViewElements allocates the shading arrays that updateAllShading walks.
		initComponents();
		initializeViewElements();
		wireComponentsAndData();
		updateAllShading();	
	}

	/**
	 * Prefers the sample's recorded gender, then the estimated-gender attribute parsed by
	 * Gender.gender, and returns null when that parse yields null.
	 */
	private Gender getMsrControlGender(Sample sample) {
		if (sample.gender().isDefined()){
			return sample.gender().get();
		} else {
			if (Gender.gender(sample.dnaData().getAttributeValue(DNASampleData.ESTIMATED_GENDER())) != null) {
				return Gender.gender(sample.dnaData().getAttributeValue(DNASampleData.ESTIMATED_GENDER()));
			} else {
				return null;
			}
		}
	}

	/**
	 * @return the baseline for a given chrom, which will depend
	 * on chromosome copy number if we're in cn-scaled mode
	 */
	private double baseline(int chrom) {
		// In copy-number-scaled mode the baseline is the expected copy count for the chromosome
		// under the sample gender, or 2 when the gender is unknown. In log-ratio mode it is 0. For
		// example, if chromosomeCopies returns 1 for a chromosome, gains are shaded upward from 1
		// on that chromosome.
		if (plotData.isCnScaledMode()) {
			Gender gender = sample.gender().isDefined()? sample.gender().get() : null;
			return gender == null ? 2 : gender.chromosomeCopies(organism.getChromosomeByNumber(chrom));
		}
		return 0;
	}
	
	/**
	 * Replaces all sample data once probes are available and marks them loaded. It then rebuilds
	 * every scene and all shading, because each scene captured the old data.
	 */
	void updateProbes(Sample sample,
					  SamplePlotData plotData, ValuedGenome<Double> segments,
					  ValuedGenome<Integer> calls, ValuedGenome<Double> snpSegments,
					  ValuedGenome<Integer> snpCalls, OrganismInfo org) {
		this.sample = sample;
		this.plotData = plotData;
		this.segments = segments;
		this.calls = calls;
		this.snpSegments = snpSegments;
		if (procTypeWrapper.shouldShowBaf()){
			this.snpCalls = snpCalls;
		}
		this.organism = org;
		this.probesLoaded = true;
		// The converter learns whether SNP values exist before any copy-number scaling that the
		// rebuild below may start.
		lrCnConverter.setHasSnps(plotData.hasSnpValues());
		
		initializeViewElements();
		updateAllShading();
	}

	/**
	 * Sequence-variant calls feed the called-chromosome elements, so every scene is rebuilt.
	 */
	void updateSeqVar(ValuedGenome<Integer> seqVarCalls){
		this.seqVarCalls = seqVarCalls;
		initializeViewElements();
	}

	/**
	 * The mode switch runs first because it compares against the current lrMode. The y-range state
	 * is applied afterwards, and lrMode is recorded last.
	 */
	public void setProbesPlotState(ProbesScatterPanel.ProbesPlotState state) {
		setProbesLrMode(state.lrMode);
		scatterPanel.setPlotState(state);
		this.lrMode = state.lrMode;
	}

	/**
	 * Acts only on a real change. Before probes are loaded only the panel flag changes; the scenes
	 * are built later by updateProbes.
	 */
	public void setProbesLrMode(boolean lrMode) {
		if (this.lrMode != lrMode) {
			scatterPanel.setLrMode(lrMode);
			if(probesLoaded){
				initializeProbeViewElements(lrMode);
				setScatterScenes(selectedChromosome);
			}
			this.lrMode = lrMode;
		}
	}
	
	/**
	 * Captures the mode and preferred y range so setProbesPlotState can restore them later.
	 */
	public ProbesScatterPanel.ProbesPlotState getProbesPlotState() {
		return new ProbesScatterPanel.ProbesPlotState(lrMode, 
				scatterPanel.getPreferredYMin().getValue(), scatterPanel.getPreferredYMax().getValue());
	}
	
	/**
	 * Stores the CNV display attributes; the ColorRefs read them on the next paint.
	 */
	private void updatePlotAttributes(boolean probesVisible, Color probeColor, boolean segmentsVisible,
									  Color segColor, boolean movingAverageLineVisible, Color movingAverageLineColor,
									  Double movingAverageWindowSize, Integer movingAverageLineWidth) {
		curProbeColor = probeColor;
		curSegColor = segColor;
		curMovingAverageLineColor = movingAverageLineColor;
		curProbesVisible = probesVisible;
		curSegmentsVisible = segmentsVisible;
		curMovingAverageLineVisible = movingAverageLineVisible;
		curMovingAverageWindowSize = movingAverageWindowSize;
		curMovingAverageLineWidth = movingAverageLineWidth;
	}

	/**
	 * Stores BAF colors and visibility only; the BAF panel has no window size or line width of its
	 * own.
	 */
	private void updateSnpPlotColors(boolean probesVisible, Color probeColor, boolean segmentsVisible,
								  Color segColor, boolean movingAverageLineVisible, Color movingAverageLineColor) {
		curSnpProbeColor = probeColor;
		curSnpSegColor = segColor;
		curSnpMovingAverageLineColor = movingAverageLineColor;
		curSnpProbesVisible = probesVisible;
		curSnpSegmentsVisible = segmentsVisible;
		curSnpMovingAverageLineVisible = movingAverageLineVisible;
	}
	
	private void initComponents() {
		DisplayOptions opts = DisplayOptions.getInstance();
		opts.getBallPlotPercentModel();
		String ideogramType = DisplayOptions.getInstance().getResizingIdeogramType();
		if (!tracksOnly) {
			chromPanel = new ViewerPanel(new EmptyViewElement());
			chromPanel.setBackground(Color.white);
			// Maps the x position under the mouse to a region on the selected chromosome, then
			// returns the chromosome's short name followed by the band name at the region start.
			chromPanel.setToolTipFun(new Fun<ContinuousMouseEvent, String>() {
				public String eval(ContinuousMouseEvent val) {
					double loc = val.getX();
					ChromosomeRegion r = organism.pointToRegion(organism.getChromosome(selectedChromosome).name, loc);
					ChromosomeInfo chromInfo = organism.chromosomes()[r.chromosome()];
					return chromInfo.shortName() + chromInfo.getBandName(r.start());
				} } );
		}

		scatterPanel = new ProbesScatterPanel(PROBES_NAME, new EmptyViewElement(), false, true, this.lrMode) {
			public void setAttributes(boolean probesVisible, Color probeColor, boolean segmentsVisible,
									  Color segColor, boolean movingAverageLineVisible, Color movingAverageLineColor,
									  double movingAverageWindowSize, int movingAverageLineWidth) {
				// Both comparisons are made before the fields are overwritten, because afterwards
				// they would always match.
				boolean updateWindowSize = movingAverageWindowSize != curMovingAverageWindowSize;
				boolean updateLineWidth = movingAverageLineWidth != curMovingAverageLineWidth;
				updatePlotAttributes(probesVisible, probeColor, segmentsVisible, segColor, movingAverageLineVisible,
						movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth);

				// Moving averages are recomputed only when probes are loaded, since plotData may
				// hold no values before that.
				if (updateWindowSize && probesLoaded) {
					plotData.updateMovingAverage(organism.chromosomes(), movingAverageWindowSize, lrCnConverter);
				}

				// Moving-average elements take the line width and average values when they are
				// built, so a change to either requires a rebuild. Color and visibility changes
				// only need the repaint below.
				if (updateWindowSize || updateLineWidth) {
					initializeProbeViewElements(ChromosomeViewPanel.this.lrMode);
					scatterPanel.setScene(scatterElements[selectedChromosome]);
				}

				hardRepaint();
			}
			// Rebuilds the CNV probe elements only when the visualization actually changes, then
			// reattaches the selected chromosome's scene.
			public void setProbeTrackVisualization(ProbeTrackVisualization probeTrackVisualization) {
				if (cnvProbeTrackVisualization != probeTrackVisualization) {
					cnvProbeTrackVisualization = probeTrackVisualization;
					initializeProbeViewElements(ChromosomeViewPanel.this.lrMode);
					scatterPanel.setScene(scatterElements[selectedChromosome]);
				}
			}
			public boolean getMovingAverageLineVisible() { return movingAverageLineColor.isVisible(); } 
			public boolean getProbesVisible() { return probeColor.isVisible(); }
			public boolean getSegmentsVisible() { return segColor.isVisible(); }
			public Color getMovingAverageLineColor() { return movingAverageLineColor.getColor(); }
			public Color getProbeColor() { return probeColor.getColor(); }
			public Color getSegmentColor() { return segColor.getColor(); }
			public double getMovingAverageWindowSize() { return curMovingAverageWindowSize; }
			public int getMovingAverageLineWidth() { return curMovingAverageLineWidth; }
		};
	


		// Insets are top 10 and bottom 40. The left inset is 55 with the vertical ideogram and
		// LEFT_GAP (100) otherwise; the right inset is RIGHT_GAP.
		Insets insets = new Insets(10, "Vertical".equals(ideogramType)? 55 : LEFT_GAP, 40, RIGHT_GAP);
		scatterPanel.setBorder(Axes.megaXStandardYBorder(scatterPanel.getView(), insets, 120, 30));
		scatterPanel.setPreferredSize(scatterPanel.getMaximumSize());
		scatterPanel.setBackground(Color.white);

		// setup BAF panel version of container panel
		if (snpCalls != null) {
			// The BAF panel's setAttributes only updates colors and visibility; window size and
			// line width are ignored here.
			snpPanel = new PlotViewerPanel(BAF_NAME, new EmptyViewElement(), false, true) {
				public void setAttributes(boolean probesVisible, Color probeColor, boolean segmentsVisible,
										  Color segColor, boolean movingAverageLineVisible, Color movingAverageLineColor,
										  double movingAverageWindowSize, int movingAverageLineWidth) {
					updateSnpPlotColors(probesVisible, probeColor, segmentsVisible, segColor,
							movingAverageLineVisible, movingAverageLineColor);
					hardRepaint();
				}
				
				public void setProbeTrackVisualization(ProbeTrackVisualization probeTrackVisualization) {
					if (snpPanel != null && snpProbeTrackVisualization != probeTrackVisualization) {
						snpProbeTrackVisualization = probeTrackVisualization;
						ChromosomeViewPanel.this.initializeSNPViewElements();
						snpPanel.setScene(snpScatterElements[selectedChromosome]);
					}
				}
				
				public boolean getMovingAverageLineVisible() { return snpMovingAverageLineColor.isVisible(); } 
				public boolean getProbesVisible() { return snpProbeColor.isVisible(); }
				public boolean getSegmentsVisible() { return snpSegColor.isVisible(); }
				public Color getMovingAverageLineColor() { return snpMovingAverageLineColor.getColor(); }
				public Color getProbeColor() { return snpProbeColor.getColor(); }
				public Color getSegmentColor() { return snpSegColor.getColor(); }
			};
			// BAF values lie between 0 and 1, so both the preferred and the global y range are
			// fixed to that interval.
			snpPanel.setPreferredYMin(new DoubleModel(0));
			snpPanel.setPreferredYMax(new DoubleModel(1.0));
			snpPanel.getView().setGlobalYRange(0, 1.0);
			snpPanel.setBackground(Color.white);
			Insets zygInsets = new Insets(10, insets.left, 10, insets.right);
			// Uses the scatter panel's insets so the x axes of the two panels line up.
			snpPanel.setBorder(Axes.megaXStandardYBorder(snpPanel.getView(), insets, 120, 30));
			// Only Ctrl plus the mouse wheel resizes the y range; a plain wheel event returns
			// without being consumed, so it still reaches outer scrolling.
			snpPanel.addMouseWheelListener(new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					if (! e.isControlDown())
						return;
					doMouseWheel(snpPanel, e);				
				} });
		}

		// panel resizing when user moves mouse wheel
		scatterPanel.addMouseWheelListener(new MouseWheelListener() {

			public void mouseWheelMoved(MouseWheelEvent e) {
				if (! e.isControlDown())
					return;
				doMouseWheel(scatterPanel, e);
			}
		});

		//create chromosome zoom tool if panels are ungrouped
		if (! tracksOnly) {
			// The vertical ideogram zoom tool and chrZoom exist only in the full view, never in
			// tracks-only mode.
			if ("Vertical".equals(ideogramType)) {
				vertResizingPanel = new VerticalChromIdeogramZoomTool(VERT_ZOOM_WIDTH);
			}
			// The zoom tool listens to mouse events on chromPanel, and its painter is set as the
			// panel's top layer so the zoom feedback draws over the track.
			chrZoom = new ZoomTool(chromPanel, true, false);
			chrZoom.setCentering(true, true);
			chrZoom.enable();
			chromPanel.addContinuousMouseListener(chrZoom);
			chromPanel.setTopLayer(chrZoom.painter());
			chromPanel.setCursor(chrZoom.getCursor());
		}
	}

	/**
	 * Grows or shrinks the y range symmetrically. With one wheel notch, steps = 0.05; a preferred
	 * range of y=-1 with height 2 becomes -1.025..1.025. The step is then scaled by global height
	 * over preferred height, so a global height of 4 adds 0.05 on each side. An
	 * IllegalArgumentException from any setter is swallowed, so the update stops at the first
	 * rejected value.
	 */
	private void doMouseWheel(ViewerPanel p, MouseWheelEvent e) {
		// Consuming the event keeps an enclosing viewport from also scrolling.
		e.consume(); // don't pass this to the viewport scroller

		final double MOUSE_WHEEL_MOVEMENT_SCALEFACTOR = 0.05;
		double steps = e.getWheelRotation() * MOUSE_WHEEL_MOVEMENT_SCALEFACTOR; 

		Rectangle2D rect = p.preferredViewRectangle();
		Rectangle2D g = p.getView().globalRect();
		double y1 = rect.getY() - steps/2;
		double y2 = rect.getY() + rect.getHeight() + steps/2;
		try {
			p.getPreferredYMin().setValue(y1);
			p.getPreferredYMax().setValue(y2);
			// now try to set the global range
			steps = steps / rect.getHeight() * g.getHeight();
			y1 = g.getY() - steps/2;
			y2 = g.getY() + g.getHeight() + steps/2;
			p.getView().setGlobalYRange(y1, y2); //but it might not succeed; doesn't matter
		} catch (IllegalArgumentException ex) {
		}
	}

	/**
	 * Wraps targetPanel with a vertical scrollbar on the east side and, if includeX is set, a
	 * horizontal scrollbar on the south side. The horizontal bar drives chromPanel's x range and
	 * follows scatterPanel's view changes. The vertical bar drives and follows targetPanel's y
	 * range.
	 */
	JPanel addScrollbars(final ViewerPanel scatterPanel, 
			final ViewerPanel targetPanel,
			boolean includeX, int bottomInset, boolean topPivot) {
		JPanel scroller = new JPanel();
		scroller.setBorder(new EmptyBorder(0,0,0,0));
		scroller.setLayout(new BorderLayout());
		scroller.add(targetPanel, "Center");

		// add horizontal scrollbar
		HScrollbar hsb = ! includeX? null : new HScrollbar() {
			public void onChange() {
				if (scatterPanel.elementsBoundingBox() == null)
					return;

				SettableView view = chromPanel.getView();
				java.awt.geom.Rectangle2D rect = chromPanel.preferredViewRectangle();
				// The scrollbar offset and size are fractions of the preferred width. For example,
				// width 1000, dx 0.2 and sx 0.5 give the range 200..700.
				double x1 = rect.getWidth() * getDx();
				double x2 = x1 + ( rect.getWidth() * getSx() );
				view.setGlobalXRange(x1, x2);
			}
		};
		if (hsb != null) {
			JPanel insetsPanel = new JPanel();
			insetsPanel.setBackground(Color.white);
			insetsPanel.setLayout(new BorderLayout());
			insetsPanel.setBorder(new EmptyBorder(0,55,0,20));
			insetsPanel.add(hsb, "South");
			scroller.add(insetsPanel, "South");

			ChangeListener listener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					SettableView view = scatterPanel.getView();
					if (scatterPanel.elementsBoundingBox() == null)
						return;
					Rectangle2D rect = scatterPanel.preferredViewRectangle();
					Rectangle2D g = view.globalRect();
					// Keeps the scrollbar in step with the scatter view whenever its range
					// changes, for example through zooming.
					hsb.setRect(g.getMinX(), g.getMaxX(), rect.getWidth());
				}
			};
			scatterPanel.getView().addChangeListener(listener);
		}

		//add vertical scrollbar
		final VScrollbar vsb = new VScrollbar() {
			public void onChange() {
				SettableView view = targetPanel.getView();
				Rectangle2D rect = targetPanel.preferredViewRectangle();

				// With topPivot the scrollbar's dy is measured from the top: height 2, dy 1 and sy
				// 1 give y1 = 0 and y2 = 2, so the range is set to 0..-2. Without it the pivot is
				// centered, so dy 0.5 gives y1 = 0. The negation maps scrollbar direction to the
				// view's y direction.
				if (topPivot) {
					double y1 = rect.getHeight() * (getDy() - 1);
					double y2 = y1 + (rect.getHeight() * getSy());
					view.setGlobalYRange( - y1, - y2);
				} else {
					double y1 = rect.getHeight() * (getDy() - 0.5);
					double y2 = y1 + (rect.getHeight() * getSy());
					System.err.println("setting range: " + y1 + " " + y2);
					view.setGlobalYRange( - y1, - y2);
				}
			}
		};
		vsb.hasTopPivot = topPivot;
		JPanel insetsPanel = new JPanel();
		insetsPanel.setBackground(Color.white);
		insetsPanel.setLayout(new BorderLayout());
		insetsPanel.setBorder(new EmptyBorder(10,0,bottomInset,0));
		insetsPanel.add(vsb, "East");
		scroller.add(insetsPanel, "East");
		ChangeListener listener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				SettableView view = targetPanel.getView();
				if (targetPanel.elementsBoundingBox() == null)
					return;
				Rectangle2D rect = targetPanel.preferredViewRectangle();
				Rectangle2D g = view.globalRect();

				if (topPivot) {
					// These are the inverse of the onChange formulas, using 1 or 0.5 to match the
					// pivot choice, so moving the view keeps the scrollbar consistent.
					vsb.setRect(1 - g.getY()/rect.getHeight(), - g.getHeight()/rect.getHeight());
				} else {
					vsb.setRect( 0.5 - g.getY()/rect.getHeight(), - g.getHeight()/rect.getHeight());
				}
			}
		};
		targetPanel.getView().addChangeListener(listener);

		return scroller;
	}


	/**
	 * The called-chromosome elements come first because both the probe and the SNP scenes take
	 * their bounding boxes from calledChromElements. Horizontal elements use a call spacing of 2
	 * and vertical ones use 6.
	 */
	private void initializeViewElements() {

		//1. set up called chrom elements
		calledChromElements = chromElements(organism.chromosomes(), true, 2);
		chromElements = new SceneElement[organism.chromosomes().length];
		for (int ind = 0; ind < organism.chromosomes().length; ind++) {
			chromElements[ind] = new SceneElement(new ViewElement[] {calledChromElements[ind]});
		}
		if (vertResizingPanel != null) {
			vertChromElements = chromElements(organism.chromosomes(), false, 6);
		}

		//2. set up probe elements 
		initializeProbeViewElements(lrMode);

		//3. set up snp elements
		if (snpCalls != null) {
			initializeSNPViewElements();
		}
	}

	/**
	 * change the called-event size and repaint the chromosome elements
	 */
	void setCalledEventSize(CalledChromosomeElement.CalledEventSize eventSize) {
		calledChromPrefs.setEventSize(eventSize);
		for (CalledChromosomeElement e: calledChromElements)
			e.repaint();
		if (vertChromElements != null && selectedChromosome >= 0)
			vertChromElements[selectedChromosome].repaint();
	}
	
	private void wireComponentsAndData() {
		// coordinate the views
		Set<SettableView> viewSet = new LinkedHashSet<SettableView>();
		if (chromPanel != null) 
			viewSet.add(chromPanel.getView());
		viewSet.add(scatterPanel.getView());
		if (snpPanel != null)
			viewSet.add(snpPanel.getView());
		if (vertResizingPanel != null) {
			viewSet.add(vertResizingPanel.getView());
		}

		for (SettableView v : viewSet) {
			this.viewCoordinator.add(v);
		}
	}

	/**
	 * set the view to a given chromosome (in full)
	 */
	public void setState(int ind) {
		// Shows the whole chromosome, from its minStart to its maxEnd.
		int start = organism.getChromosome(ind).minStart;
		int end = organism.getChromosome(ind).maxEnd;
		setState(new ChromosomeRegion(organism, ind, start, end));
	}
	
	/**
	 * Set the chromosome region to display
	 * @param location region to display
	 */
	public void setState(ChromosomeRegion location) {
		int ind = location.chromosome();
		// The selection is recorded before the scenes are swapped, because attribute listeners use
		// selectedChromosome to reattach rebuilt scenes.
		selectedChromosome = ind;
		if (chromPanel != null) {
			chromPanel.setScene(chromElements[ind]);
			chromPanel.gapChromEdges();
			chromPanel.getView().setGlobalYRange(-1, 2);
		}

		setScatterScenes(ind);
		int start = organism.getChromosome(ind).minStart;
		int end = organism.getChromosome(ind).maxEnd;

		// Zoom bounds always cover the full chromosome, even when the requested region is only
		// part of it.
		ContinuousIntervalModel xb = new ContinuousIntervalModel(start, start, end, end);
		if (vertResizingPanel != null) {
			vertResizingPanel.setScene(vertChromElements[ind], location.start(), location.end());
		}
		if (chrZoom != null) {
			chrZoom.setXBounds(xb);
		}
		// set scatter-panel x range to the location
		java.awt.geom.Rectangle2D scatterBox = scatterPanel.preferredViewRectangle();
		// Keeps the scatter panel's current y range and replaces only x with the region. For
		// example, a region from 1000 to 5000 gives x = 1000 and width 4000.
		java.awt.geom.Rectangle2D correctedBox = new java.awt.geom.Rectangle2D.Double(location.start(), 
				scatterBox.getY(), location.end() - location.start(),
				scatterBox.getHeight());
		scatterPanel.getView().setGlobalRect(correctedBox);
	}

	/**
	 * Requires the scene arrays to be built; the BAF panel is updated only when it exists.
	 */
	private void setScatterScenes(int chrInd) {
		scatterPanel.setScene(scatterElements[chrInd]);
		if (snpPanel != null)
			snpPanel.setScene(snpScatterElements[chrInd]);			
	}
	
	/**
	 * use this method to filter calls by index; null means show all calls
	 */
	void setCallIndexFilter(CallIndexCache filter) {
		callIndexFilter = filter;
	}
	
	/**
	 * @return true if the given call should be shown
	 */
	private boolean includeEvent(CallDetails.CallType callType, int callIndex, ValuedRegion<Integer> call) {
		// Without a filter every call is shown; otherwise the filter decides based on call type,
		// chromosome and the call's index within its chromosome list.
		if (callIndexFilter == null)
			return true;
		return callIndexFilter.includeCall(callType, call.chromosome(), callIndex);
	}
	
	/**
	 * Builds one events element per chromosome from its CN calls plus its SNP and sequence-variant
	 * calls, using empty lists when those genomes are null. Each element routes its integer call
	 * type through includeEvent, so the call filter applies to the tracks.
	 */
	private CalledChromosomeElement[] chromElements(ChromosomeInfo[] chroms, boolean isHoriz,
			int callSpacing) {
		CalledChromosomeElement[] result = new CalledChromosomeElement[chroms.length];
		for (int i = 0; i < chroms.length; i++) {
			result[i] = new CalledEventsChromElement(chroms[i], 
					calls.get(i),
					snpCalls == null? DefaultValuedRegionListBuilder.<Integer>emptyRegionList(organism) : snpCalls.get(i), 
					seqVarCalls == null? DefaultValuedRegionListBuilder.<Integer>emptyRegionList(organism) : seqVarCalls.get(i), tableSvEvents, 
							isHoriz, true, calledChromPrefs) {
				@Override
				public boolean includeEvent(int callType, int callIndex, ValuedRegion<Integer> call) {
					CallDetails.CallType ct = CallDetails.CallType.valueOfCallType(callType);
					return ChromosomeViewPanel.this.includeEvent(ct, callIndex, call);
				}
			};
			result[i].setCallSpacing(callSpacing);
		}
		return result;
	}
	
	private void setChromPanelBorder(int ind) {
		Insets chromInsets = new Insets(0, LEFT_GAP, 0, RIGHT_GAP);
		ChromosomeInfo.Band[] bands = calledChromElements[ind].info().bands;
		String[] names = new String[bands.length];
		double[] positions = new double[bands.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = bands[i].name;
			// Each band label sits at the midpoint of the band, computed from its start and end.
			positions[i] = (bands[i].start + bands[i].end) / 2;
		}
		chromPanel.setBorder(new LabeledYAxisBorder(chromInsets, names, positions, new double[] { }));
	}

	/**
	 * initialize cn scaled lr values
	 */
	private void initializeCnScaledProbeViewElements(final List<Map<String, String>> thresholdValues) {
		// The worker's build step computes copy-number-scaled probes, averages, segments and
		// thresholds, and use applies them. Work is skipped when plotData already holds scaled
		// values.
		new BdProgresslessWorker<CnScalingResult>() {
			public CnScalingResult build() {
				FloatBuffer[] cnScaledProbes = null;
				FloatBuffer[] cnScaledAverages = null;
				ValuedGenome<Double> scaledSegments = null;
				List<Map<String, String>> cnScaledThresholds = null;
				// When scaled values already exist, every result field stays null and use only
				// reapplies the stored scaled data.
				if (!plotData.hasCnScaledValues()) {
					if (plotData.getLrValues() != null) {
						SamplePlotData.GenomeValues lrValues = plotData.getLrValues();
						IntBuffer[]probeStarts = lrValues.starts();
						IntBuffer[]probeEnds = lrValues.ends();
						cnScaledProbes = lrCnConverter.computeCnScaledProbes("cnScaledProbes",
								probeStarts, probeEnds, lrValues.values(), new FloatBuffer[organism.chromosomes().length]);
						cnScaledAverages = lrCnConverter.computeCnScaledProbes("cnScaledAvg",
								probeStarts, probeEnds, lrValues.averages(), new FloatBuffer[organism.chromosomes().length]);
					}
					if (segments != null) {
						scaledSegments = lrCnConverter.toCnScale(segments);
						cnScaledThresholds = lrCnConverter.calculateCNThresholds(thresholdValues);
					}
				}
				return new CnScalingResult(cnScaledProbes, cnScaledAverages, scaledSegments, cnScaledThresholds);
			}

			public void use(CnScalingResult result) {
				// Scaled probe values are created only once. Segments and thresholds are stored
				// only when they were computed in this run.
				if (!plotData.hasCnScaledValues() && result.probes != null){
					plotData.createCnScaledValues(result.probes, result.averages);
				}
				if (result.segments != null) {
					plotData.setCnScaledSegments(result.segments);
					plotData.setCnScaledCallThresholds(result.thresholds);
				}
				// lrMode is read when the result arrives, so a switch back to log-ratio in the
				// meantime keeps the log-ratio scene rather than replacing it.
				if (!lrMode) {
					plotData.setCnScaledMode(true);
					initializeProbeViewElements(plotData.getCnScaledSegments(), plotData.getCnScaledCallThresholds());
					setScatterScenes(selectedChromosome);
				}
			}
		}.start();
	}

	private void initializeLrProbeViewElements(List<Map<String, String>> thresholdValues){
		// Turning scaled mode off first makes baseline return 0 and leaves out the zero line in
		// the scene built next.
		plotData.setCnScaledMode(false);
		initializeProbeViewElements(segments, thresholdValues);
	}

	private void initializeOgmProbeViewElements(List<Map<String, String>> thresholdValues) {
		// OGM VCF data is plotted without conversion: its segments and thresholds are stored as
		// the scaled ones, and the scene is built and attached at once.
		plotData.setCnScaledSegments(segments);
		plotData.setCnScaledCallThresholds(thresholdValues);
		plotData.setCnScaledMode(true);
		initializeProbeViewElements(segments, thresholdValues);
		setScatterScenes(selectedChromosome);
	}

	private void initializeProbeViewElements(boolean lr) {
		// Thresholds depend on the sample and control gender, each null when undefined. The branch
		// picks log-ratio, OGM or computed copy-number scaling.
		Gender sampleGender = sample.gender().isDefined()? sample.gender().get() : null;
		Gender controlGender = sample.controlGender().isDefined()? sample.controlGender().get() : null;
		List<Map<String, String>> thresholdValues = procTypeWrapper.getCnCallThresholds(organism, sampleGender,
				controlGender);
		if (lr) {
			initializeLrProbeViewElements(thresholdValues);
		}else if (OgmVcfFileType.NAME().equals(dataType)){
			initializeOgmProbeViewElements(thresholdValues);
		} else {
			initializeCnScaledProbeViewElements(thresholdValues);
		}
	}

	/**
	 * Builds the scatter scene for each chromosome from probe points, segments, moving averages,
	 * centromere lines, call bars, a baseline, an optional zero line and the mutable call shading.
	 */
	private void initializeProbeViewElements(ValuedGenome<Double> segments, List<Map<String, String>> thresholdValues) {
		// plotpoints
    	ViewElement[] probeScatterElements = probeScatterElements(plotData.size(), plotData.getCnValues(),
				probeColor, cnvProbeTrackVisualization);
		// segment-lines
		ViewElement[] segmentElements = segmentElements(segments, segColor);
		// moving-average-lines
    	ViewElement[] movingAverageElements = movingAverageElements(plotData, movingAverageLineColor, 
    			curMovingAverageLineWidth);
		// centromere-lines
		ViewElement[] centromereLines = centromereLines();
		// call threshold bars
		callShadingInvalid = new boolean[organism.chromosomes().length];
		ViewElement[] callBars = callBars(thresholdValues);
		//line at 0 if cnScaled
		ViewElement cnXaxis = plotData.isCnScaledMode()
				? new InfiniteLineElement(0, 0, 1, 0, Color.BLACK, 0)
				: new EmptyViewElement();

		//now build scene elements
		scatterElements = new SceneElement[organism.chromosomes().length];
		//baseline lines; call regions are shaded above and below them
		double autosomeBaseline = baseline(0);
		InfiniteLineElement autosomeBaseLinelement = new InfiniteLineElement(0, autosomeBaseline, 10.0, autosomeBaseline, Color.BLACK, 2);
		callShadingElements = new MutableSceneElement[organism.chromosomes().length];
    	for(int ind = 0; ind < organism.chromosomes().length; ind++) {
			InfiniteLineElement baselineElement;
			double chromBaseline = baseline(ind);
			if (chromBaseline == autosomeBaseline) {
				baselineElement = autosomeBaseLinelement;
			} else {
				baselineElement = new InfiniteLineElement(0, chromBaseline, 10.0, chromBaseline, Color.BLACK, 2);
			}
			Rectangle2D box = calledChromElements[ind].boundingBox();
			// Extending the track's bounding box to y = -1.05 and 1.05 makes the scene always
			// cover at least that vertical span.
			box.add(0, -1.05);
			box.add(0, 1.05);
			EmptyViewElement boxElement = new EmptyViewElement(box);
			callShadingElements[ind] = new MutableSceneElement(callShadings(calls.get(ind), baseline(ind)));
			scatterElements[ind] = new SceneElement(new ViewElement[] {
				boxElement, centromereLines[ind], probeScatterElements[ind], callBars[ind], segmentElements[ind],
						movingAverageElements[ind],	baselineElement, cnXaxis, callShadingElements[ind] });
		}
	}
	
	void invalidateCallShading(int chrom) {
		// Does nothing when there are no CN values. Otherwise it only flags the chromosome; the
		// shading is rebuilt in updateCallShading or updateAllShading.
		if (plotData.getCnValues() == null) {
			return;
		}
		callShadingInvalid[chrom] = true;
	}

	void invalidateZygosityShading(int chrom) {
		// Without SNP calls the zygosity arrays are never allocated, so the call returns early.
		if (snpCalls == null)
			return;
		zygosityShadingInvalid[chrom] = true;
	}
	
	/**
	 * Rebuilds shading for every chromosome regardless of its flag and clears all flags, then
	 * repaints each panel. The constructor calls it after the arrays exist.
	 */
	public void updateAllShading() {
		for (int i = 0; i < callShadingInvalid.length; i++) {
			int chrom = i;
			callShadingInvalid[chrom] = false;
			callShadingElements[chrom].replaceElements(callShadings(calls.get(chrom), baseline(chrom)));
		}
		scatterPanel.hardRepaint();

		if (snpPanel != null) {
			for (int i = 0; i < zygosityShadingInvalid.length; i++) {
				int chrom = i;
				zygosityShadingInvalid[chrom] = false;
				zygosityShadingElements[chrom].replaceElements(zygosityShadings(snpCalls.get(chrom)));
			}
			snpPanel.hardRepaint();
		}
	}
	
	void updateCallShading() {
		// Rebuilds only the flagged chromosomes, then repaints the scatter panel.
		for (int i = 0; i < callShadingInvalid.length; i++) {
			int chrom = i;
			if (callShadingInvalid[chrom]) {
				callShadingInvalid[chrom] = false;
				callShadingElements[chrom].replaceElements(callShadings(calls.get(chrom), baseline(chrom)));
			}
		}
		scatterPanel.hardRepaint();
	}
	
	void updateZygosityShading() {
		if (snpPanel != null) {
			for (int i = 0; i < zygosityShadingInvalid.length; i++) {
				int chrom = i;
				if (zygosityShadingInvalid[chrom]) {
					zygosityShadingInvalid[chrom] = false;
					zygosityShadingElements[chrom].replaceElements(zygosityShadings(snpCalls.get(chrom)));
				}
			}
			snpPanel.hardRepaint();
		}
	}

	private ViewElement getZygosityLinesElement(String chrName, Gender sampleGender, ViewElement halfLine, ViewElement lineWithZygosityThresholds) {
		// A male sample's chrY gets only the 0.5 line, without the zygosity threshold bars.
		if (sampleGender == Gender.Male && "chrY".equals(chrName)) {
			return halfLine;
		} else {
			return lineWithZygosityThresholds;
		}
	}

	// now set up snp data
	private void initializeSNPViewElements() {
    	// Builds each BAF scene from SNP values, SNP segments, centromere lines, the 0.5 line or
    	// threshold bars, and mutable zygosity shading. Threshold bars are added only when the
    	// threshold map is non-empty.
    	ViewElement[] probeScatterElements = probeScatterElements(plotData.size(), plotData.getSnpValues(),
				snpProbeColor, snpProbeTrackVisualization);
		// segment-lines
		ViewElement[] segmentElements = segmentElements(snpSegments, snpSegColor);
		// centromere-lines
		ViewElement[] centromereLines = centromereLines();
		// the 1/2 line
		InfiniteLineElement halfLine = new InfiniteLineElement(0, 0.5, 1.0, 0.5, Color.BLACK, 0);
    	snpScatterElements = new SceneElement[organism.chromosomes().length];
    	Map<String, String> zygosityThresholds = procTypeWrapper.getZygosityThresholds();
		final ViewElement linesElement;
    	if (zygosityThresholds.isEmpty()) {
    		linesElement = halfLine;
    	} else {
    		linesElement = new SceneElement(new ViewElement[] { halfLine, 
    				new ZygosityBarsViewElement(organism, zygosityThresholds) });
    	}
		zygosityShadingInvalid = new boolean[organism.chromosomes().length];
		zygosityShadingElements = new MutableSceneElement[organism.chromosomes().length];
		Gender sampleGender = sample.gender().isDefined()? sample.gender().get() : null;
    	for(int ind = 0; ind < organism.chromosomes().length; ind++) {
    		//outline box
    		Rectangle2D box = calledChromElements[ind].boundingBox();
    		// The box extends to y = -0.05 and 1.05 so the full 0..1 BAF range fits with a small
    		// margin.
    		box.add(0, -0.05);
    		box.add(0, 1.05);
    		EmptyViewElement boxElement = new EmptyViewElement(box);
			zygosityShadingElements[ind] = new MutableSceneElement(zygosityShadings(snpCalls.get(ind)));
			snpScatterElements[ind] = new SceneElement(new ViewElement[] { boxElement,
					centromereLines[ind],
					probeScatterElements[ind], getZygosityLinesElement(organism.chromosomeNames()[ind], sampleGender, 
							halfLine, linesElement),
					segmentElements[ind],
					zygosityShadingElements[ind]
			});
		}
	}
	
	/**
	 * Build plotpoints for all chroms
	 */
	private ViewElement[] probeScatterElements(int chroms, SamplePlotData.GenomeValues data, ColorRef probeColor,
											   ProbeTrackVisualization probeTrackVisualization) {
		// The count comes from plotData.size(). Null data yields an empty element per chromosome.
		// Otherwise density or point elements are built per chromosome, based on the chosen
		// visualization.
		ViewElement[] result = new ViewElement[chroms];
		if (data == null) {
			//if there aren't any values, use an empty element for each chromosome
			for(int i = 0; i < result.length; i++) {
				result[i] = new EmptyViewElement();
			}
		} else {
			for (int i = 0; i < result.length; i++) {
				ViewElement element;
				if (probeTrackVisualization.isDensity()) {
					double chromosomeMaxEnd = organism.chromosomes()[i].maxEnd;
					final double[] gammaProfile = probeTrackVisualization.getGammaProfile();
					element = DensityPlotElementFactory.createDensityPlotElement(i, chromosomeMaxEnd, data,
							probeColor, gammaProfile);
				} else {
					element = new ChromosomeScatterPlotPanel.ChromosomeScatterElement(data.getStarts(i),
							data.getMidpoints(i), data.getEnds(i), data.getValues(i), data.getColors(i),
							probeColor, data.getParentOfOriginProbeColors(i), false, true, 2.0);
				}
				result[i] = element;
			}
		}
		return result;
	}
	
	private ViewElement[] segmentElements(ValuedGenome<Double> segments, ColorRef segColor) {
		ViewElement[] result = new ViewElement[organism.chromosomes().length];
		if (segments == null) {
			for(int i = 0; i < result.length; i++) {
				result[i] = new EmptyViewElement();
			}
		} else {
			for (int i = 0; i < result.length; i++) {
				ValuedRegionList<Double> segs = segments.get(i);
				List<ViewElement> elements = new ArrayList<ViewElement>(segs.size());
				for (ValuedRegion<Double> s : segs) {
					// Each segment extends half a unit past both ends, so a segment from 100 to
					// 100 covers 99.5..100.5 and has visible length.
					elements.add(new BoundedLineElement(s.start() - 0.5, s.getValue(), s.end() + 0.5,
							s.getValue(), segColor, 2.0f));
				}
				result[i] = new SceneElement(elements);
			}
		}
		return result;
	}

	private ViewElement[] movingAverageElements(SamplePlotData data, ColorRef movingAverageLineColor, Integer movingAverageLineWidth) {
		ViewElement[] result = new ViewElement[data.size()];
		// Without CN values each chromosome gets an empty element; otherwise the moving averages
		// are drawn as connected points.
		if (data.getCnValues() == null) {
			for(int i = 0; i < result.length; i++) {
				result[i] = new EmptyViewElement();
			}
		} else {
			for (int i = 0; i < data.size(); i++) {
				ViewElement element = new ChromosomeScatterPlotPanel.ChromosomeConnectedPointsElement(data.getCnValues().getStarts(i),
						data.getCnValues().getMidpoints(i), data.getCnValues().getEnds(i),
						data.getCnValues().getMovingAverages(i),
						movingAverageLineColor, movingAverageLineWidth);
				result[i] = element;
			}
		}
		return result;
	}
	
	private ViewElement[] centromereLines() {
		ViewElement[] result = new ViewElement[organism.chromosomes().length];
		for (int i = 0; i < organism.chromosomes().length; i++) {
			double centromerePosition = organism.chromosomes()[i].centromereLocation();
			// Chromosomes with no centromere location (NaN) get an empty element instead of a
			// line.
			if (Double.isNaN(centromerePosition))
				result[i] = new EmptyViewElement();
			else {
				result[i] = new InfiniteLineElement(centromerePosition, 0.0, centromerePosition, 1.0, Color.BLACK);
			}
		}
		return result;
	}
	
	private ViewElement[] callBars(List<Map<String, String>> values) {
		ViewElement[] result = new ViewElement[organism.chromosomes().length];
		// Null thresholds give empty call bars; otherwise each chromosome gets bars for its own
		// name.
		if (values == null) {
			for(int i = 0; i < organism.chromosomes().length; i++) {
				result[i] = new EmptyViewElement();
			}
		} else {
			for (int i = 0; i < organism.chromosomes().length; i++) {
				result[i] = new CallBarsViewElement(organism, values, false, organism.chromosomes()[i].name);
			}
		}
		return result;
	}
	
	/**
	 * shaded regions for the calls of one chromosome
	 *
	 * @param baseline shades are drawn above and below this value
	 */
	private List<ViewElement> callShadings(ValuedRegionList<Integer> calls, double baseline) {
		ArrayList<ViewElement> elements = new ArrayList<ViewElement>(calls.size());
		// Shading is produced only when the display option is on. Calls with value 0 are skipped,
		// and so are calls the filter excludes.
		if (DisplayOptions.getInstance().getShadeCallRegions()) {
			int callIndex = 0;
			for (ValuedRegion<Integer> c : calls) {
				// includeEvent is evaluated first, so callIndex increments on every call and
				// matches the call's position in the list, including zero-valued calls.
				if (!includeEvent(CallDetails.CallType.CN, callIndex++, c) || c.getValue() == 0)
					continue;
				elements.add(new SemiBoundedIntervalElement(c, baseline));
			}
		}
		return elements;
	}
	
	private List<ViewElement> zygosityShadings(ValuedRegionList<Integer> snpCalls) {
		// Maps call values to translucent colors: 1 and 4 through 7 use the homozygous color, 3
		// the allele-imbalance color and 0 the missing color. Any other value has no color and is
		// not shaded.
		List<ViewElement> elems = new ArrayList<ViewElement>();
		
		// map of possible genotype values -> colors
		Map<Integer, Color> colors = new HashMap<Integer, Color>();

		if (DisplayOptions.getInstance().getShadeCallRegions()) {
			Color transparentHomozygousColor = makeTransparent(UIConstants.HOMOZYGOUS_COLOR);
			colors.put(4, transparentHomozygousColor);
			colors.put(5, transparentHomozygousColor);
			colors.put(6, transparentHomozygousColor);
			colors.put(7, transparentHomozygousColor);
			colors.put(1, transparentHomozygousColor);
			colors.put(3, makeTransparent(UIConstants.ALLELE_IMBALANCE_COLOR));
			colors.put(0, makeTransparent(UIConstants.MISSING_COLOR));
	
			int callIndex = 0;
			for (ValuedRegion<Integer> sc : snpCalls) {
				// callIndex advances for every SNP call, filtered or not, so the indices match
				// list positions.
				if (!includeEvent(CallDetails.CallType.SNP, callIndex++, sc))
					continue;
				Color c = colors.get(sc.getValue());
				if (c != null) {
					// Each rectangle spans start-0.5 to end+0.5 and covers the full 0..1 height of
					// the BAF plot.
					Rectangle2D rect = new Rectangle2D.Double(sc.start() - 0.5, 0.0, 
							sc.end() - sc.start() + 1, 1);
					elems.add(new FilledShapeElement(rect, c));
				}
			}
		}
		
		return elems;
	}
	
	/**
	 * shades from the baseline to the top of the view for gains, or to the bottom for losses
	 */
	private static class SemiBoundedIntervalElement implements ViewElement {

		private static final Color downColor = makeTransparent(UIConstants.DELETION_COLOR);
		private static final Color upColor = makeTransparent(UIConstants.INSERTION_COLOR);
		final double start, end, base;
		final boolean increasing;
		final Color color;

		SemiBoundedIntervalElement(ValuedRegion<Integer> c, double baseline) {
			this.start = c.start() - 0.5;
			this.end = c.end() + 0.5;
			this.base = baseline;
			// Values above 0 count as gains; zero-valued calls never reach this point because
			// callShadings skips them.
			this.increasing = (c.getValue() > 0);
			this.color = increasing? upColor : downColor;
		}

		public Rectangle2D boundingBox() {
			return null;
		}

		public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion,
				Rectangle updateRegion) {
			Point2D p1 = global2view.transform(new Point2D.Double(start, base), null);
			Point2D p2 = global2view.transform(new Point2D.Double(end, base), null);
			Rectangle2D rect = null;
			if (increasing) {
				double otherY = viewRegion.getMinY();
				// If the baseline is at or above the top edge, a gain has nothing visible and no
				// rectangle is drawn; losses follow the same rule at the bottom edge.
				if (p1.getY() > otherY) {
					rect = new Rectangle2D.Double();
					rect.setFrameFromDiagonal(p1, new Point2D.Double(p2.getX(), otherY));
				}
			} else {
				double otherY = viewRegion.getMaxY();
				if (p1.getY() < otherY) {
					rect = new Rectangle2D.Double();
					rect.setFrameFromDiagonal(p1, new Point2D.Double(p2.getX(), otherY));
				}
			}
			if (rect != null) {
				g.setColor(color);
				g.fill(rect);
			}
		}

		public void addViewElementListener(ViewElementListener avp) {
		}

		public void removeViewElementListener(ViewElementListener avp) {
		}

		public String toolTip(ContinuousMouseEvent e) {
			return null;
		}

	}

	private static Color makeTransparent(Color c) {
		// Alpha 50 out of 255 lets the probes and lines show through the shading.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), 50);
	}

	/**
	 * Carries the worker's build results to its use step. Every field may be null when scaling was
	 * skipped or its input was missing.
	 */
	private static class CnScalingResult {
		final FloatBuffer[] probes;
		final FloatBuffer[] averages;
		final ValuedGenome<Double> segments;
		final List<Map<String, String>> thresholds;

		CnScalingResult(FloatBuffer[] probes, FloatBuffer[] averages, ValuedGenome<Double> segments, List<Map<String, String>> thresholds) {
			this.probes = probes;
			this.averages = averages;
			this.segments = segments;
			this.thresholds = thresholds;
		}
	}

}
