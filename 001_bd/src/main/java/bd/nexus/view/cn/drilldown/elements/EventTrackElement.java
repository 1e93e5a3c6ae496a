package bd.nexus.view.cn.drilldown.elements;

import bd.common.util.StringUtil;
import bd.dbentities.DomainConstants$;
import bd.domainentities.core.Note;
import bd.domainentities.core.Sample;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;
import bd.nexus.view.cn.drilldown.AbstractEventTrack;
import bd.nexus.view.cn.drilldown.AbstractNoteEd;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.Classifier;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.tracks.SampleRef;
import bd.nexus.view.track.Trax;
import bd.uiutil.UIResources;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.ui.continuous.ViewElementAdapter;

public class EventTrackElement extends ViewElementAdapter implements ViewElementLayoutAdapter, AbstractEventTrack.SimilarSamplesResultConsumer {

	public static final int FILLED_RECTANGLE_Y = 7;
	public static final int FILLED_RECTANGLE_HEIGHT = 8;

	// Reference to contained track
	// TODO pull out properties rather than whole track ...
	AbstractEventTrack eventTrack;

	private final OrganismInfo organismInfo;
	private final String chrom;
	private final int chr;

	private final static Map<TextAttribute, Integer> fontAttributes = new HashMap<>();
	private static final int MAX_NOTES = 4;
	private static final int MAX_NOTES_CHARLEN = 750;
	private final int MAX_COUNT = 128; // with more event views than this, the track is drawn flat.

	static {
		fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
	}

	/** Retrieved traxe gui font */
	private Font font = UIResources.getTrackFontPref();
	/** Build the underline font from the 'real font' */
	private final Font underlineFont = font.deriveFont(fontAttributes); // underlineFont used for the "hover" effect
	private final FontRenderContext frc = new FontRenderContext(null, true, true);

	private final Color lineColor = new Color(.2f, .2f, .2f);
	private final Color textColor = lineColor;
	private final Stroke stroke = new BasicStroke(1.f);
	private final EventPainters eventPainters = new EventPainters();

	private final FontMetrics fm;

	private final double[] xs = new double[4];
	private final ListSelectionModel selectionModel = new DefaultListSelectionModel();
	private final List<Integer> selection = new ArrayList<>();
	private Cursor cursor;

	// The mouseOver* fields record the "currently highlighted" components, and
	// are used to determine which components
	// are to be highlighted by the canvas.

	/** If hovering over a known event, the mouse over gui component */
	private EventView mouseOverRegion = null;
	/** If hovering over an event and we are showing match counts, the tooltip will be specific to the event not show specific region */
	private EventView mouseOverEvent = null;
	/** If hovering over a labelTrack use this xcomp - label will be underlined */
	private SampleRefView mouseOverSampleLabel = null;
	/** The hovered over sample - underlined and having tooltip */
	private SampleRefView mouseOverSample = null;
	/** Track geoemtery machinery from traxe, used for dynamic layout */
	final List<Double> tracks = new ArrayList<>();

	/** Whether to to draw normally, or draw in dense cover effect, controled by param MAX_COUNT */
	private boolean drawFlat = false;

	// labels
	private final Line2D line = new Line2D.Double();
	private final int margin = 2;
	private final int vmargin = 10;
	private final int text_vmargin = 6;
	private final Rectangle2D bounds = new Rectangle2D.Double();

	// event structure geometry
	private final Map<Integer, EventView> eventViews = new TreeMap<>();
	private final Set<Integer> open = new TreeSet<>();

	private MatchingSampleCountDataManager allMatches;

	private final String containingSample; // provided for sample event tracks - i.e. array/snp/seq...
	private final String currentSample; // provided for sample event tracks - i.e. array/snp/seq...
	private final String sampleType;
	private String trackLabel;

	private ValuedRegionList<Integer> events;
	private ValuedRegionList<Integer> mosaics;
	private ValuedRegionList<Classifier> classifications;
	private ValuedRegionList<Notes> notes;

	public EventTrackElement(AbstractEventTrack eventTrack, OrganismInfo organismInfo, int chr, String containingSample, String sampleName,
			String sampleType, MatchingSampleCountDataManager matches, ValuedRegionList<Integer> calls, ValuedRegionList<Integer> mosaics,
			ValuedRegionList<Classifier> classifications, ValuedRegionList<Notes> notes) {
		this.eventTrack = eventTrack;
		this.organismInfo = organismInfo;
		this.chr = chr;
		this.chrom = organismInfo.getChromosomeByNumber(chr);
		this.events = calls;
		this.mosaics = mosaics;
		this.classifications = classifications;
		this.notes = notes;
		this.containingSample = containingSample;
		this.currentSample = sampleName;
		this.sampleType = sampleType;
		this.trackLabel = "";
		fm = eventTrack.getFontMetrics(font);
		this.allMatches = matches;
		allMatches.ensureLoadingOrCached(chrom); // start loading the match data for this chromosome early
	}

	/** Determine whether the track accepts an event. */
	public boolean include(int index, ValuedRegion<Integer> eventReg) {
		// Events whose value is zero are never shown, whatever the parent track says.
		return (eventReg.getValue() != 0) && eventTrack.include(index, eventReg);
	}

	private boolean isServerAccessEnabled() {
		return eventTrack.isServerAccessEnabled();
	}

	public void setSelection(List<Integer> ixs) {
		// List equality is order-sensitive, so the same indices in another order still rebuild the
		// selection.
		if (!this.selection.equals(ixs)) {
			this.selection.clear();
			this.selection.addAll(ixs);
			selectionModel.clearSelection();
			for (Integer i : ixs) {
				selectionModel.addSelectionInterval(i, i);
			}
			broadcast(false);
		}
	}

	private EventView createEventViewWithCurrent(ValuedRegion<Integer> eventRegion, int eventIndex) {
		EventView eventView = new EventView(eventRegion, eventIndex);
		List<SampleRef> sampleRefs = eventTrack.getCurrentSimilarSamples(eventRegion);
		if (sampleRefs != null) {
			eventView.setSampleRefs(sampleRefs);
		}

		return eventView;
	}
	
	private void retrieveSimilarSamplesAndUpdateLater(ValuedRegion<Integer> region) {
		// Skipped when drawing flat, since sample rows are not shown then, and when server access
		// is off.
		if (!drawFlat && isServerAccessEnabled()) {
			eventTrack.querySimilarSamples(region, EventTrackElement.this);
			// should this check isOpen? (what if it gets opened before result received?)
		}
	}

	@Override
	public void handleSimilarSamplesResult(ValuedRegion<Integer> region, List<SampleRef> similarSampleRefs) {
		updateEventViews(region, similarSampleRefs);
		broadcast(true);
	}

	public void updateEventViews(ValuedRegion<Integer> region, List<SampleRef> sampleRefs) {
		for (EventView eventView : eventViews.values()) {
			if (eventView.getEventRegion().equals(region)) {
				eventView.setSampleRefs(sampleRefs);
			}
		}
	}

	public EventView eventViewFromIndex(int eventIndex) {
		return eventViews.get(eventIndex);
	}

	/**
	 * Finds the event view whose region equals the given region, preferring the view with the given call index.
	 * 
	 * @param pickRegion region to look for
	 * @param preferredCallIndex preferred event index, or negative for the first match
	 * @return the matched event view, or null if no view matches
	 */
	public EventView pickRegion(ChromosomeRegion pickRegion, int preferredCallIndex) {
		boolean matchedAny = false;
		for (EventView v : eventViews.values()) {
			boolean matched = (v.eventReg.getRegion().equals(pickRegion));
			matchedAny |= matched;
			if (matched) {
				mouseOverRegion = v; // always update, so the tooltip reflects the latest match
				// several events (e.g. snps) may share the same region; the preferred call index picks among them.
				if (preferredCallIndex < 0) {
					// no preference, take the first match
					return mouseOverRegion;
				}
				if (preferredCallIndex == v.eventIndex) {
					// matched the preferred call index, stop looking
					return mouseOverRegion;
				}
			}
		}

		// TODO if preferred call not found but found some, what should we do?
		// for now return the last matched region, or null if nothing matched
		return matchedAny ? mouseOverRegion : null;
	}

	public void clearEvents() {
		eventViews.clear();
	}

	public void refresh() {
		structureChanged();
		for (Integer openIndex : open) {
			ValuedRegion<Integer> openRegion = events.get(openIndex);
			retrieveSimilarSamplesAndUpdateLater(openRegion);
		}
	}

	/**
	 * Simple structure for a sample track
	 */
	public static class SampleRefView {
		public static final String PROCESSED_DATE_ATTR = "Processed Date";

		private final SampleRef sampleRef;

		String labelString;
		String attrName;

		boolean needsLabelTrack;
		double labelX;
		double x;

		public int trackOffset;
		Rectangle2D labelBounds;
		Rectangle2D bounds;

		public SampleRefView(SampleRef sampleRef, String attrName) {
			this.sampleRef = sampleRef;
			this.attrName = attrName;
			this.labelString = chooseLabel(sampleRef, attrName);
			labelBounds = new Rectangle2D.Double();
			bounds = new Rectangle2D.Double();
		}

		/**
		 * @param sampleRef subject of the label calculation
		 * @param displayAttr name of the attribute to be displayed in tracks label
		 * @return the label for the sampleRef depending on the displayAttr
		 */
		//FIXME: choose label depending in the attribute specific type (text, date, ...)
		private String chooseLabel(SampleRef sampleRef, String displayAttr) {
			// Processed date is formatted in the default locale's short date and time; other
			// attributes fall back to the display name, then the sample name.
			if (PROCESSED_DATE_ATTR.equals(displayAttr)) {
				DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				return dateFormatter.format(sampleRef.processedDate);
			}

			String attr = sampleRef.factors.get(displayAttr);
			if (!StringUtil.emptyOrNull(attr)) {
				return attr;
			}

			String displayName = sampleRef.factors.get(DomainConstants$.MODULE$.SAMPLE_DISPLAY_NAME());
			if (!StringUtil.emptyOrNull(displayName)) {
				return displayName;
			}

			return sampleRef.sampleName;
		}

		public String getName() {
			return sampleRef.sampleName;
		}

		public ValuedRegion<Integer> getCall() {
			return sampleRef.call;
		}

		public double getStart() {
			return sampleRef.call.getRegion().start();
		}

		public double getEnd() {
			return sampleRef.call.getRegion().end();
		}

		public String getSampleType() {
			return sampleRef.sampleType;
		}

		String getLabelToolTipText(HPOAccessor acc) {
			String toolTipText = null;
			if (attrName.equals(Sample.PHENOTYPES())) {
				String phenotypesFactor = sampleRef.factors.get(Sample.PHENOTYPES());
				Set<String> hpoTerms = HPO.deserializePhenotypeIds(phenotypesFactor);
				if (!hpoTerms.isEmpty()) {
					ArrayList<String> lines = new ArrayList<>(hpoTerms.size());
					for (String hpoTerm : hpoTerms) {
						Phenotype phenotype = acc.get(hpoTerm);
						if (phenotype == null) {
							lines.add(hpoTerm);
						} else {
							lines.add(hpoTerm + ":" + phenotype.getLabel());
						}
					}
					toolTipText = "<html><body>" + String.join("<br>", lines) + "</body></html>";
				}
			}
			return toolTipText; 
		}

		/**
		 * Similar to EventView getToolTipText, with the sample details added.
		 */
		public String getToolTipText() {
			String classifierLabel = "unclassified";
			if (sampleRef.classification != null && !sampleRef.classification.equals("")) {
				classifierLabel = sampleRef.classification;
			}

			ValuedRegion<Integer> eventReg = sampleRef.call;

			String text = "<html><body><div>" + "<table cellspacing='0'>";
			text += "<tr><td align='right'>Sample:</td><td >" + sampleRef.sampleName + "</td></tr>";
			text += "<tr><td align='right'>Sample Type:</td><td >" + sampleRef.sampleType + "</td></tr>";
			text += sampleRef.gender != null ? "<tr><td align='right'>Gender:</td><td >" + sampleRef.gender + "</td></tr>" : "";
			text +=
					"<tr><td align='right'>Event:</td><td >"
							+ sampleRef.eventName
							+ "</td></tr>"
							+ "<tr><td align='right'>Classification:</td><td >"
							+ classifierLabel
							+ "</td></tr>"
							+ "<tr><td align='right'>Region:</td><td >"
							+ eventReg.getRegion().toString()
							+ "</td></tr>"
							+ "<tr><td align='right'>Length:</td><td >"
							+ String.format("%,d", (int) ((eventReg.end() - eventReg.start()) + 1))
							+ "</td></tr>";

			if (sampleRef.notes != null) {
				int i = 0;
				// At most MAX_NOTES notes are looked at; empty ones still count toward that limit.
				for (i = 0; i < Math.min(MAX_NOTES, sampleRef.notes.length); i++) {
					Note el = sampleRef.notes[i];
					if (el.text().isEmpty()) {
						continue;
					}
					text += "<tr><td color='lightGray' align='center' colspan='2'><i>";
					text += AbstractNoteEd.formatTimestamp(el.time().getTime());
					text += "</i></td></tr>";

					text += "<tr><td align='center' colspan='2'>";
					text += "<b>" + el.author() + "</b>";
					text += "</td></tr>";

					text += "<tr><td colspan='2' align='center'><div style='width:300px; overflow:hidden;'>";
					String strippedNote = StringUtil.stripHtmlTags(el.text());
					// Tags are stripped and the text cut at MAX_NOTES_CHARLEN characters with
					// "..." appended, so the tooltip stays bounded.
					text += (strippedNote.length() > MAX_NOTES_CHARLEN ? (strippedNote.substring(0, MAX_NOTES_CHARLEN) + "...") : strippedNote);
					text += "</div></td></tr>";
				}
			}

			text += "</table>";

			// end the tags.
			text += "</body></html>";

			return text;
		}

		/**
		 * Get the color that should be used for the display of the classification.
		 * 
		 * @return the classification color of this event in this sampleType.
		 */
		public Color getClassificationColor() {
			return SampleDrillDownViewCreator.getClassificationColor(sampleRef.sampleType, sampleRef.classification);
		}
	}

	public void valueChanged(int callIndex) {
		structureChanged();
	}

	public void structureChanged() {
		// delayed async refresh, to allow view elements and parent view to settle after changes;
		// only the latest request is carried out
		final int id = ++structChangeId;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (id == structChangeId)
					doStructureChange();
			}
		});
	}

	private int structChangeId = 0;

	/**
	 * Drops all views and hover references together, so no hover field keeps pointing at a view
	 * that the next layout no longer holds.
	 */
	private void doStructureChange() {
		eventViews.clear();
		mouseOverEvent = null;
		mouseOverRegion = null;
		mouseOverSample = null;
		mouseOverSampleLabel = null;
		broadcast(false);
	}

	private boolean notLinkedSampleTrack() {
		return (containingSample == null || containingSample.trim().isEmpty());
	}

	public void matchDataUpdated(String chrom) {
		if (notLinkedSampleTrack() && this.chrom.equals(chrom)) {
			broadcast(true);
		}
	}
    
	public Cursor getCursor(){
		return cursor;
	}
	
	public List<Integer> pick(int x, int y,
			double eventX, 
			AffineTransform global2view,
			Rectangle viewRegion,
			boolean click) {
		List<Integer> result = new ArrayList<>();
		EventView mouseOverEvent = null;
		SampleRefView mouseOverSample = null;
		SampleRefView mouseOverSampleLabel = null;
		EventView mouseOverRegion = null;
		cursor = Cursor.getDefaultCursor();

		if (!drawFlat) {
			loop0: for (EventView v : eventViews.values()) {
				if (v.buttonLocation.contains(x, y)) {
					mouseOverEvent = v;
					// The leftmost 12 px of the button hold the open/close arrow when the event
					// can open; clicks further right select the event.
					if (((x - v.buttonLocation.getX()) > (v.canOpen() ? 12 : 0))) {
						if (click) {
							onEventClicked(v.eventIndex);
							mouseOverEvent = null;
						}
						cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
						break loop0;
					} else {
						if (click && v.canOpen()) {
							v.toggleIsOpen();
						}
						break loop0;
					}
				}

				if (v.regionBounds.contains(x, y)) {
					mouseOverRegion = v;
				}

				if (v.isOpen) {
					for (SampleRefView track : v.sampleTracks) {
						if (track.labelBounds.contains(x, y)) {
							if (click) {
								onSampleClicked(v.eventIndex, track);
								mouseOverSampleLabel = null;
							} else {
								mouseOverSampleLabel = track;
							}
							cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
							break loop0;
						}

						if (track.bounds.contains(x, y)) {
							mouseOverSample = track;
							break loop0;
						}
					}
				}
			}
		} else {
			for (EventView v : eventViews.values()) {
				if (x >= v.regionBounds.getX() && x < (v.regionBounds.getX() + v.regionBounds.getWidth())) {
					mouseOverRegion = v;
					cursor =  Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
					if (click) {
						onEventClicked(v.eventIndex);
					}
					break;
				}
			}
		}

		// Hovering the button also counts as hovering the event region, so region-based getters
		// follow the button.
		if (mouseOverEvent != null) {
			mouseOverRegion = mouseOverEvent;
		}

		// Repaint is only requested when a hover target actually changed, to avoid repaint on
		// every mouse move.
		boolean dirty = false;
		if (this.mouseOverEvent != mouseOverEvent) {
			dirty = true;
			this.mouseOverEvent = mouseOverEvent;
		}

		if (this.mouseOverSampleLabel != mouseOverSampleLabel) {
			dirty = true;
			this.mouseOverSampleLabel = mouseOverSampleLabel;
		}

		if (this.mouseOverSample != mouseOverSample) {
			dirty = true;
			this.mouseOverSample = mouseOverSample;
		}

		if (this.mouseOverRegion != mouseOverRegion) {
			this.mouseOverRegion = mouseOverRegion;
			dirty = true;
		}

		if (dirty) {
			broadcast(false);
		}

		return result;
	}

	public class EventView {
		Classifier classifier;
		Notes notes;
		public int maxSampleTrack;
		double eventStart;
		double eventEnd;
		double start;
		double end;

		Rectangle2D regionBounds = new Rectangle2D.Double(); // used to determine containment of events regions and event called regions.

		Rectangle2D bounds = new Rectangle2D.Double();
		Rectangle2D buttonLocation = new Rectangle2D.Double();

		List<SampleRefView> sampleTracks = Collections.emptyList();
		int labelWidth;
		int trackHeight;
		int lmargin;
		int sampleTrackCount;
		final ValuedRegion<Integer> eventReg;
		MosaicCallValue mosaicCall = MosaicCallValue.UNDEFINED;
		final int eventIndex;
		boolean isOpen;
		int track = -1;
		boolean needsLabelTrack;
		boolean isResizing;

		public EventView(ValuedRegion<Integer> eventReg, int eventIndex) {
			this.eventIndex = eventIndex;
			this.isOpen = open.contains(eventIndex);
			this.eventReg = eventReg;
		}

		public String getToolTipText() {
			String classifierLabel = "unclassified";
			if (classifier != null && classifier.label != null && !classifier.label.equals("")) {
				classifierLabel = classifier.label;
			}
			// Classification is hidden for sequence variants on tracks linked to a sample.
			boolean hideClassificationLabel = CallDetails.CallType.SEQVAR == getCallType() && !notLinkedSampleTrack()? true: false;
			String text = "<html><body><div>" + "<table cellspacing='0'>";
			text +=	"<tr><td align='right'>Event:</td><td >"
							+ getEventName(eventReg)
							+ "</td></tr>"
							+ (hideClassificationLabel
									? ""
									: "<tr><td align='right'>Classification:</td><td>"
											+ classifierLabel
											+ "</td></tr>")
							+ "<tr><td align='right'>Region:</td><td >"
							+ eventReg.getRegion().toString()
							+ "</td></tr>"
							+ "<tr><td align='right'>Length:</td><td >"
							+ String.format("%,d", (int) ((eventReg.end() - eventReg.start()) + 1))
							+ "</td></tr>";

			if (notes != null) {
				Iterator<NoteElement> noteIt = notes.iterator();
				for (int i = 0; i < MAX_NOTES && noteIt.hasNext(); i++) {
					NoteElement el = noteIt.next();
					if (el.note.isEmpty()) {
						continue;
					}
					text += "<tr><td color='lightGray' align='center' colspan='2'><i>";
					text += AbstractNoteEd.formatTimestamp(el.timestamp);
					text += "</i></td></tr>";

					text += "<tr><td align='center' colspan='2'>";
					text += "<b>" + el.userId + "</b>";
					text += "</td></tr>";

					text += "<tr><td colspan='2' align='center'><div style='width:300px; overflow:hidden;'>";
					String strippedNote = StringUtil.stripHtmlTags(el.note);
					text += (strippedNote.length() > MAX_NOTES_CHARLEN ? (strippedNote.substring(0, MAX_NOTES_CHARLEN) + "...") : strippedNote);
					text += "</div></td></tr>";
				}
			}

			text += "</table>";

			// end the tags.
			text += "</body></html>";

			return text;
		}

		public void setSampleRefs(List<SampleRef> sampleRefs) {
			String displayAttr = eventTrack.getDisplayAttribute();
			sampleTracks =
								sampleRefs.stream()
								.map(sampleRef -> new SampleRefView(sampleRef, displayAttr))
								.collect(Collectors.toList());
		}

		/**
		 * Rows for this event: one for the bar, one more for the label row, plus the sample rows
		 * while it is open.
		 */
		int tracks() {
			// allocate at least 1 sub-track, plus max for samples, 1 for tick label
			int count = needsLabelTrack ? 2 : 1;
			double n = 1;
			double sampleTrackCount = 0;
			if(isOpen) {
				sampleTrackCount = maxSampleTrack;
			}
			return canOpen() ? (isOpen ? count + (int) (Math.ceil(n * sampleTrackCount)) : count) : (count);
		}

		public boolean canOpen() {
			return sampleTrackCount > 0;
		}

		public Rectangle2D getRegionBounds() {
			return regionBounds;
		}

		void releaseTracks() {
			track = -1;
		}

		void toggleIsOpen() {
			if (!canOpen()) {
				return;
			}
			isOpen = !isOpen; //sets visibility of samples to on or off
			if (isOpen) {
				open.add(eventIndex);
				retrieveSimilarSamplesAndUpdateLater(eventReg);
			} else {
				open.remove(eventIndex);
			}

			broadcast(true);
		}
		
		public void startResizing() {
			isResizing = true;
		}

		public void endResizing() {
			isResizing = false;
		}

		/**
		 * Update the event region bounds
		 * 
		 * @param start region start in (not laid out)
		 * @param end region end in bases (not laid out)
		 */
		public void setEventBounds(double start, double end) {

			/* Ensure resized bounds does not break chromosome boundary */
			OrganismInfo org = eventReg.getOrganism();
			ChromosomeInfo info = org.chromosomes()[eventReg.chromosome()];

			start = Math.min(Math.max(start, info.minStart), info.maxEnd);
			end = Math.max(Math.min(end, info.maxEnd), info.minStart);

			eventStart = start;
			eventEnd = end;

			// now set up the data used when drawing.
			this.start = start;
			this.end = end;
		}

		public int getEventIndex() {
			return this.eventIndex;
		}

		public ValuedRegion<Integer> getEventRegion() {
			return this.eventReg;
		}

		public double[] getEventBounds() {
			return new double[] { eventStart, eventEnd };
		}

		/**
		 * Draws at the view's row offset; hit-test bounds are taken through the inverse of the
		 * incoming transform so they are in the same space as the mouse coordinates given to pick.
		 */
		void draw(Graphics2D g, AffineTransform global2view, Rectangle viewRegion) {
			String eventName = getEventName(eventReg);
			LineMetrics lm = EventTrackElement.this.font.getLineMetrics(eventName, g.getFontRenderContext());
			boolean canOpen = canOpen();

			// capture transform
			AffineTransform t0 = g.getTransform();
			AffineTransform inverse = new AffineTransform();
			try {
				inverse = t0.createInverse();
			} catch (NoninvertibleTransformException exc) {
				throw new RuntimeException(exc);
			}

			double x = start - lmargin;

			double y = track * trackHeight;
			boolean flat = drawFlat;
			// Sample rows only show when not flat, the event is open and there is a positive match
			// count.
			boolean isOpen = !flat && this.isOpen && sampleTrackCount > 0;
			if (!flat) {
				g.translate(x, y);
				g.setColor(lineColor);

				AffineTransform tx = g.getTransform();

				// Label Info
				int labelX = (lmargin - labelWidth) - margin;
				int labelY = (int) (text_vmargin + lm.getAscent());

				if (needsLabelTrack) {
					g.translate(viewRegion.x - x + margin, (trackHeight * .67));
				}

				if (canOpen) {
					AffineTransform tx1 = g.getTransform();
					g.translate(margin, trackHeight / 2.);
					if (isOpen) {
						g.fill(Trax.closeArrow);
					} else {
						g.fill(Trax.openArrow);
					}
					g.setTransform(tx1);
				}

				g.setColor(textColor);

				if (this == mouseOverEvent) {
					g.setFont(underlineFont);
				} else {
					g.setFont(font);
				}
				g.drawString(eventName, labelX, labelY);
				g.setTransform(tx);
			} else {
				g.translate(x, 0);
			}

			Rectangle2D.Double eventRect = new Rectangle2D.Double(lmargin, FILLED_RECTANGLE_Y, end - start, FILLED_RECTANGLE_HEIGHT);

			g.setStroke(stroke);

			Color classificationColor =
					classifier == null ? null : getClassificationColor(EventTrackElement.this.sampleType, classifier.label);
			EventPainter eventPainter = eventPainters.selectPainter(eventReg.getValue(), mosaicCall);

			EventTrackElement.this.drawEvent(g, eventRect, getEventColor(eventReg), classificationColor, eventPainter);

			AffineTransform t1 = new AffineTransform(inverse);
			t1.concatenate(g.getTransform());
			regionBounds.setRect(t1.createTransformedShape(eventRect).getBounds2D());

			double step = 1;
			if (isOpen) {
				for (SampleRefView sampleTrack : sampleTracks) {
					if (sampleTrack.trackOffset < 0) {
						continue;
					}

					AffineTransform t = g.getTransform();
					g.translate(0, sampleTrack.trackOffset * trackHeight);

					g.setColor(textColor);

					// i.e. draw the call.
					ValuedRegion<Integer> reg = sampleTrack.getCall();
					EventTrackElement.this.xs[0] = reg.start() - .5;
					EventTrackElement.this.xs[2] = reg.end() + .5;

					global2view.transform(EventTrackElement.this.xs, 0, EventTrackElement.this.xs, 0, 2);
					double w = EventTrackElement.this.xs[2] - EventTrackElement.this.xs[0];
					int x2 = (int) (EventTrackElement.this.xs[0] - x);
					// Open sample rows leave 14 px of the row height free instead of 8; h is used
					// for the bar's vertical centre.
					int h = trackHeight - (isOpen ? 14 : 8);
					double y2 = 4 + h / 2.;
					int y3 = (int) (y2 - 4);
					eventRect.setRect(x2, y3, w, FILLED_RECTANGLE_HEIGHT); // x, y, width height of the line.

					double px = eventRect.getX();

					EventTrackElement.this.line.setLine(px, y2, x2, y2);

					if (!flat && isOpen && sampleTrack.labelString.length() > 0) {
						int width = fm.stringWidth(sampleTrack.labelString);
						double x1 = sampleTrack.labelX - x;
						Rectangle2D.Double labelRect = new Rectangle2D.Double();
						double y0 = eventRect.getY();
						if (sampleTrack.needsLabelTrack) {
							y0 += eventRect.getHeight() + (vmargin - 2);
						}

						labelRect.setRect(x1, y0, width, lm.getHeight());
						double y1 = y0 + lm.getAscent();
						g.setFont(sampleTrack == mouseOverSampleLabel ? underlineFont : font);
						GraphicsXScaling scaler = new GraphicsXScaling(g);
						g.drawString(sampleTrack.labelString, (int) scaler.translateStartX(x1), (int) y1);
						scaler.restore();

						AffineTransform t2 = new AffineTransform(inverse);
						t2.concatenate(g.getTransform());
						Shape textBdr = t2.createTransformedShape(labelRect);
						sampleTrack.labelBounds.setRect(textBdr.getBounds2D());
					}

					// Sample calls are always painted as non-mosaic.
					eventPainter = eventPainters.selectPainter(reg.getValue(), MosaicCallValue.NO);
					EventTrackElement.this.drawEvent(g, eventRect, getEventColor(reg), sampleTrack.getClassificationColor(), eventPainter);

					AffineTransform t2 = new AffineTransform(inverse);
					t2.concatenate(g.getTransform());
					Shape barBd = t2.createTransformedShape(eventRect);
					sampleTrack.bounds.setRect(barBd.getBounds2D());
					g.setTransform(t);
				}
			}

			// restore transform
			g.setTransform(t0);
		}

		/** @return true if the event is available to be clicked or ctrl clicked etc... */
		public boolean contains(double x) {
			if (isResizing) {
				return (x >= eventStart && x < eventEnd);
			}
			return (x >= eventReg.start() && x < eventReg.end() + 1);
		}

		public Rectangle2D getBounds() {
			return bounds;
		}
	}

	private String getEventName(ValuedRegion<Integer> eventReg) {
		return eventTrack.getEventName(eventReg);
	}

	private Color getEventColor(ValuedRegion<Integer> eventReg) {
		return eventTrack.getEventColor(eventReg);
	}

	private Color getClassificationColor(String sampleType, String classifier) {
		return SampleDrillDownViewCreator.getClassificationColor(sampleType, classifier);
	}

	/**
	 * Converts x through GraphicsXScaling so edges snap to device pixels; bars 1 px wide or less
	 * are also outlined so they stay visible.
	 */
	private void drawEvent(Graphics2D g, Rectangle2D.Double rect, Color eventColor, Color classificationColor, EventPainter eventPainter) {

		GraphicsXScaling scaler = new GraphicsXScaling(g);
		double eventStart = scaler.translateStartX(rect.x);
		double eventEnd = scaler.translateEndX(rect.x + rect.width);
		Rectangle2D.Double translated = new Rectangle2D.Double(eventStart, rect.y, eventEnd - eventStart, rect.height);

		eventPainter.paintEvent(g, translated, eventColor);

		if (translated.width <= 1) {
			g.setColor(eventColor);
			g.draw(translated);
		}

		if (classificationColor != null) {
			g.setColor(classificationColor);
			// The classification stripe sits 2 px under the event bar and is 5 px shorter than it.
			translated.setRect(translated.x, translated.y + translated.height + 2, translated.width, translated.height - 5);
			g.fill(translated);

			if (translated.width <= 1) {
				g.draw(translated);
			}
		}

		scaler.restore();
	}

	@Override
	public void doLayout(AffineTransform global2view, Rectangle viewRegion) {
		if (frc == null || fm == null) {
			return;
		}

		// Default height in pixels of one row; each surviving view's row height replaces it, so
		// the last one visited wins.
		int defaultTrackHeight = 23;
		int trackHeight = defaultTrackHeight;
		Iterator<EventView> iter = eventViews.values().iterator();

		while (iter.hasNext()) {
			EventView v = iter.next();
			ValuedRegion<Integer> eventReg = events.get(v.eventIndex);

			if (eventReg == null) {
				// eventViews is not maintained as a decorated copy of events, so drop views
				// whose event no longer exists; otherwise eventViews would grow indefinitely.
				iter.remove();
				continue;
			}

			xs[0] = eventReg.start() - .5;
			xs[2] = eventReg.end() + .5;

			global2view.transform(xs, 0, xs, 0, 2);
			double w0 = xs[2] - xs[0];
			double left = xs[0];

			if (!viewRegion.intersects(left, viewRegion.y, w0, 1)) {
				v.releaseTracks();
			}
			trackHeight = v.trackHeight;
			v.track = -1;
		}

		for (int i = 0; i < events.size(); i++) {
			ValuedRegion<Integer> reg = events.get(i);
			doLayout(reg, i, global2view, viewRegion);
		}

		Rectangle2D bounds = new Rectangle2D.Double();
		// The track label, wrapped at 100 px per line, can make the track taller than its events
		// need.
		trackHeight = Math.max(getMinTrackLabelHeight(defaultTrackHeight), trackHeight);
		bounds.setRect(0, 0, viewRegion.width, trackHeight);

		for (EventView v : eventViews.values()) {
			bounds.add(v.bounds);
		}

		// Above MAX_COUNT views, or when the parent track is closed, everything is drawn on a
		// single row and the height drops back to one row.
		drawFlat = (eventViews.size() > MAX_COUNT) || !isOpen();

		if (drawFlat) {
			bounds.setRect(0, 0, bounds.getWidth(), trackHeight);
		}

		// Bounds are only written when changed, since boundingBox hands out this same object.
		if (!bounds.equals(this.bounds)) {
			this.bounds.setRect(bounds);
		}
	}

	/**
	 * Height is half a line plus one full line for every 100 px wrapped segment of the label.
	 * Example: a label that wraps to 2 segments with line height 14 gives 7 + 28 = 35.
	 */
	private int getMinTrackLabelHeight(int defaultTrackHeight) {
		if (!"".equals(trackLabel)) {
			AttributedString str = new AttributedString(trackLabel);
			AttributedCharacterIterator iter = str.getIterator();
			LineMetrics metrics = font.getLineMetrics(trackLabel, frc);
			LineBreakMeasurer m = new LineBreakMeasurer(iter, frc);
			int ei = iter.getEndIndex();
			double minHeight = metrics.getHeight() / 2.;
			while (m.getPosition() < ei) {
				m.nextLayout(100.f);
				minHeight += metrics.getHeight();
			}
			return (int) minHeight;
		}
		return defaultTrackHeight;
	}

	protected boolean isOpen() {
		return eventTrack.isOpen();
	}

	public Rectangle2D boundingBox() {
		return bounds;
	}

	/**
	 * Lays out one event: works out whether it is visible, fills in classification, notes and
	 * match counts, then reserves rows for the event, its label row and the rows of any open
	 * sample calls.
	 */
	void doLayout(ValuedRegion<Integer> eventReg, int i, AffineTransform global2view, Rectangle viewRegion) {
		String eventName = getEventName(eventReg);

		if (eventName == null) {
			eventViews.remove(i);
			return;
		}

		// Half a base is added on each side so that a one-base event still spans a full base width
		// once transformed.
		xs[0] = eventReg.start() - .5; // x1
		xs[2] = eventReg.end() + .5; // x2
		global2view.transform(xs, 0, xs, 0, 2);

		LineMetrics lm = font.getLineMetrics(eventName, frc);
		double left = xs[0];
		double right = xs[2];
		// Half of the pixel width; it is doubled again wherever it is used.
		double w0 = (right - left) / 2;
		double x0 = left;

		if (!include(i, eventReg)) {
			eventViews.remove(i);
			return;
		}

		boolean isVisible = viewRegion.intersects(left, viewRegion.y, w0 * 2, 1);
		// An open event stays laid out while any of its sample calls is still in view.
		if (!isVisible && open.contains(i)) {
			EventView v = eventViews.computeIfAbsent(i, idx -> createEventViewWithCurrent(eventReg, idx));
			for (SampleRefView ref : v.sampleTracks) {
				xs[0] = ref.getStart() - .5; // x1
				xs[2] = ref.getEnd() + .5; // x2
				global2view.transform(xs, 0, xs, 0, 2);
				double callLeft = xs[0];
				double callW = xs[2] - xs[0];

				// The event itself may be outside the view while some of its sample calls are inside;
				// look through the samples until one is visible so the open event still shows up.
				isVisible = viewRegion.intersects(callLeft, viewRegion.y, callW, 1);
				if (isVisible) {
					break;
				}
			}
		}

		if (!isVisible) {
			eventViews.remove(i);
			return;
		}

		EventView v = eventViews.computeIfAbsent(i, idx -> createEventViewWithCurrent(eventReg, idx));

		// Per-event classification and notes lists are indexed the same as events; when they are
		// shorter, details come from the call instead, and only sequence variants get a
		// classifier.
		if (classifications.size() > i) {
			v.classifier = classifications.get(i).getValue();
			v.notes = notes.get(i).getValue();
			// Mosaic data is optional; when missing the view keeps its earlier mosaic value, which
			// starts as UNDEFINED.
			if (mosaics != null && !mosaics.isEmpty() && mosaics.get(i) != null) {
				v.mosaicCall = MosaicCallValue.dbIntToEnum(mosaics.get(i).getValue());
			}
		} else {
			CallDetails details = getEventDetail(v.eventIndex);
			if (details != null && CallDetails.CallType.SEQVAR == details.callType) {
				Classifier c = new Classifier(details.value);
				c.label = details.getClassification();
				v.classifier = c;
				v.notes = details.notes;
			} else {
				v.classifier = null;
				v.notes = null;
			}
		}

		// While resizing, the user-dragged bounds replace the data bounds for both drawing and row
		// placement.
		if (!v.isResizing) {
			v.start = left;
			v.end = right;
		} else {
			// Override left, right to have event bounds in pixels used to find and set available tracks
			left = v.eventStart;
			right = v.eventEnd;
		}

		
		// match counts are only used for tracks not linked to a sample
		Integer count = null;
		if(notLinkedSampleTrack()) {
			count = allMatches.getCount(eventReg.getRegion(), getCallType());	
		}
		// -1 means no count; canOpen() needs a count above zero, so tracks linked to a sample
		// never open.
		v.sampleTrackCount = (count == null) ? -1 : count;
		  
		int labelWidth = 0;
		int eventLabelWidth = fm.stringWidth(eventName);
		v.labelWidth = eventLabelWidth + margin; // label width.
		// A view that can open gets 10 more pixels of left margin, leaving room for the open/close
		// arrow before the label.
		v.lmargin = v.canOpen() ? v.labelWidth + 10 : v.labelWidth + margin;
		int lmargin = v.lmargin; // for open closed arrows and label.

		// see if we need an event's label track.
		v.needsLabelTrack = (left - v.lmargin) < viewRegion.x;

		// main part of the element.
		double x = left - lmargin;
		// Width reaches at least to the view's left edge plus margin, so a label pinned there is
		// still covered by the bounds.
		double w = (Math.max(right, viewRegion.x + lmargin) - left) + lmargin;
		double minX = left;
		double maxX = minX + w;

		// Sub tracks for sample calls.
		List<Double> sampTracks = new ArrayList<>();

		int maxSampleTrack = 0;
		for (SampleRefView sampleTrack : v.sampleTracks) {
			xs[0] = sampleTrack.getStart() - .5;
			xs[2] = sampleTrack.getEnd() + .5;
			global2view.transform(xs, 0, xs, 0, 2);
			double left1 = xs[0];
			double right1 = xs[2];

			// Calls entirely outside the view get trackOffset -1; draw and the second placement
			// loop skip them.
			if (left1 > (viewRegion.x + viewRegion.width) || right1 < viewRegion.x) {
				// skip if the call is outside of the view region.
				sampleTrack.trackOffset = -1;
				continue;
			}
			sampleTrack.trackOffset = 0;
			sampleTrack.x = left1;
			minX = Math.min(minX, sampleTrack.x);
			maxX = Math.max(maxX, right1);

			int width = fm.stringWidth(sampleTrack.labelString);
			double start = left1 - width - 4; // four px from the end of the call.
			sampleTrack.needsLabelTrack = start < viewRegion.x && width > 0;

			// move the label to the max of the offset.
			sampleTrack.labelX = sampleTrack.needsLabelTrack ? viewRegion.x : start;
			minX = Math.min(minX, sampleTrack.labelX);
			maxX = Math.max(maxX, sampleTrack.labelX + labelWidth);

			int alloc = sampleTrack.needsLabelTrack ? 2 : 1; // allocate 1 track for the call and an optional track for its label.
			// This sums the allocations: one row per call and one more when it needs a label row.
			maxSampleTrack = Math.max(maxSampleTrack, maxSampleTrack + alloc);
		}

		// Reserves the event's own rows (label row plus bar) in the local sample list first, so
		// sample calls are placed below them.
		findTrack(sampTracks, minX, maxX - minX, (v.needsLabelTrack ? 2 : 1));

		for (SampleRefView sampleTrack : v.sampleTracks) {
			int alloc = sampleTrack.needsLabelTrack ? 2 : 1; // allocate 1 track for the call and an optional track for its label.
			if (sampleTrack.trackOffset < 0) {
				continue;
			}
			sampleTrack.trackOffset = findTrack(sampTracks, minX, maxX - minX, alloc);
		}

		v.maxSampleTrack = maxSampleTrack;
		v.trackHeight = (int) (lm.getHeight() + vmargin + margin);

		minX = Math.min(minX, x);
		maxX = Math.max(maxX, x + w);
		// Combined extent of the event and its calls is placed in the shared track list, which
		// spans every event of this element.
		v.track = findTrack(v, minX, maxX - minX, v.tracks());

		double y = v.track * v.trackHeight;
		v.regionBounds.setRect(x0, y, w0 * 2, v.trackHeight);
		v.bounds.setRect(x, y, w, v.tracks() * v.trackHeight);

		if (v.needsLabelTrack) {
			y += 0.67 * v.trackHeight;
		}

		// calculate bounds for label and button click.
		v.buttonLocation.setRect((v.needsLabelTrack ? viewRegion.x : (x + lmargin) - v.lmargin) - 2, y, v.lmargin + 2, v.trackHeight);
	}

	public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (EventView v : eventViews.values()) {
			v.draw(g, global2view, viewRegion);
		}
	}

	// TODO rewrite to more effectively branch track use
	int findTrack(EventView v, double start, double width, int count) {
		return findTrack(tracks, start, width, count);
	}

	/** Finds the first run of count consecutive tracks free before start, marks them used up to start + width and returns its index. */
	int findTrack(List<Double> tracks, double start, double width, int count) {
		double end = start + width;
		int found = -1;
		for (int i = 0; i < tracks.size(); i++) {
			if (start > tracks.get(i)) {
				if (found < 0) {
					found = i;
				}
			} else {
				found = -1;
			}
			// The run is only checked once the loop has moved one past its end, so a run ending at
			// the last existing row is not taken here and falls through to the code below.
			if ((found >= 0) && (i - found) == count) {
				for (int j = found; j < i; j++) {
					tracks.set(j, end);
				}
				return found;
			}
		}

		// No open run reached the list end, so allocation starts at a new row appended after all
		// current ones.
		if (found < 0) {
			found = tracks.size();
		}

		// A free run that reaches the list end is reused and topped up with new rows. Example:
		// size 3, found 2, count 2 marks row 2 and appends one row.
		for (int i = found; i < tracks.size(); i++) {
			tracks.set(i, end);
		}
		// Appends count - (size - found) rows, so exactly count rows from found onward end up
		// marked with end.
		for (int i = tracks.size() - found; i < count; i++) {
			tracks.add(end);
		}
		return found;
	}

	/**
	 * Layout rows are cleared first so every pass packs events from scratch; without this, rows
	 * from the previous layout stay occupied and the view grows downward on each call.
	 */
	public Dimension getPreferredViewportSize(AffineTransform global2view, Rectangle viewRect) {
		tracks.clear();
		doLayout(global2view, viewRect); // lays out the events and updates the bounds
		// Height reaches down to the bottom of the laid-out bounds, so it includes any offset as
		// well as the height.
		return new Dimension(viewRect.width, (int) (bounds.getY() + bounds.getHeight()));
	}

	public String getToolTipText() {
		if (mouseOverSample != null) {
			return mouseOverSample.getToolTipText();
		}
		// On the button the tooltip is match frequency or nothing; the region tooltip only shows
		// when hovering the bar itself.
		if (mouseOverEvent != null) {

			// frequency of matching samples, including the current one
			if (notLinkedSampleTrack() && mouseOverEvent.sampleTrackCount >= 0 &&
					allMatches.getSampleCount() > 0) {
				return getFreqTooltip(allMatches.getCountWithSelfincluded(mouseOverEvent.eventReg.getRegion(), getCallType()), allMatches.getSampleCount()) + " Matched";
			} else {
				return null;
			}
		}
		if (mouseOverRegion != null) {
			return mouseOverRegion.getToolTipText();
		}
		if (mouseOverSampleLabel != null) {
			return mouseOverSampleLabel.getLabelToolTipText(eventTrack.getAcc());
		}
		return null;
	}

	/**
	 * Example: 3 of 200 samples gives "1.50% (3/200)"; at least two decimal places are shown.
	 */
	public static String getFreqTooltip(int matchCount, int totalSamples) {
		String ratioStr = matchCount + "/" + totalSamples;
		double percent = matchCount / (double) totalSamples;
		NumberFormat formatter = NumberFormat.getPercentInstance();
		formatter.setMinimumFractionDigits(2);
		String percentStr = formatter.format(percent);
		return percentStr + " (" + ratioStr + ")";
	}

	public void setTrackLabel(String newLabel) {
		this.trackLabel = newLabel;
	}

	protected CallDetails.CallType getCallType() {
		return eventTrack.getCallType();
	}

	public String getChrom() {
		return chrom;
	}

	// Event callbacks delegating back to the parent event track.
	private void onEventClicked(int eventIndex) { // index of the event that was clicked.
		eventTrack.onEventClicked(eventIndex);
	}

	private CallDetails getEventDetail(int eventIndex) {
		return eventTrack.getEventDetail(eventIndex);
	}

	private void onSampleClicked(int eventIndex, SampleRefView sample) { // sample is the call that was clicked.
		eventTrack.onSampleClicked(eventIndex, sample);
	}

	public ValuedRegion<Integer> getMouseOverEvent() {
		return mouseOverRegion == null ? null : mouseOverRegion.eventReg;
	}

	public int getMouseOverEventIndex() {
		return mouseOverRegion != null ? mouseOverRegion.eventIndex : -1;
	}
	
	public MosaicCallValue getMouseOverMosaic() {
		return mouseOverRegion == null ? MosaicCallValue.UNDEFINED : mouseOverRegion.mosaicCall;
	}

	public EventView getMouseOverView() {
		return mouseOverRegion;
	}
}
