package bd.nexus.view.cn.drilldown;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.GeneBaseInfo;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallListSelectionModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarAbstractPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarAlleleFrequencyPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarClinVarPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarCosmicPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarInSilicoPopup;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptsPopup;
import bd.uiutil.BdProgresslessWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.BrowserControl;

/**
 * Panel that provides an event report view.
 */
public class EventReportPanel extends JPanel {
	/**
	 * Color used for the currently-selected row.
	 */
	private final static Color HILIGHT_COLOR = Color.YELLOW.brighter();

	/**
	 * Maximum length of an event name.
	 */
	private final static int EVENT_NAME_LENGTH = 7;

	/**
	 * Sample drill down window containing the call model, sample info and such.
	 */
	private final SampleDrillDownWindow sampleDrillDownWindow;

	/**
	 * The table canonical call selection model.
	 */
	private final SampleCallListSelectionModel canonicalSelectionModel;

	/**
	 * Html renderer widget.
	 */
	private final JTextPane renderer;

	/**
	 * Is panel presently showing valid data?
	 */
	private boolean dirty = true;

	/**
	 * Set if we have clicked on text. Since we snap to the
	 * selection the whole time, applying this and resetting
	 * it avoids problems with clicking the hypertext.
	 */
	private boolean eventHyperLink = false;

	/**
	 * Paging manager for the report. Renderer
	 * receives text from the pager.
	 */
	private EventLinePager pager;

	/**
	 * A background renderer that generates the HTML text.
	 */
	private BackgroundRenderer backgroundRenderer;

	/**
	 * The model row that is currently highlighted (-1 if none is highlighted).
	 */
	private int currentlyHighlightedModelRow = -1;

	/**
	 * Set of URLs used for the gene section of the event report.
	 */
	private final GeneBaseInfo geneBaseInfo;

	/**
	 * Builds the HTML report view; the pager and its paging pane are added later, on the first
	 * onSelect, because the table has no rows yet at construction time.
	 */
	EventReportPanel(SampleDrillDownWindow sampleDrillDownWindowArg,
			SampleCallListSelectionModel canonicalSelectionModel,
			GeneBaseInfo geneBaseInfo) {
		renderer = new JTextPane();
		this.sampleDrillDownWindow = sampleDrillDownWindowArg;
		this.canonicalSelectionModel = canonicalSelectionModel;
		this.geneBaseInfo = geneBaseInfo;
		setLayout(new BorderLayout());
		renderer.setContentType("text/html");
		renderer.setEditable(false);
		renderer.setEditorKit(new HTMLEditorKit());
		final JScrollPane sp = new JScrollPane(renderer);
		add(sp, BorderLayout.CENTER);
		renderer.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only ACTIVATED (clicked) events act; ENTERED and EXITED hover events are
				// ignored.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					handleHyperLink(e);
				}
			}
		});
	}

	/**
	 * Decide what to do when a hyperlink in
	 * the event report is clicked.
	 */
	private void handleHyperLink(HyperlinkEvent e) {
		final String link = e.getDescription();
		// Link descriptions are a prefix followed by either a model row number or a gene or
		// phenotype id. A non-numeric row suffix makes parseInt throw NumberFormatException.
		if (link.startsWith("link-")) {
			final int row = Integer.parseInt(link.substring("link-".length()));
			// Set before the selection changes so that applySelection, which the selection change
			// triggers, highlights the row in place instead of re-paging.
			eventHyperLink = true;
			canonicalSelectionModel.setModelSelectionInterval(row, row);
		}
		else if (link.startsWith("genes-")) {
			String suffix = link.substring("genes-".length());
			BrowserControl.displayURL(geneBaseInfo.getDefaultGeneBase() + suffix);
		}
		else if (link.startsWith("transcript-")) {
			final int row = Integer.parseInt(link.substring("transcript-".length()));
			final SampleCallModel sampleCallModel = sampleDrillDownWindow.tableView.sampleCallModel;
			final CallDetails call = sampleCallModel.getDetail(row);
			if (SeqVarTranscriptsPopup.shouldDisplay(ColumnIdentifier.SV_TRANSCRIPTS, call.sequenceVariant)) {
				seqVarPopUp(call, "transcript-");
			}
		}
		else if (link.startsWith("clinvar-")) {
			final int row = Integer.parseInt(link.substring("clinvar-".length()));
			final SampleCallModel sampleCallModel = sampleDrillDownWindow.tableView.sampleCallModel;
			final CallDetails call = sampleCallModel.getDetail(row);
			if (SeqVarClinVarPopup.shouldDisplay(call.sequenceVariant)) {
				seqVarPopUp(call, "clinvar-");
			}
		}
		else if (link.startsWith("cosmic-")) {
			final int row = Integer.parseInt(link.substring("cosmic-".length()));
			final SampleCallModel sampleCallModel = sampleDrillDownWindow.tableView.sampleCallModel;
			final CallDetails call = sampleCallModel.getDetail(row);
			if (SeqVarCosmicPopup.shouldDisplay(call.sequenceVariant)) {
				seqVarPopUp(call, "cosmic-");
			}
		}
		else if (link.startsWith("mut-assessor-")) {
			final int row = Integer.parseInt(link.substring("mut-assessor-".length()));
			final SampleCallModel sampleCallModel = sampleDrillDownWindow.tableView.sampleCallModel;
			final CallDetails call = sampleCallModel.getDetail(row);
			if (SeqVarInSilicoPopup.shouldDisplay(call.sequenceVariant)) {
				inSilicoPopUp(call);
			}
		}
		else if (link.startsWith("transid-")) {
			final int row = Integer.parseInt(link.substring("transid-".length()));
			final SampleCallModel sampleCallModel = sampleDrillDownWindow.tableView.sampleCallModel;
			final CallDetails call = sampleCallModel.getDetail(row);
			if (SeqVarTranscriptsPopup.shouldDisplay(ColumnIdentifier.SV_TRANSCRIPTS_ID, call.sequenceVariant)) {
				seqVarPopUp(call, "transid-");
			}
		}
		else if(link.startsWith("pop-allele-")) {
			final int row = Integer.parseInt(link.substring("pop-allele-".length()));
			final SampleCallModel sampleCallModel = sampleDrillDownWindow.tableView.sampleCallModel;
			final CallDetails call = sampleCallModel.getDetail(row);
			if (SeqVarAlleleFrequencyPopup.shouldDisplay(call.sequenceVariant)) {
				alleleFreqPopUp(call);
			}
		}
		else if(link.startsWith("escomment-")) {
			String gene = link.substring("escomment-".length());

			// No annotation map for the gene, or no "LocusLink ID" entry in it, means the click
			// does nothing.
			final Map<String, String> geneAnnotations = sampleDrillDownWindow.getOrganism().getExternalAnnotationMap().get(gene);
			if (geneAnnotations != null) {
				final String locusId = geneAnnotations.get("LocusLink ID");
				if (locusId != null) {
					final String url = "https://monarchinitiative.org/gene/NCBIGene:" + locusId;
					BrowserControl.displayURL(url);
				}
			}
		}
		else if(link.startsWith("phenotype-")) {
			String phenoId = link.substring("phenotype-".length());
			final String url = "https://monarchinitiative.org/phenotype/" + phenoId;
			BrowserControl.displayURL(url);
		}
		else {
			// Any other link must carry a parseable URL; getURL is null when the href could not be
			// turned into a URL.
			final URL u = e.getURL();
			BrowserControl.displayURL(u.toString());
		}
	}

	private void alleleFreqPopUp(CallDetails call)   {
		final String popupTitle = call.region.toString();
		final Window ancestor = (Window)renderer.getTopLevelAncestor();
		final IAEVariant seqvar = call.sequenceVariant;
		final boolean isWithinNonParChrXY = call.region.isWithinNonParChrXY();
		final SeqVarAlleleFrequencyPopup popup = new SeqVarAlleleFrequencyPopup(ancestor, popupTitle, seqvar, isWithinNonParChrXY, getBuildStr());
		// Hidden and disposed right after setVisible, which assumes the popup blocks like a modal
		// dialog until it is closed.
		popup.setVisible(true);
		popup.dispose();
	}

	private void inSilicoPopUp(CallDetails call){
		final String popupTitle = call.region.toString();
		final Window ancestor = (Window)renderer.getTopLevelAncestor();
		final IAEVariant seqvar = call.sequenceVariant;
		final boolean isWithinNonParChrXY = call.region.isWithinNonParChrXY();
		final SeqVarInSilicoPopup popup = new SeqVarInSilicoPopup(ancestor, popupTitle, seqvar, isWithinNonParChrXY, getBuildStr());
		popup.setVisible(true);
		popup.dispose();
	}

	private void seqVarPopUp(CallDetails call, final String hrefType)  {
		final String popupTitle = call.region.toString();
		final SeqVarAbstractPopup seqVarPopup = getSeqVarPopup(hrefType, popupTitle, call.sequenceVariant, call);
		seqVarPopup.disableNotesFeature();
		seqVarPopup.showDialog();
	}

	/**
	 * hrefType must be one of the four prefixes handled here; any other value throws
	 * UnsupportedOperationException.
	 */
	private SeqVarAbstractPopup getSeqVarPopup(final String hrefType, final String popupTitle, final IAEVariant sequenceVariant, CallDetails call){
		final boolean staged = sampleDrillDownWindow.getSample().isStaged();
		final Window ancestor = (Window) renderer.getTopLevelAncestor();
		if ("transcript-".equals(hrefType)) {
			return new SeqVarTranscriptsPopup(ancestor, popupTitle, sequenceVariant, call, sampleDrillDownWindow.getOrganism() );
		}
		else if ("clinvar-".equals(hrefType)) {
			final boolean isWithinNonParChrXY = call.region.isWithinNonParChrXY();
			return new SeqVarClinVarPopup(ancestor, popupTitle, sequenceVariant, isWithinNonParChrXY, getBuildStr(), staged);
		}
		else if ("cosmic-".equals(hrefType)) {
			final boolean isWithinNonParChrXY = call.region.isWithinNonParChrXY();
			return new SeqVarCosmicPopup(ancestor, popupTitle, sequenceVariant, isWithinNonParChrXY, getBuildStr(), staged);
		}
		else if ("transid-".equals(hrefType)) {
			return new SeqVarTranscriptsPopup(ancestor, popupTitle, sequenceVariant, call, sampleDrillDownWindow.getOrganism() );
		}
		else throw new UnsupportedOperationException();
	}

	private String getBuildStr() {
		return sampleDrillDownWindow.getOrganism().build();
	}

	/**
	 * Returns -1 when the attribute is missing or empty; a non-numeric value throws
	 * NumberFormatException.
	 */
	private int attrAsInt(Element element, String attr) {
		final Object obj = element.getAttributes().getAttribute(attr);
		final String string = obj == null ? null : (String)obj;
		return string == null || string.isEmpty() ? -1 : Integer.parseInt(string);
	}

	private void switchHighlighting(HTMLDocument hdoc, Element element, boolean highlight) {
		try {
			final int start = attrAsInt(element, "startof");
			final int end = attrAsInt(element, "endof");
			// The delimiter element is replaced rather than restyled, so any Element reference
			// held for it is stale after this call.
			hdoc.setOuterHTML(element, EventSectionBuilder.createDelimiterElement(highlight, start, end));
		}
		catch (IOException | BadLocationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Try to cause the view port to show the 'start-of' row containing the selected
	 * table row if this is a single selection.
	 */
	private void highlightSingleSelection() {
		final int selectedRow = getSingleSelectedRowIndex();
		if (selectedRow >= 0) {
			final HTMLDocument hdoc = (HTMLDocument) renderer.getStyledDocument();
			final int modelRow = sampleDrillDownWindow.tableView.getTable().convertRowIndexToModel(selectedRow);
			// The old highlight is cleared first. After a re-render the document is new, so
			// currentlyHighlightedModelRow is reset to -1 and lookup of the old row is skipped.
			if (currentlyHighlightedModelRow >= 0) {
				// Turn off highlighting for the currently-highlighted element and its "end-of" partner.
				final Element previousStart =
						hdoc.getElement(hdoc.getDefaultRootElement(), "startof", Integer.toString(currentlyHighlightedModelRow));
				// The row may sit on another page, so its start marker can be absent; the end
				// marker is then assumed present whenever the start marker is.
				if (previousStart != null) {
					switchHighlighting(hdoc, previousStart, false);
					final Element previousEnd =
							hdoc.getElement(hdoc.getDefaultRootElement(), "endof", Integer.toString(currentlyHighlightedModelRow));
					switchHighlighting(hdoc, previousEnd, false);
				}
			}
			// Markers carry model row numbers, so the view index from the sorted table is
			// converted first.
			final Element startElement =
					hdoc.getElement(hdoc.getDefaultRootElement(), "startof", Integer.toString(modelRow));
			if (startElement != null) {
				// Turn on the correct highlighting.
				switchHighlighting(hdoc, startElement, true);
				final Element endElement =
						hdoc.getElement(hdoc.getDefaultRootElement(), "endof", Integer.toString(modelRow));
				switchHighlighting(hdoc, endElement, true);
				currentlyHighlightedModelRow = modelRow;
				// Move the view to show that line and the rendering area of that line.
				try {
					final int startPos = startElement.getStartOffset();
					final int endPos = endElement.getStartOffset();
					final Rectangle startRectangle = renderer.modelToView(startPos);
					final Rectangle endRectangle = renderer.modelToView(endPos);
					// The rectangle is one pixel wide and spans from the top of the start marker
					// to the bottom of the end marker.
					final Rectangle rect = new Rectangle(
							startRectangle.x,
							startRectangle.y,
							1,
							endRectangle.y - startRectangle.y + endRectangle.height);
					// Deferred so that scrolling uses the layout after the outer HTML
					// replacements.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (!renderer.getVisibleRect().contains(rect)) {
								// If the event is not fully visible, scroll so its top sits 5
								// pixels below the top of a full viewport.
								rect.height = renderer.getVisibleRect().height;
								rect.y -= 5;
								renderer.scrollRectToVisible(rect);
							}
						}
					});
				}
				catch (BadLocationException exc) {
					exc.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs only after initialization. A multi-row or empty selection does nothing. A hyperlink
	 * click highlights within the current page, and any other selection moves to the page holding
	 * the row.
	 */
	void applySelection() {
		// care must be taken with hyperlinks
		// when selection is cleared due to losing putative parent visibility
		// Without special processing, you can click a link with one or more rows selected, and then
		// the browser takes you and the map selection is cleared just after the hyperlink action.
		if (pager != null) {
			final int selectedRow = getSingleSelectedRowIndex();
			if (eventHyperLink) {
				if (selectedRow >= 0) {
					// The flag is kept until a single row is selected, so an intermediate empty
					// selection does not consume it.
					eventHyperLink = false;
					highlightSingleSelection();
				}
			}
			else if (selectedRow >= 0) {
				pager.selectPageOfRow(selectedRow);
			}
		}
	}

	private void initialize(OrganismInfo organism) {
		// Have to do all this in onSelect(), as the model line count is zero at construction time
		// and we need page 1 to be selected with proper content without changing pages.
		final JTable table = sampleDrillDownWindow.tableView.getTable();
		// The pager re-renders on a page change only when the content is not dirty; a dirty panel
		// is re-rendered through render() instead.
		pager = new EventLinePager(table.getRowCount()) {
			@Override
			protected void pageChanged() {
				if (!dirty) {
					render(getStartLine(), getEndLine());
				}
			}
		};
		final int selRow = getSingleSelectedRowIndex();
		if (selRow >= 0) {
			pager.selectPageOfRow(selRow);
		}
		else {
			pager.setCurrentPage(1);
		}
		add(pager.getPagingPane(), BorderLayout.SOUTH);
		// Rendering always happens here, because selecting a page while dirty is still true skips
		// pageChanged's render.
		render(pager.getStartLine(), pager.getEndLine());
	}

	private boolean isInitialized() {
		return pager != null;
	}

	// Called on main EDT.
	public void onSelect(OrganismInfo organism) {
		if (!isInitialized()) {
			initialize(organism);
		}
		else {
			render();
			highlightSingleSelection();
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	// Called on main EDT.
	public void markDirty() {
		dirty = true;
	}

	public void stop() {
		// Copied to a local so the null check and the cancel act on the same worker.
		BdProgresslessWorker<?> worker = backgroundRenderer;
		if (worker != null) {
			worker.cancel(true);
		}
	}

	// Re-renders the current page if the panel content is out of date.
	public void render() {
		if (dirty) {
			// The line count is refreshed from the table because rows may have changed since the
			// content was marked dirty.
			pager.updateLineCount(sampleDrillDownWindow.tableView.getTable().getRowCount());
			render(pager.getStartLine(), pager.getEndLine());
		}
	}

	private int getSingleSelectedRowIndex() {
		if (sampleDrillDownWindow.tableView.getTable().getSelectedRowCount() == 1) {
			return sampleDrillDownWindow.tableView.getTable().getSelectedRow();
		}
		return -1;
	}

	private void render(int startLine, int endLine) {
		// Cleared first so that pageChanged callbacks made after this point render.
		dirty = false;
		// Only one build runs at a time. A stale worker is cancelled so its document never
		// replaces newer content.
		if (backgroundRenderer != null) {
			backgroundRenderer.cancel(true);
			backgroundRenderer = null;
		}
		// An empty range (end = start - 1) is allowed; anything shorter throws.
		if (endLine - startLine + 1 < 0) {
			throw new IllegalArgumentException("start=" + startLine + " end=" + endLine);
		}
		// The placeholder shows until the background worker delivers the parsed document.
		renderer.setText("<html><body><p>Creating report...</p></body></html>");
		// Have to create the main HTML content on the main EDT thread, as it references UI fields that can't be accessed off the main EDT.
		// But, it's useful to create the document on another thread, so we do that.
		final String mainHtmlContent = createMainHtmlContent(startLine, endLine);
		backgroundRenderer = new BackgroundRenderer(mainHtmlContent);
		backgroundRenderer.start();
	}

	// Note that the returned content references UI fields that can't be accessed off the main EDT.
	private String createMainHtmlContent(int startLine, int endLine) {
		// The initial capacity is about 4 million characters, sized for large pages to limit
		// buffer regrowth.
		final StringBuilder buf = new StringBuilder(4000000);
		buf.append("<html><header>\n");

		// styles
		final EventReportStylesGenerator styleGenerator = new EventReportStylesGenerator();
		buf.append(styleGenerator.buildStyles(sampleDrillDownWindow.classifications));
		buf.append("</header><body>\n");

		// events
		buf.append(new EventSectionBuilder(sampleDrillDownWindow.tableView).buildEventSection(startLine, endLine));

		return buf.append("</body></html>\n").toString();
	}

	// Trivial helper to ensure both public functions to find and split dbSNP IDs match.
	public static String[] splitDbSnpIds(String ids) {
		return EventSectionBuilder.DBSNP_SEPARATOR.split(ids);
	}

	// Trivial helper to ensure both public functions to find and split dbSNP IDs match.
	public static String[] makeDbSnpUrls(String[] ids) {
		return EventSectionBuilder.makeDbSnpUrls(ids);
	}

	// Performs HTMLDocument construction in background.
	private class BackgroundRenderer extends BdProgresslessWorker<HTMLDocument> {
		final String mainHtmlContent;

		private BackgroundRenderer(String mainHtmlContent) {
			this.mainHtmlContent = mainHtmlContent;
		}

		@Override
		protected HTMLDocument build(){
			try {
				final HTMLDocument doc = (HTMLDocument) new HTMLEditorKit().createDefaultDocument();
				// Empty content returns null, which use() shows as "internal error".
				if (mainHtmlContent.isEmpty()) {
					return null;
				}
				final Reader r = new StringReader(mainHtmlContent);
				final EditorKit kit = new HTMLEditorKit();
				kit.read(r, doc, 0);
				return doc;
			}
			catch (IOException|BadLocationException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void use(HTMLDocument hdoc) {
			// Cleared so that the next render does not cancel this finished worker.
			backgroundRenderer = null;
			if (hdoc == null) {
				renderer.setText("internal error");
			}
			else {
				renderer.setDocument(hdoc);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// We have to find the row to highlight on the EDT.
						currentlyHighlightedModelRow = -1;
						highlightSingleSelection();
					}
				});
			}
		}
	}
}
