/*
 * Builds the toolbar shown above a Trax track view, with history back and forward, track
 * preferences, zoom in and out, a tool and playhead popup, image export and copy of either the
 * tracks or the overview, an optional Access launch button, and a location field for jumping to a
 * region. Each action reads or drives the shared Trax instance and the SampleDrillDownWindow. That
 * window arrives later through setSDDW, which must run before preferences, export, copy, tool
 * selection or a failed search are used. A listener on Trax's region history keeps the location
 * text and the back and forward enabled states in step with navigation.
 */
package bd.nexus.view.track;

import bd.domainentities.core.Sample;
import bd.nexus.access.AccessBrowse;
import bd.nexus.datatype.OgmAttributes;
import bd.nexus.ui.config.preferences.AccessConnectivityPreferences;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.NavigationButton;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.TableNavigationBar;
import bd.uiutil.DefaultFont;
import bd.uiutil.I18nNavigationBarLabels;
import bd.uiutil.UIResources;
import bd.uiutil.ViewToImageFileExporter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

/**
* The simple menu bar that Trax displays.
* 
* <p> It holds the history navigation, zoom, tool selection, export and
* copy buttons, and the location text field used to jump to a region.
*
*/
public class TraxMenuBar extends JPanel {

    /**
     * Shared between the tool popup and the constructor, which both copy Trax's playhead state
     * into the check mark.
     */
    private  JCheckBoxMenuItem playHead;
    private JTextField location;

    // kept to update their tooltips later
    private NavigationButton exportTracksButton;
    private NavigationButton copyButton;
    
    /**
     * Actions are kept as fields because zoom in and zoom out toggle each other's enabled state,
     * the history listener toggles back and forward, and setSDDW fires the zoom tool action.
     */
    private Action backAction;
    private Action fwdAction;
    private Action zoomInAction;
    private Action zoomOutAction;
    private Action zoomToolAction;

    /**
     * Not final: it stays null until setSDDW is called, and every handler that reaches it depends
     * on that call having happened.
     */
    private SampleDrillDownWindow sampleDrillDownWindow;
    private final Trax trax;
    private final RegionSearchService regionSearchService;
    private final Sample sample;

    /**
     * Held in a field so the listener stays reachable for as long as this bar does, since it is
     * registered through addWeakListener.
     */
    private final AbstractHistory.Listener<ChromosomeRegion> historyListener;
    
    /**
     * True only while the history listener writes the location text; locateRegion returns null
     * during that window so no search runs.
     */
    private boolean inSetText;
    
    TraxMenuBar(Trax t, Sample s, RegionSearchService regionService) {
	sample = s;
	regionSearchService = regionService;
	trax = t;
	// Must come before the history listener is created, because that listener writes to the
	// location field and to the back and forward actions built here.
	initComponents();
	playHead.setSelected(t.isPlayheadVisible());
	historyListener = createRegionHistoryListener();	
	t.chromosomeRegionHistory.addWeakListener(historyListener);
    }
    
    private void initComponents() {
	setBackground(SampleDrillDownWindow.WINDOW_BACKGROUND);
	// Components are added left to right in call order; the empty "pushx" label takes up the spare
	// width so the location field sits at the right edge.
	setLayout(new MigLayout("ins 2 1 2 2, gapx 1"));
	Icon arrow = UIResources.loadIcon("PopupMenuDownArrow.png");
	
	addBackButton();
	addFwdButton();	
	addPrefsButton();
	addZoomIn();
	addZoomOut();
	add(Box.createRigidArea(new Dimension(2,0)));
	addSelectModeDropdown(arrow);
	addExportButton();
	addCopyButton();
	addLaunchAccessButton();
	add(new JLabel(), "pushx");
	addLocationTextField();
    }

    private void addBackButton() {
	backAction = new AbstractAction(I18nNavigationBarLabels.translate("Go back")) {
	    @Override
	    public void actionPerformed(ActionEvent actionEvent) {
		trax.chromosomeRegionHistory.back();
	    }
	};
	add(new NavigationButton(backAction, "back"), "pad 1 0 0 0");
    }

    private void addFwdButton() {
	fwdAction = new AbstractAction(I18nNavigationBarLabels.translate("Go forward")) {
	    @Override
	    public void actionPerformed(ActionEvent actionEvent) {
		trax.chromosomeRegionHistory.forward();
	    }
	};
	add(new NavigationButton(fwdAction, "forward"), "pad 1 0 0 0");
    }

    private void addPrefsButton() {
	Action trackPrefsAction = new AbstractAction(I18nNavigationBarLabels.translate("Track preferences")) {
	    @Override
	    public void actionPerformed(ActionEvent actionEvent) {
		sampleDrillDownWindow.getPreferencesWindow().showTrackPreferences();
	    }
	};
	add(new NavigationButton(trackPrefsAction, "gear"), "pad 1 0 0 0");
    }

    private void addZoomIn() {
	zoomInAction = new AbstractAction(I18nNavigationBarLabels.translate("Zoom in")) {
	    @Override
	    public void actionPerformed(ActionEvent actionEvent) {
		// Halves the visible width around its centre. For example, x=100 and width=40 give mid=120
		// and w=10, so the new range is 110..130.
		Rectangle2D rect = trax.getChromPanel().getView().globalRect();
		double x1 = rect.getX();
		double x2 = x1 + rect.getWidth();
		double mid = x1 + (x2-x1)/2;
		double w = rect.getWidth()/4;
		int min = 1;
		// Once the halved width (w*2) would be 1 or less, zoom-in is disabled and the width is
		// fixed at 1. For example, a width of 2 gives w=0.5, so w*2=1 and the new range is
		// mid±0.5.
		if (w*2 <= min) {
		    zoomInAction.setEnabled(false);
		    w = min/2.0;
		}
		x1 = mid-w;
		x2 = mid+w;
		Rectangle2D p = trax.getChromPanel().preferredViewRectangle();
		// Clamps the new range to the chromosome panel's preferred rectangle so zooming never
		// shows space outside it.
		x1 = Math.max(x1, p.getX());
		x2 = Math.min(x2, p.getX()+p.getWidth());
		trax.getChromPanel().getView().setGlobalXRange(x1, x2);
	    }
	};
	add(new NavigationButton(zoomInAction, "circle_plus"), "pad 1 0 0 1");
    }

    private void addZoomOut() {
	zoomOutAction = new AbstractAction(I18nNavigationBarLabels.translate("Zoom out")) {
	    @Override
	    public void actionPerformed(ActionEvent actionEvent) {
		Rectangle2D rect = trax.getChromPanel().getView().globalRect();
		double x1 = rect.getX();
		double x2 = x1 + rect.getWidth();
		double mid = x1+(x2-x1)/2;
		// Doubles the width around the centre. For example, 110..130 becomes 100..140 before
		// clamping.
		double w = rect.getWidth();
		// Enabled from the width before this zoom-out, using the same 0.5 threshold as checkZoom.
		zoomInAction.setEnabled(w > 0.5);
		x1 = mid-w;
		x2 = mid+w;
		Rectangle2D p = trax.getChromPanel().preferredViewRectangle();
		x1 = Math.max(x1, p.getX());
		x2 = Math.min(x2, p.getX()+p.getWidth());
		// Zoom-out is disabled once the clamped range covers the whole preferred rectangle,
		// because no wider view is possible.
		zoomOutAction.setEnabled(!(x1 == p.getX() && x2 == p.getX() + p.getWidth()));
		trax.getChromPanel().getView().setGlobalXRange(x1, x2);
	    }
	};
	add(new NavigationButton(zoomOutAction, "circle_minus"), "pad 1 -1 0 0");
    }

    private void addLocationTextField() {
	location = new JTextField();
	// Runs when the user commits the field (Enter). Empty or failed searches just return, since
	// locateRegion has already reported the failure and reset the text.
	location.addActionListener(actionEvent -> {
        String locationText = location.getText();
        RegionSearchService.SearchResult res = locateRegion(locationText);
        if (res == null) {
            return;
        }
        if (res.getRegions() == null) {
            return;
        }
        if (res.getRegions().isEmpty()) {
            return;
        }

        List<ChromosomeRegion> regs = res.getRegions();
        // A single match is jumped to with frameRegion false. Several matches open a popup 25
        // pixels below the field, and picking one jumps with frameRegion true.
        if (regs.size() == 1) {
            goToLocation(regs.get(0), false);
        } else {
            JPopupMenu popup = new JPopupMenu();
            for (ChromosomeRegion region : regs) {
                popup.add(new AbstractAction(region.toString()) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        goToLocation(region, true);
                    }
                });
            }
            popup.show(location, 0, 25);
        }
    });
	Font textFont = new DefaultFont(Font.BOLD, 12);
	location.setFont(textFont);
	location.setBackground(new Color(.33f,.33f,.33f));
	location.setForeground(new Color(.9f,.9f,.9f));
	location.setCaretColor(location.getForeground());
	location.setBorder(new EmptyBorder(0,2,0,2));
	location.setColumns(30);
	add(location, "width 220");
    }

    /** Sort of like goToLocation().  Return null if nothing was found,
     * popping up an error message in that case, or while the text field
     * is being set programmatically.
     */
    private RegionSearchService.SearchResult locateRegion(String locQuery) {
	if (inSetText) return null;
	RegionSearchService.SearchResult res;
	try {
	    // Zero regions are turned into the same IllegalArgumentException that the search itself
	    // may throw, so both cases share one error path.
	    res = regionSearchService.searchWithInterpretation(locQuery, true);
	    if (res.getRegions().size() == 0) {
		// Region not found.
		throw new IllegalArgumentException("not found");
	    }
	    return res;
	} catch (IllegalArgumentException exc) {
	    // The dialog is parented on sampleDrillDownWindow, and the field is then reset to Trax's
	    // current location so it never shows the rejected query.
	    JOptionPane.showMessageDialog(sampleDrillDownWindow,
		"Region not found: " + locQuery,
		"Genomic Region",
		JOptionPane.ERROR_MESSAGE);
	    ChromosomeRegion reg = trax.getCurrentLocation();
	    String formatted = reg.getUnMaskedDisplayString();
	    location.setText(formatted);
	    return null;
	}
    }
    
    private void goToLocation(ChromosomeRegion reg, boolean frameRegion) {
    	//update the text field.
    	String formattedRegion = reg.getUnMaskedDisplayString();
    	// The text is set before navigating, so the field shows the normalised display string of
    	// the chosen region rather than the raw query.
    	location.setText(formattedRegion);
    	trax.goToRegion(reg, frameRegion);
    	trax.closeOverview();
    }

    private void addExportButton() {
	Action export = new AbstractAction(I18nNavigationBarLabels.translate("Export tracks as image")) {
	    @Override	    
	    public void actionPerformed(ActionEvent actionEvent) {
		try {
		    // The target is chosen at click time from the overview panel's visibility, so the
		    // button always exports whatever is currently shown.
		    if (sampleDrillDownWindow.getOverviewPanel().isVisible()) {
			exportOverview();
		    } else {
			exportTracks();
		    }
		} catch (IOException e) {
		    // actionPerformed cannot throw a checked exception, so an IOException from the export
		    // is wrapped in CompletionException.
		    throw new CompletionException(e);
		}
	    }
	};
	exportTracksButton = new NavigationButton(export, "export");
	add(exportTracksButton, "");
    }
    
    private void addCopyButton() {
	Action copy = new AbstractAction(I18nNavigationBarLabels.translate("Copy tracks to clipboard")) {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
		    if (sampleDrillDownWindow.getOverviewPanel().isVisible()) {
			copyOverviewToClipboard();
		    } else {
			copyTracksToClipboard();
		    }
		}
	 };
	 copyButton = new NavigationButton(copy, "copy"); 
	 add(copyButton);
    }
    
    private void addSelectModeDropdown(Icon arrow) {
	playHead = new JCheckBoxMenuItem(I18nNavigationBarLabels.translate("Playhead"));
	// Kept in a one-element array so the anonymous listeners can change it. It is cleared when the
	// popup opens and set again only after the popup hides, via invokeLater, so the press that
	// closes the popup does not reopen it in the same event.
	boolean[] popupTriggerEnabled = {true};
	JLabel toolSelection = new JLabel();
	JPopupMenu toolMenu = new JPopupMenu();
	toolMenu.addPopupMenuListener(new PopupMenuListener() {
	    @Override public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {}
			
	    @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
	    	SwingUtilities.invokeLater(() -> popupTriggerEnabled[0] = true);
	    }
	    
	    @Override public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
	    	SwingUtilities.invokeLater(() -> popupTriggerEnabled[0] = true);
	    }
	});
	MouseListener click = new MouseAdapter() {
	    @Override
	    public void mousePressed(MouseEvent mouseEvent) {
	    if (popupTriggerEnabled[0]) {
	    	popupTriggerEnabled[0] = false;
		    	// The check mark is refreshed from Trax before each showing, so it matches the
		    	// playhead state even when that state was changed elsewhere.
		    	playHead.setSelected(trax.isPlayheadVisible());
		    	toolMenu.show(toolSelection, -20, 20);
	        }
	    }
	};
	toolSelection.addMouseListener(click);
	JLabel arrowDisplay = new JLabel(arrow);
	arrowDisplay.addMouseListener(click);
	arrowDisplay.setToolTipText(I18nNavigationBarLabels.translate("Modify selection"));
	
	Icon zoomIcon = UIResources.loadIcon("zoom_icon.png");
        Icon panIcon = UIResources.loadIcon("cursor_drag_hand_icon.png");
        Icon selectionIcon = UIResources.loadIcon("cursor_select_cross_icon.png");

	// Each tool action updates the label's icon and tooltip, then switches both the Trax view and
	// the whole-genome view to that tool.
	zoomToolAction = new AbstractAction(I18nNavigationBarLabels.translate("Zoom Tool"), zoomIcon) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
            	toolSelection.setIcon(zoomIcon);
            	toolSelection.setToolTipText(I18nNavigationBarLabels.translate("Zoom Tool"));
		onSelectZoomTool();
            }
	};
	Action panToolAction = new AbstractAction("Pan Tool", panIcon) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
            	toolSelection.setIcon(panIcon);
            	toolSelection.setToolTipText("Pan Tool");
		onSelectPanTool();
            }
	};
	Action selectionToolAction = new AbstractAction(I18nNavigationBarLabels.translate("Selection Tool"), selectionIcon) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
            	toolSelection.setIcon(selectionIcon);
            	toolSelection.setToolTipText(I18nNavigationBarLabels.translate("Selection Tool"));
		onSelectSelectionTool();
            }
	};
	ButtonGroup bg = new ButtonGroup();
	playHead.addActionListener(e -> trax.setPlayheadVisible(playHead.isSelected()));
	
	JRadioButtonMenuItem item;
	toolMenu.add(item = new JRadioButtonMenuItem(zoomToolAction));
	// The zoom tool starts selected. setSDDW fires zoomToolAction so that the label and both views
	// match this default.
	item.setSelected(true);
	bg.add(item);
	toolMenu.add(item = new JRadioButtonMenuItem(panToolAction));
	bg.add(item);
	toolMenu.add(item = new JRadioButtonMenuItem(selectionToolAction));
	bg.add(item);
	toolMenu.add(new JSeparator());
	toolMenu.add(playHead);
	
	add(toolSelection, "");
	add(arrowDisplay, "");
    }
    
    private void addLaunchAccessButton() {
	final String jobpk = sample.factorValue(OgmAttributes.JOB_ID());
        final AccessConnectivityPreferences accessPrefs = AccessBrowse.getAccessPrefs();
        // The button is added only when Access support is on, the sample has a non-blank job id,
        // and the sample is SV processed; otherwise nothing is added.
        if(!accessPrefs.isAccessSupport() || jobpk.trim().equals("") || !sample.isSvProcessed())
	    return;

        Action launchAccessAction = new AbstractAction(I18nNavigationBarLabels.translate("View in Access")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
		ChromosomeRegion region = trax.getCurrentLocation();
		// The chromosome, start and end come from Trax's current location at click time, not from
		// when the button was built.
		AccessBrowse.browseGenomeBrowser(accessPrefs, jobpk, getAccessChromosome(region), region.start(), region.end());
	    }
	};
	add(new NavigationButton(launchAccessAction, "launch-access"), "pad 1 -1 0 0");
    }
    
    private void exportTracks() throws IOException {
    	ViewToImageFileExporter exporter = new ViewToImageFileExporter(
    			"Export Tracks", 
    			sample.getDisplayName()+" Chromosome "+sampleDrillDownWindow.getOrganism().getChromosome(trax.getChromosome()).shortName());
    	// The image supplier enters print mode, renders the tracks and leaves print mode again.
    	// The default file name is the sample display name plus the chromosome's short name.
    	exporter.exportImageWithDialog(
    			SwingUtilities.getWindowAncestor(sampleDrillDownWindow),
    			ignored -> {
    			    trax.enterPrintMode();
    			    BufferedImage resultimage = trax.printTracks();
    			    trax.exitPrintMode();
    			    return resultimage;
    			});
    }
    
    private void onSelectZoomTool() {
	trax.selectZoomTool();
	sampleDrillDownWindow.getWholeGenomeView().selectZoomTool();
    }
    
    private void onSelectPanTool() {
	trax.selectPanTool();
	sampleDrillDownWindow.getWholeGenomeView().selectPanTool();
    }
    
    private void onSelectSelectionTool() {
	trax.selectSelectionTool();
	sampleDrillDownWindow.getWholeGenomeView().selectSelectionTool();
    }
    
    private void copyTracksToClipboard() {
	// Print mode wraps the capture of the track image, and the image is placed on the clipboard
	// before print mode is exited.
	trax.enterPrintMode();
	BufferedImage img = trax.printTracks();
	Transferable transferable = new TableNavigationBar.TransferableImage(img);
	Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
	trax.exitPrintMode();
    }
    
    private void copyOverviewToClipboard() {
	// The overview is captured without entering print mode, unlike the tracks.
	BufferedImage img = trax.printOverview();
	Transferable transferable = new TableNavigationBar.TransferableImage(img);
	Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
    }
    
    private void exportOverview() throws IOException {
    	ViewToImageFileExporter exporter = new ViewToImageFileExporter(
    			"Export Overview", 
    			sample.getDisplayName()+" Overview");
    	exporter.exportImageWithDialog(
    			SwingUtilities.getWindowAncestor(sampleDrillDownWindow),
    			ignored -> trax.printOverview());
    }
    
    /**
     * Recomputes the zoom buttons' enabled states from the current view without changing it, using
     * the same rules as the zoom actions: zoom-in is enabled while the width exceeds 0.5, and
     * zoom-out is enabled until the clamped range covers the whole preferred rectangle.
     */
    public void checkZoom() {
	Rectangle2D rect = trax.getChromPanel().getView().globalRect();
	double x1 = rect.getX();
	double x2 = x1 + rect.getWidth();
	Rectangle2D p = trax.getChromPanel().preferredViewRectangle();
	x1 = Math.max(x1, p.getX());
	x2 = Math.min(x2, p.getX()+p.getWidth());
	double w = rect.getWidth();
	zoomInAction.setEnabled(w > 0.5);
	zoomOutAction.setEnabled(!(x1 == p.getX() && x2 == p.getX() + p.getWidth()));
    }
    
    /**
     * The assignment must come first, because firing the zoom tool action calls into the window's
     * whole-genome view.
     */
    public void setSDDW(SampleDrillDownWindow sddw) {
	sampleDrillDownWindow = sddw;
	zoomToolAction.actionPerformed(null);
    }
    
    /**
     * Changes only the tooltips; the export and copy actions choose their target themselves when
     * clicked.
     */
    public void setTracksAction(boolean isOverviewVisible) {
	if (isOverviewVisible) { 
	    exportTracksButton.setToolTipText(I18nNavigationBarLabels.translate("Export overview as image"));
	    copyButton.setToolTipText(I18nNavigationBarLabels.translate("Copy overview to clipboard"));
	} else {
	    exportTracksButton.setToolTipText(I18nNavigationBarLabels.translate("Export tracks as image"));
	    copyButton.setToolTipText(I18nNavigationBarLabels.translate("Copy tracks to clipboard"));
	}
    }
    
	/**
	 * Create a listener for region history events. When the history moves to a region,
	 * the location text field is updated and the back and forward actions are enabled
	 * according to whether the history can go back or forward.
	 * 
	 * @return the listener
	 */
	private AbstractHistory.Listener<ChromosomeRegion> createRegionHistoryListener() {
			return new AbstractHistory.Listener<ChromosomeRegion>() {
				String lastText = "";
				@Override public void go(ChromosomeRegion reg) {
					// A null region is ignored, leaving the text and the button states as they
					// were.
					if (reg == null) return;
					String newText = reg.getUnMaskedDisplayString();
					// The flag brackets the programmatic text change so locateRegion ignores it.
					inSetText = true;
					location.setText(lastText = newText);
					inSetText = false;
					// The back and forward buttons are re-enabled after each move, based on
					// whether the history can move in that direction.
					backAction.setEnabled(trax.chromosomeRegionHistory.canGoBack());
					fwdAction.setEnabled(trax.chromosomeRegionHistory.canGoForward());
				}
			};
		}

      private String getAccessChromosome(ChromosomeRegion region){
        // Adds one to the region's chromosome value before converting it to text; for example, 0
        // becomes "1".
        return Integer.toString(region.chromosome()+1);
    }
  }
