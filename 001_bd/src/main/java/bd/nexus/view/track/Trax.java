/*
 * Swing panel that stacks genome tracks under a header holding a chromosome strip, an x-axis and a
 * menu bar, with scrollbars and an overview panel that slides in over the header. All tracks live
 * in the root TrackViewGroup, and most operations walk that tree with accumulate callbacks. The
 * chromosome strip's view holds the x range: its change listener records history, updates
 * currentLocation and syncs the horizontal scrollbar. markDirty batches repaint requests onto the
 * event queue, where root.update lays out tracks and steps the overview animation. setChromPanel
 * must be called once to build the header, and the print methods change sizes, visibility and
 * printing flags for the duration of a print.
 */
package bd.nexus.view.track;

import bd.common.util.Lists;
import bd.domainentities.core.Sample;
import bd.nexus.NamedProperty;
import bd.nexus.tools.pdf.ComponentWriter;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.HScrollbar;
import bd.nexus.view.cn.drilldown.OverviewPanel;
import bd.nexus.view.cn.drilldown.UpdateableTrack;
import bd.nexus.view.cn.drilldown.VScrollbar;
import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;
import bd.nexus.view.cn.drilldown.tracks.SequenceTrack;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.track.TrackPreference;
import bd.uiutil.UIResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.ui.continuous.BasicXAxisBorder;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;

public class Trax extends JPanel {
  public boolean isPrinting() {
    return inPrint;
  }

  public boolean isInPrintMode() {
    return inPrintMode;
  }

  /**
   * A null array includes every track; otherwise the first entry whose name equals the track label
   * decides, and a track not named at all is left out, e.g. entries {"A"=true, "B"=false} include
   * A, exclude B and exclude C.
   */
  private boolean includeTrack(NamedProperty<Boolean>[] includedTracks, TrackView t) {
    if (includedTracks == null) return true;
    for (NamedProperty<Boolean> p : includedTracks) {
      if (p.getName().equals(t.getTrackLabel())) return p.get();
    }
    return false;
  }

  /**
   * The x-axis view is registered with the coordinator so the axis moves with the other
   * coordinated views.
   */
  public void setViewCoordinator(ViewCoordinator viewCoordinator) {
    viewCoordinator.add(xAxisPanel.getView());
    vc = viewCoordinator;
  }

  public TrackViewGroup getRoot() {
    return root;
  }

  /**
   * Draws the overview panel into an off-screen image of the panel's current size, using the
   * overview's own paint(g, false) rather than Swing's painting.
   */
  public BufferedImage printOverview() {
    BufferedImage result = createCompatibleImage(overviewPanel.getWidth(), overviewPanel.getHeight());
    Graphics2D g = (Graphics2D) result.getGraphics();
    overviewPanel.paint(g, false);
    g.dispose();
    return result;
  }

  /**
   * True from enterPrintMode until exitPrintMode finishes.
   */
  private boolean inPrintMode;

  public void setPlayheadVisible(boolean playheadVisible) {
    playheadEnabled = playheadVisible;
    markDirty();
  }

  public boolean isPlayheadVisible() {
    return playheadEnabled;
  }

  /**
   * Visits every node of the track tree, groups included; the accumulator's value is unused.
   */
  public void refresh() {
    root.accumulate(null, new TrackViewAccumulator<Object>() {
      public Object apply(Object acc, TrackView t) {
        t.refresh();
        return null;
      }
    });
  }

  public ViewCoordinator getViewCoordinator() {
    return vc;
  }

  public void clearHistory() {
    chromosomeRegionHistory.reset();
  }

  /**
   * useVector is swapped by the print methods and put back when they finish; pageWidth replaces
   * the canvas width in getTrackWidth while inPrint is set.
   */
  boolean useVector = true;
  private int pageWidth;
  boolean playheadEnabled = true;

  /**
   * Snapshot filled by enterPrintMode and read by exitPrintMode; the height is stored, but
   * exitPrintMode restores only visibility and open state.
   */
  private final Map<TrackView, TrackState> trackState = new HashMap<TrackView, TrackState>();

  /**
   * Hides the overview at once, with no animation, and records every track's open and visible
   * state, so the print calls that follow can change tracks freely and exitPrintMode can put them
   * back.
   */
  public void enterPrintMode() {
    hideOverviewNow();
    inPrintMode = true;
    trackState.clear();
    root.accumulate(null, new TrackViewAccumulator<Object>() {
      public Object apply(Object acc, TrackView t) {
        trackState.put(t, new TrackState(t.isOpen(), t.isVisible(), t.getTrackBounds().getHeight()));
        return null;
      }
    });
  }

  /**
   * inPrint stays set while tracks are reopened, so any getTrackWidth call made meanwhile uses the
   * page width; markDirty then schedules one layout and repaint for the restored tree.
   */
  public void exitPrintMode() {
    inPrint = true;
    for (Map.Entry<TrackView, TrackState> ent : trackState.entrySet()) {
      TrackView t = ent.getKey();
      TrackState s = ent.getValue();
      t.setVisible(s.visible);
      if (s.open) t.open(); else t.close();
    }
    inPrint = false;
    markDirty();
    inPrintMode = false;
  }

  /**
   * Pass one shows groups and tracks that are included and available, making all their ancestors
   * visible too; groups and legacy-tool tracks are always opened, others are opened or closed by
   * the open flag, and everything else is hidden. After a layout, pass two hides tracks laid out
   * shorter than 20 px, then lays out again. The returned height is header plus tracks, e.g. 94 +
   * 600 = 694.
   */
  private Dimension getPrintDimensions(int pageWidth, final NamedProperty<Boolean>[] includedTracks, final boolean open) {
    this.pageWidth = pageWidth;
    root.accumulate(null, new TrackViewAccumulator<Object>() {
      public Object apply(Object acc, TrackView t) {
        if (t instanceof TrackViewGroup || (includeTrack(includedTracks, t) && t.isTrackAvailableToShow())) {
          for (TrackView p = t.getParent(); p != null; p = p.getParent()) {
            p.setVisible(true);
          }
          t.setVisible(true);
          if (t.isLegacyToolEnabled() || t instanceof TrackViewGroup) t.open();
          else {
            if (open) t.open();
            else t.close();
          }
        }
        else t.setVisible(false);
        return null;
      }
    });
    update();
    root.accumulate(null, new TrackViewAccumulator<Object>() {
      public Object apply(Object acc, TrackView t) {
        // Twenty equals rowHeight, so any track given less than one row of height is dropped from
        // the print.
        if (t.getTrackBounds().getHeight() < 20) t.setVisible(false);
        return null;
      }
    });
    update();
    Rectangle2D rect = root.getTrackBounds();
    return new Dimension((int) rect.getWidth(), upperPanel.getHeight() + ((int) rect.getHeight()));
  }

  public void printTracks(ComponentWriter w, NamedProperty<Boolean>[] includedTracks, boolean open) {
    printTracks(w, includedTracks, true, open);
  }

  /**
   * The order matters: inPrint and the printing flags are set before layout so page width applies;
   * the header is printed, then the canvas is sized to all tracks and painted with page breaks.
   * breaks holds each visible track's world Y in the order accumulate visits them, then the canvas
   * height, e.g. tracks at 0, 40, 130 on a 300 px canvas give {0, 40, 130, 300}.
   */
  public void printTracks(ComponentWriter w, NamedProperty<Boolean>[] includedTracks, boolean vector, boolean open) {
    inPrint = true;
    setCachingTracksPrinting(true);
    setSize(w.getWidth(), getHeight());
    getPrintDimensions(w.getWidth(), includedTracks, open);
    boolean prevUseVector = useVector;
    useVector = vector;
    // Because inPrint is set, getTrackWidth returns the page width minus trackOffset, so the strip
    // is sized to the printed track width plus 10.
    chromPanel.setSize(getTrackWidth() + 10, chromPanel.getHeight());
    xAxisPanel.setSize(w.getWidth() + 10, xAxisPanel.getHeight());
    upperPanel.setSize(w.getWidth(), upperPanel.getHeight());
    w.print(upperPanel);
    canvas.setSize(root.getTrackBounds().getBounds().getSize());
    final List<Integer> pts = new ArrayList<Integer>();
    root.accumulate(null, new TrackViewAccumulator<Object>() {
      public Object apply(Object acc, TrackView t) {
        if (t.isVisible()) pts.add((int) t.getWorldY());
        return null;
      }
    });
    pts.add(canvas.getHeight());
    int[] breaks = new int[pts.size()];
    for (int i = 0; i < breaks.length; i++) {
      breaks[i] = pts.get(i);
    }
    w.paint(canvas, breaks);
    setCachingTracksPrinting(false);
    inPrint = false;
    useVector = prevUseVector;
  }

  /**
   * Image created in the default screen configuration's format.
   */
  private BufferedImage createCompatibleImage(int w, int h) {
    return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(w, h);
  }

  /**
   * Raster snapshot of header and all tracks. The canvas is sized to the full track bounds so
   * every track paints, not just the scrolled window. The image width drops the vertical
   * scrollbar, and the height is canvas plus header minus the horizontal scrollbar height, e.g.
   * 1200 + 94 - 15. Scrollbars are hidden while painting, the image is first filled with BG, and
   * the canvas is drawn after translating below the header.
   */
  public BufferedImage printTracks() {
    inPrint = true;
    setCachingTracksPrinting(true);
    boolean prevUseVector = useVector;
    useVector = true;
    Dimension bounds = getBounds().getSize();
    canvas.setSize(root.getTrackBounds().getBounds().getSize());
    BufferedImage result = createCompatibleImage(
      bounds.width - vsb.getWidth(),
      -hsb.getHeight() + canvas.getHeight() + upperPanel.getHeight());
    Graphics2D g = (Graphics2D) result.getGraphics();
    setSize(bounds.width, canvas.getHeight() + upperPanel.getHeight());
    vsb.setVisible(false);
    hsb.setVisible(false);
    g.setColor(BG);
    g.fillRect(0,0,result.getWidth(), result.getHeight());

    upperPanel.paint(g);
    g.translate(0, upperPanel.getHeight());
    canvas.paint(g);
    g.dispose();
    vsb.setVisible(true);
    hsb.setVisible(true);
    setCachingTracksPrinting(false);
    inPrint = false;
    useVector = prevUseVector;
    return result;
  }
  
  /**
   * Looks up the "Sequence" track and four read-coverage tracks by ID and sets or clears their
   * printing flag; absent tracks are skipped, while a found track of an unexpected class, or a BAM
   * view without its file track, throws IllegalStateException.
   */
  private void setCachingTracksPrinting(boolean isPrinting) {
    TrackView seqTrackView = findTrack("Sequence");
    if (seqTrackView != null) {
      if (!(seqTrackView instanceof ViewerPanelTrackView)) {
        throw new IllegalStateException("Expected ViewerPanelTrackView for SequenceTrack (" + seqTrackView.getClass() + ")");
      }
      ViewerPanel seqViewerPanel = ((ViewerPanelTrackView) seqTrackView).viewer;
      if (!(seqViewerPanel instanceof SequenceTrack)) {
        throw new IllegalStateException("Expected SequenceTrack (" + seqViewerPanel.getClass() + ")");
      }
      ((SequenceTrack) seqViewerPanel).setPrinting(isPrinting);
    }
    
    final String[] bamTrackNames = new String[] { "BAM Depth", "BAM Reads", "OGM Coverage", "OGM Molecules" };
    
    for (String trackName : bamTrackNames) {
      TrackView bamTrackView = findTrack(trackName);
      if (bamTrackView != null) {
        if (!(bamTrackView instanceof BAMTrackView)) {
          throw new IllegalStateException("Expected BAMTrackView for '" + trackName + "' (" + bamTrackView.getClass() + ")");
        }
        BAMFileTrack bamFileTrack = ((BAMTrackView) bamTrackView).viewerPanel;
        if (bamFileTrack == null) {
          throw new IllegalStateException("BAMTrackView without BAMFileTrack");
        }
        bamFileTrack.setPrinting(isPrinting);
      }
    }
  }

  /**
   * Tool changes reach only tracks with the legacy tool enabled; the same holds for the pan and
   * selection tools below.
   */
  public void selectZoomTool() {
    root.accumulate(null, new TrackViewAccumulator<Object>() {
      public Object apply(Object acc, TrackView t) {
        if (t.isLegacyToolEnabled()) t.selectZoomTool();
        return null;
      }
    });
  }

  public void selectPanTool() {
    root.accumulate(null, new TrackViewAccumulator<Object>() {
      public Object apply(Object acc, TrackView t) {
        if (t.isLegacyToolEnabled()) t.selectPanTool();
        return null;
      }
    });
  }

  public void selectSelectionTool() {
    root.accumulate(null, new TrackViewAccumulator<Object>() {
      public Object apply(Object acc, TrackView t) {
        if (t.isLegacyToolEnabled()) t.selectSelectionTool();
        return null;
      }
    });
  }

  /**
   * Set only while setLayout runs.
   */
  boolean inUpdatePref = false;

  /**
   * For each preference in order, every preference-controlled track with that full name gets its
   * visibility, preference and optional saved state, and is appended to a new child order for its
   * parent. Each affected group's remaining children are then hidden and appended after the listed
   * ones before setTracks applies the order; e.g. group [A, B, C] with layout [C, A] becomes [C,
   * A, B] with B hidden. Groups with no listed track keep their order, and a track with no parent
   * is logged and skipped.
   */
  public void setLayout(PrefTree prefTree, List<TrackPreference> layout) {
    inUpdatePref = true;
    Map<TrackViewGroup, List<TrackView>> groupsToReorder = new HashMap<TrackViewGroup, List<TrackView>>();
    for (TrackPreference pref : layout) {
      final String trackID = pref.getFullName();
      for (PreferenceControlledTrack layoutView : findPreferenceControlledTracks(trackID)) {
        // The parent is cast to TrackViewGroup, so a preference-controlled track must sit directly
        // in a group.
        TrackViewGroup parent = (TrackViewGroup) layoutView.getParent();
        if (parent == null) {
          dbg("Parent is null: " + layoutView + " in " + layout);
          Thread.dumpStack();
          continue;
        }
        List<TrackView> reorderedChildTracks = groupsToReorder.get(parent);
        if (reorderedChildTracks == null) {
          reorderedChildTracks = new ArrayList<TrackView>();
          groupsToReorder.put(parent, reorderedChildTracks);
        }
        layoutView.setVisible(pref.isShowing());
        layoutView.setTrackPreference(prefTree, pref);
        TrackState state = pref.getTrackState();
        if (state != null) {
          layoutView.setTrackState(state);
        }
        reorderedChildTracks.add(layoutView);
      }
    }
    for (Map.Entry<TrackViewGroup, List<TrackView>> ent : groupsToReorder.entrySet()) {
      TrackViewGroup groupToModify = ent.getKey();
      List<TrackView> reorderedChildTracks = ent.getValue();
      for (TrackView v : groupToModify.getTracks()) {
        if (!reorderedChildTracks.contains(v)) {
          v.setVisible(false);
          reorderedChildTracks.add(v);
        }
      }
    }
    for (Map.Entry<TrackViewGroup, List<TrackView>> ent : groupsToReorder.entrySet()) {
      TrackViewGroup groupToModify = ent.getKey();
      List<TrackView> reorderedChildTracks = ent.getValue();
      groupToModify.setTracks(reorderedChildTracks);
    }
    inUpdatePref = false;
  }

  final int rowHeight = 20;
  final int margin = 2;
  static final int VGAP = 1; // vertical gap between track rows (holds the separator line)

  /**
   * Vertical thumb size last reported by vsb; scrollBy reuses it so scrolling keeps the current
   * zoom.
   */
  private double zoomy = 1;

  public void goToRegion(ChromosomeRegion reg, boolean frameRegion) {
    setSelection(Collections.singletonList(reg), frameRegion);
  }

  /**
   * Triangle centred on the origin, 7 wide and 9 tall, pointing right; closeArrow is the same
   * shape turned 90 degrees clockwise on screen, so it points down.
   */
  public static final Path2D openArrow = new Path2D.Double();
  static {
    openArrow.moveTo(-3.5, 4.5);
    openArrow.lineTo(-3.5, -4.5);
    openArrow.lineTo(3.5, 0);
    openArrow.closePath();
  }
  public static final Shape closeArrow = AffineTransform.getRotateInstance(Math.toRadians(90)).createTransformedShape(openArrow);

  /**
   * Width of the label column left of the track data: subtracted from the canvas width in
   * getTrackWidth and pan, and used as the chromosome label's width.
   */
  public static final int trackOffset = 95;
  public static final int trackOffsetLabelPadding = 100;

  public int getRowHeight() {
    return rowHeight;
  }

  static Cursor getResizeCursor() {
    return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
  }

  /**
   * Holds -1 until the first setChromosome. inSetChromosome is above zero while chromosome
   * listeners run, which makes doSetSelection return early.
   */
  private int selectedChromosome = -1;
  private CalledChromosomeElement[] ideograms;
  private int inSetChromosome = 0; // reentrant setChromosome check can set to 2!?

  public void setChromosome(int chrom) {
    setChromosome(chrom, false);
  }

  /**
   * Work happens only when the chromosome changes: every viewer-core track gets x bounds of that
   * chromosome's minStart..maxEnd, the label and current location cover the whole chromosome, and
   * listeners run with history recording off and the re-entry counter raised. selectAll resets the
   * view to the whole chromosome even when it was already selected.
   */
  public void setChromosome(int chrom, boolean selectAll) {
    if (selectedChromosome != chrom) {
      int start = organism.getChromosome(chrom).minStart;
      int end = organism.getChromosome(chrom).maxEnd;
      updateXBounds(start, end);
      selectedChromosome = chrom;

      chrLabel.setText(ideograms[chrom].info().name);
      setCurrentLocation(new ChromosomeRegion(organism, chrom, start, end));
      markDirty();
      chromosomeRegionHistory.disable();
      inSetChromosome++;
      onSetChromosome(chrom);
      inSetChromosome--;
      chromosomeRegionHistory.enable();
    }
    if (selectAll) {
      selectWholeChromosome();
    }
  }

  private final List<ChromosomeSelectionListener> chromListeners = new ArrayList<ChromosomeSelectionListener>();
  private ChromosomeRegion currentLocation;
  static final Color BG = Color.white;
  static final Color ALT_BG = new Color(230, 230, 230);
  static final Color ARROW_COLOR = new Color(.2f, .2f, .2f);
  static final Color TEXT_COLOR = new Color(.2f, .2f, .2f);
  ViewerPanel chromPanel;
  private OverviewPanel overviewPanel;

  /**
   * Removing before adding means a listener registered twice is notified once, and moves to the
   * end of the notify order.
   */
  public void addChromosomeSelectionListener(ChromosomeSelectionListener listener) {
    chromListeners.remove(listener);
    chromListeners.add(listener);
  }

  private void onSetChromosome(int chrom) {
    for (ChromosomeSelectionListener l : chromListeners) {
      l.onSetChromosome(chrom);
    }
  }

  public int getChromosome() {
    return selectedChromosome;
  }

  /** Can set a sub-chromosome region. */
  public void setSelection(List<ChromosomeRegion> regionList, boolean frameRegion) {
    doSetSelection(regionList, frameRegion);
  }

  /**
   * Null or empty lists and calls made during chromosome notification do nothing. The span is the
   * min start and max end of the regions seen since the last region not on the selected
   * chromosome, and that region's chromosome becomes the target, selected before the range is
   * applied.
   */
  public final void doSetSelection(List<ChromosomeRegion> regionList, boolean frameRegion) {
    if (inSetChromosome > 0) return; // prevent reentrance when setting chromosome causes setSelection callback
    if (regionList == null) return;
    if (regionList.size() == 0) return;
    double start = Double.MAX_VALUE;
    double end = Double.MIN_VALUE;
    int targetChrom = getChromosome();
    for (ChromosomeRegion reg : regionList) {
      if (reg.chromosome() != getChromosome()) {
        start = Double.MAX_VALUE;
        end = Double.MIN_VALUE;
        targetChrom = reg.chromosome();
      }
      start = Math.min(reg.start(), start);
      end = Math.max(reg.end(), end);
    }
    setChromosome(targetChrom, false);
    double start1;
    double end1;
    // Framing widens the span to four times its width around the midpoint, e.g. start 1000 and end
    // 1999 give width 1000, midpoint 1500, range -500..3500; the two checks keep the framed range
    // from being narrower than the region.
    if (frameRegion) {
      double w = end - start + 1;
      double mid = start + w / 2;
      w *= 4.;
      start1 = mid - w / 2;
      end1 = mid + w / 2;
      if (start < start1) start1 = start;
      if (end > end1) end1 = end;
    } else {
      start1 = start;
      end1 = end;
    }
    setCurrentLocation(ChromosomeRegion.createWithinChromosome(this.organism, selectedChromosome, start1, end1));
    // Changing the strip's global x range is what moves the tracks; if the view fires its change
    // listeners, the listener added in setChromPanel records history and replaces currentLocation
    // with the view's actual rectangle.
    chromPanel.getView().setGlobalXRange(currentLocation.start(), currentLocation.end());
  }

  /**
   * Only ViewerCoreTrackView nodes get the new bounds; other nodes are passed over.
   */
  public void updateXBounds(final int start, final int end) {
    root.accumulate(null, new TrackViewAccumulator<Void>() {
      public Void apply(Void acc, TrackView t) {
        if (t instanceof ViewerCoreTrackView) ((ViewerCoreTrackView) t).updateXBounds(start, end);
        return null;
      }
    });
  }

  /**
   * History recording is switched off around the range change, so showing the whole chromosome
   * adds no history entry.
   */
  public void selectWholeChromosome() {
    int chrom = this.selectedChromosome;
    int start = organism.getChromosome(chrom).minStart;
    int end = organism.getChromosome(chrom).maxEnd;
    chromosomeRegionHistory.disable();
    chromPanel.getView().setGlobalXRange(start, end);
    chromosomeRegionHistory.enable();
    setCurrentLocation(new ChromosomeRegion(organism, chrom, start, end));
  }

  private void setCurrentLocation(ChromosomeRegion reg) {
    currentLocation = reg;
  }

  public ChromosomeRegion getCurrentLocation() {
    return currentLocation;
  }


  /**
   * Kept in a field so this listener lives as long as the Trax; the overview registers it through
   * addWeakChromosomeRegionSelectionListener. Choosing a chromosome there selects all of it and
   * starts closing the overview.
   */
  private OverviewPanel.ChromosomeSelectionListener chromSelectionListener = new OverviewPanel.ChromosomeSelectionListener() {
    public void onSelect(int chr) {
      setChromosome(chr, true);
      hideOverview();
    }
  };
  static final Cursor PAN_CURSOR = UIResources.getPanCursor();

  /**
   * The overview sits in the layered pane above the canvas and starts hidden; the pane's layout
   * sizes it to the full pane, and root.update slides it vertically during animation.
   */
  public void setOverviewPanel(OverviewPanel overviewPanel) {
    this.overviewPanel = overviewPanel;
    overviewPanel.setVisible(false);
    lp.add(overviewPanel);
    lp.moveToFront(overviewPanel);
    overviewPanel.addWeakChromosomeRegionSelectionListener(chromSelectionListener);
  }

  /**
   * Going back or forward selects the stored region alone, with no framing.
   */
  public final AbstractHistory<ChromosomeRegion> chromosomeRegionHistory = new AbstractHistory<ChromosomeRegion>() {
    public void setSelection(ChromosomeRegion reg) {
      Trax.this.setSelection(Lists.create(reg), false);
    }
  };
  private ListSelectionModel callSelectionModel;


  /**
   * Each selection change moves call history to the lead index; callHistory in turn writes a
   * single-row selection back into this model, so setCallSelectionModel must be called before
   * callHistory is navigated.
   */
  public void setCallSelectionModel(final ListSelectionModel lsm) {
    callSelectionModel = lsm;
    lsm.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent listSelectionEvent) {
        int index = lsm.getLeadSelectionIndex();
        if (index >= 0) callHistory.go(index);
      }
    });

  }

  private final AbstractHistory<Integer> callHistory = new AbstractHistory<Integer>() {
    public void setSelection(Integer reg) {
      Trax.this.callSelectionModel.setSelectionInterval(reg, reg);
    }
  };

  public ViewerPanel getChromPanel() {
    return chromPanel;
  }

  /**
   * One-time setup; a second call throws. Builds the header: chromosome label and strip in
   * chromHolder, menu bar above, x-axis below, all added at the top of this panel.
   */
  public void setChromPanel(final ViewerPanel panel) {
    if (chromPanel != null) {
      throw new IllegalStateException("chromPanel already set");
    }
    chromPanel = panel;
    ChangeListener listener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        SettableView view = panel.getView();
        // Until the strip's elements have a bounding box, changes are ignored.
        if (panel.elementsBoundingBox() == null) return; // updating to early
        Rectangle2D rect = panel.preferredViewRectangle();
        Rectangle2D g = view.globalRect();
        // The visible global rectangle becomes a region on the current chromosome; the horizontal
        // scrollbar gets the start and end against the strip's full preferred width as total.
        ChromosomeRegion reg = ChromosomeRegion.createWithinChromosome(organism, getChromosome(), g.getX(), g.getX() + g.getWidth());
        chromosomeRegionHistory.go(reg);
        setCurrentLocation(reg);
        hsb.setRect(g.getMinX(), g.getMaxX(), rect.getWidth());
        markDirty();
      }
    };
    chromPanel.getView().addChangeListener(listener);
    chromPanel.setPreferredSize(new Dimension(1, 30));
    chromPanel.setSize(1, 30);
    chromPanel.setMaximumSize(new Dimension(10000, 30));
    chromPanel.setFont(UIResources.getTrackFontPref());
    chromPanel.addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseMoved(MouseEvent mouseEvent) {
        // A pointer x on the strip is turned into a canvas x by adding 150, and the canvas
        // repaints at that position.
        canvas.mouseX = 150 + mouseEvent.getX();
        canvas.repaint();
      }
    });
    chromPanel.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent mouseEvent) {
        hideOverview();
      }
    });

    // Each drag pans by the negative of the pixel movement, so dragging right moves the view left;
    // x advances every event so deltas never accumulate, and release commits one history entry
    // through the scrollbar.
    MouseAdapter mouseHandler = new MouseAdapter() {
      int x;

      public void mousePressed(MouseEvent mouseEvent) {
        x = mouseEvent.getX();
        hideOverview();
      }

      public void mouseDragged(MouseEvent mouseEvent) {
        int dx = mouseEvent.getX() - x;
        x += dx;
        pan(-dx);
      }

      public void mouseReleased(MouseEvent mouseEvent) {
        panCommit();
      }

      public void mouseMoved(MouseEvent mouseEvent) {
        // Over the x-axis the canvas x is the pointer x minus 5.
        canvas.mouseX = mouseEvent.getX() - 5;
        canvas.repaint();
      }
    };
    xAxisPanel.addMouseMotionListener(mouseHandler);
    xAxisPanel.addMouseListener(mouseHandler);
    xAxisPanel.setBackground(Color.white);
    xAxisPanel.setPreferredSize(new Dimension(1, 20));
    xAxisPanel.setMinimumSize(new Dimension(1, 20));
    xAxisPanel.setFont(UIResources.getTrackFontPref());
    xAxisPanel.setCursor(PAN_CURSOR);

    // Left and right insets of 155 and 20 match the border around the horizontal scrollbar set in
    // the constructor.
    BasicXAxisBorder xb = new BasicXAxisBorder(xAxisPanel.getView(), new Insets(0, 155, 0, 20), 120, true, true);
    xb.setColor(lineColor);
    xAxisPanel.setBorder(xb);
    xAxisPanel.gapChromEdges();
    chromHolder.setBackground(Color.WHITE);
    chromHolder.add(chrLabel, BorderLayout.BEFORE_LINE_BEGINS);
    chromHolder.add(chromBorderPanel, BorderLayout.CENTER);
    chromBorderPanel.setBackground(Color.WHITE);
    chromBorderPanel.setBorder(BorderFactory.createEmptyBorder(2, 60, 0, 20));
    chromBorderPanel.add(chromPanel, BorderLayout.CENTER);
    upperPanel.setBackground(Color.white);
    upperPanel.add(menuBar, BorderLayout.BEFORE_FIRST_LINE);
    upperPanel.add(chromHolder, BorderLayout.CENTER);
    upperPanel.add(xAxisPanel, BorderLayout.PAGE_END);
    add(upperPanel, BorderLayout.NORTH);
  }


  private final ViewerPanel xAxisPanel = new ViewerPanel(new SceneElement(new ViewElement[] {new EmptyViewElement()}));
  private final TraxMenuBar menuBar;
  private final JComponent upperPanel = new JPanel(new BorderLayout());
  private final JPanel chromBorderPanel = new JPanel(new BorderLayout());
  /**
   * After normal layout, the strip and x-axis are shifted left by overviewAlpha times their width,
   * so they slide out as the overview opens; e.g. alpha 0.5 on an 800 px strip shifts it 400 px.
   */
  private final JComponent chromHolder = new JPanel(new BorderLayout()) {
    public void doLayout() {
      super.doLayout();
      double alpha = overviewAlpha;
      int x = chromBorderPanel.getX();
      int y = chromBorderPanel.getY();
      int w = chromBorderPanel.getWidth();
      int h = chromBorderPanel.getHeight();
      chromBorderPanel.setBounds((int) (x - alpha * w), y, w, h);
      x = xAxisPanel.getX();
      y = xAxisPanel.getY();
      w = xAxisPanel.getWidth();
      h = xAxisPanel.getHeight();
      xAxisPanel.setBounds((int) (x - alpha * w), y, w, h);
    }
  };
  private ViewCoordinator vc;
  private JLabel chrLabel = new JLabel();
  private final HScrollbar hsb;
  private TrackView popupTrack;
  private int popupY;
  private JComponent popupComp;

  /**
   * The thumb position fraction times the total track height becomes scrollY, e.g. 0.25 of 1600
   * gives 400; the thumb size is kept in zoomy.
   */
  final VScrollbar vsb = new VScrollbar() {
    public void onChange() {
      setScrollY(getDy() * root.getTrackBounds().getHeight());
      zoomy = getSy();
      markDirty();
    }
  };

  final TraxCanvas canvas;
  /**
   * Each child is stretched to the pane's size at its current position, and painting is clipped to
   * the pane so the sliding overview is not drawn outside it.
   */
  private final JLayeredPane lp = new JLayeredPane() {
    public void doLayout() {
      for (Component comp : getComponents()) {
        comp.setBounds(comp.getX(), comp.getY(), getWidth(), getHeight());
      }
    }

    protected void paintChildren(Graphics graphics) {
      graphics.clipRect(0,0,getWidth(), getHeight());
      super.paintChildren(graphics);
    }
  };
  private double overviewAlpha = 0.0;
  private final OrganismInfo organism;

  double scrollY;
  boolean scrollLock = false;

  /**
   * Pixels moved by each panLeft or panRight call; PAN_FWD and PAN_BACKWD are the signed forms.
   */
  private final int PAN_SPEED = 10;
  final int PAN_FWD = + PAN_SPEED;
  final int PAN_BACKWD = - PAN_SPEED;

  /**
   * Usable track width: page width while printing, otherwise the canvas width, minus the label
   * column.
   */
  int getTrackWidth() {
    return (inPrint ? pageWidth : canvas.getWidth()) - trackOffset;
  }

  /**
   * The children are split at index floating: the range from floating to the end is drawn without
   * translation, the range before it is drawn shifted by scrollY, and the translation is then
   * undone.
   */
  final TrackViewGroup root = new TrackViewGroup(this) {
    public void paint(Graphics2D g) {
      paint(g, floating, tracks.size());
      g.translate(0, scrollY);
      paint(g, 0, floating);
      g.translate(0, -scrollY);
    }

    // Bounds grow to cover each component on the canvas, such as a popup, with its y taken back to
    // world space by adding scrollY, so a popup below the last track extends the scroll range.
    public Rectangle2D getTrackBounds() {
      Rectangle2D b = super.getTrackBounds();
      Rectangle rect = new Rectangle();
      for (Component comp : canvas.getComponents()) {
        comp.getBounds(rect);
        b.add(rect.getX()+rect.getWidth(), scrollY + rect.getY()+rect.getHeight());
      }
      return b;
    }

    // Popup components first move by the change in the popup track's world Y so they stay on that
    // track; then the tracks are laid out and the vertical thumb is set, at scrollY over total
    // height with size capped at 1, e.g. a 400 px canvas over 1600 px of tracks gives 0.25. The
    // thumb is left alone while scrollLock is set or the canvas has no height.
    public void update() {
      if (popupTrack != null) {
        int y = (int) popupTrack.getWorldY();
        int dy = y - popupY;
        if (dy != 0) {
          for (Component comp : canvas.getComponents()) {
            Point pt = comp.getLocation();
            comp.setLocation(pt.x, pt.y + (y - popupY));
          }
          popupY = y;
        }
      }
      super.update();
      if (getTrackBounds().getHeight() != 0) {
        double sy = Math.min(1, (double) canvas.getHeight() / getTrackBounds().getHeight());
        if (canvas.getHeight() != 0 && !scrollLock) {
          vsb.setRect(scrollY / getTrackBounds().getHeight(), sy);
        }
      }
      // Each update during animation steps the alpha, slides the overview to y = -h + alpha*h
      // (fully above at 0, at the top at 1) and calls markDirty to request the next frame; when
      // done, visibility and alpha snap to the final state and the animation ends.
      if (animationState != null) {
        long nowMillis = System.currentTimeMillis();
        if (!animationState.isDone(nowMillis)) overviewAlpha = animationState.getAlpha(nowMillis);
        else {
          overviewPanelVisible = animationState.isOpening;
          overviewAlpha = overviewPanelVisible ? 1 : 0;
          animationState = null;
        }
        JComponent p = overviewPanel;
        p.setBounds(0, (int) (-p.getHeight() + overviewAlpha * p.getHeight()), p.getWidth(), p.getHeight());
        markDirty();
        chrLabel.repaint();
        overviewPanel.setVisible(overviewAlpha != 0);
        if (overviewPanelVisible) overviewPanel.requestFocusInWindow();
      }
      chromHolder.revalidate();
      // Scroll thumbs are hidden whenever the overview counts as visible.
      hsb.setThumbVisible(!overviewPanelVisible);
      vsb.setThumbVisible(!overviewPanelVisible);
    }
  };

  /**
   * Attaches the popup to the track under the last canvas mouse position, or does nothing if there
   * is none. A popup running past the right edge moves left by the overflow, e.g. x 700 and width
   * 200 on an 800 px canvas becomes x 600; popupY records the track's world Y for update to
   * follow.
   */
  public void showPopup(JComponent comp) {
    popupTrack = root.pick(canvas.mouseX, canvas.mouseY);
    if (popupTrack == null) return;
    popupComp = comp;
    comp.setLocation(new Point(canvas.mouseX, canvas.mouseY));
    comp.setSize(comp.getPreferredSize());
    int x = (comp.getX() + comp.getWidth()) - canvas.getWidth();
    if (x > 0) {
      comp.setLocation(comp.getLocation().x - x, comp.getLocation().y);
    }
    canvas.add(comp);
    markDirty();
    popupY = (int) popupTrack.getWorldY();
  }

  /**
   * Acts only on a popup placed through showPopup and clears all popup state.
   */
  void killPopup() {
    if (popupComp != null) {
      hidePopup(popupComp);
      popupComp = null;
      popupTrack = null;
    }
  }

  /**
   * Clearing popupTrack stops update from moving canvas components.
   */
  public void hidePopup(JComponent comp) {
    popupTrack = null;
    canvas.remove(comp);
    markDirty();
  }

  /**
   * Starts true because the constructor opens the overview; closeOverview keeps it true until the
   * closing animation ends.
   */
  private boolean overviewPanelVisible = true;
  private AnimationState animationState; // non-null while the overview panel is animating
  int floating = -1;
  TrackView pressed; // pressed track, if any
  TrackView entered;
  private Color lineColor = Color.darkGray;
  private boolean isDirty = false;

  public TraxMenuBar getMenuBar() {
    return menuBar;
  }

  boolean inPaint;
  boolean inPrint;
  boolean toolTipsEnabled = true;

  private static final boolean dbgOn = false;
  /**
   * The chromosome label is 95 by 44 px and toggles the overview on click; its arrow icon turns by
   * alpha times 90 degrees, pointing right when closed and down when open, and is not drawn while
   * printing. The canvas sits in the layered pane at the centre, the vertical scrollbar east and
   * the horizontal one south with the x-axis insets; the overview starts opening and the root
   * group open.
   */
  public Trax(OrganismInfo organism, CalledChromosomeElement[] ideograms, Sample sample) {
    chrLabel.setFont(UIResources.getTrackFontPref());
    chrLabel.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent mouseEvent) {
        toggleOverview();
      }
    });

    final int h = 44;
    chrLabel.setForeground(TEXT_COLOR);
    chrLabel.setMinimumSize(new Dimension(trackOffset, h));
    chrLabel.setMaximumSize(new Dimension(trackOffset, h));
    chrLabel.setPreferredSize(new Dimension(trackOffset, h));
    chrLabel.setBackground(Color.WHITE);
    chrLabel.setOpaque(true);
    chrLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
    chrLabel.setIcon(new Icon() {
      public int getIconHeight() {
        return 16;
      }

      public int getIconWidth() {
        return 16;
      }

      public void paintIcon(Component component, Graphics graphics, int x, int y) {
        if (inPrint) return;
        Graphics2D g2d = (Graphics2D) graphics;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(component.getForeground());
        g2d.translate(x, y);
        g2d.translate(7.5, 8);
        g2d.setColor(ARROW_COLOR);
        double alpha = overviewAlpha;
        g2d.rotate(alpha* Math.toRadians(90));
        g2d.fill(openArrow);
        g2d.rotate(-alpha* Math.toRadians(90));
        g2d.translate(-7.5, -8);

        g2d.translate(-x, -y);
      }
    });

    hsb = new HScrollbar() {
      // A commit records one history entry for the strip's current range, on the selected
      // chromosome.
      public void onCommit() {
        SettableView view = chromPanel.getView();
        Rectangle2D g = view.globalRect();
        ChromosomeRegion reg = new ChromosomeRegion(organism, getChromosome(), g.getX(), g.getX() + g.getWidth());
        chromosomeRegionHistory.go(reg);
      }

      // Thumb fractions map onto the strip's full preferred width, e.g. width 100,000,000 with dx
      // 0.2 and sx 0.1 shows 20,000,000..30,000,000; history is off during the change, even if it
      // throws, so dragging adds no entries until commit.
      public void onChange() {
        SettableView view = chromPanel.getView();
        Rectangle2D rect = chromPanel.preferredViewRectangle();
        double x1 = rect.getWidth() * getDx();
        double x2 = x1 + rect.getWidth() * this.getSx();
        chromosomeRegionHistory.disable();
        try {
          view.setGlobalXRange(x1, x2);
        } finally {
          chromosomeRegionHistory.enable();
        }
      }
    };
    vsb.setResizable(false);

    canvas = new TraxCanvas(this);

    this.organism = organism;
    this.ideograms = ideograms;
    menuBar = new TraxMenuBar(this, sample, new RegionSearchService(organism));
    setLayout(new BorderLayout());

    lp.add(canvas);

    JPanel p = new JPanel();
    p.setLayout(new BorderLayout());
    p.setBorder(new EmptyBorder(5,5,0,0));
    p.add(lp, BorderLayout.CENTER);
    add(p, BorderLayout.CENTER);
    add(vsb, BorderLayout.EAST);

    p = new JPanel();
    p.setLayout(new BorderLayout());
    p.setBorder(new EmptyBorder(0, 155, 0, 20));
    p.add(hsb, BorderLayout.SOUTH);
    add(p, BorderLayout.SOUTH);

    showOverview();
    root.open();
  }



  /**
   * scrollY is truncated to whole pixels, and canvas components move by the opposite delta so
   * popups stay with the content, e.g. scrolling from 100 to 140 moves them up 40 px.
   */
  void setScrollY(double d) {
    int v = (int) d;
    int delta = (int) (v - this.scrollY);
    this.scrollY = v;
    if (delta != 0) {
      for (Component comp : canvas.getComponents()) {
        Point pt = comp.getLocation();
        comp.setLocation(pt.x, pt.y - delta);
      }
    }
  }


  public void panLeft() {
    pan(-PAN_SPEED);
  }

  public void panRight() {
    pan(PAN_SPEED);
  }

  private void panCommit() {
    hsb.onCommit();
  }

  /**
   * The pixel shift becomes a fraction of the visible part, pixels over track width times the
   * thumb size, e.g. 10 px on 1000 px with sx 0.1 adds 0.001 of the full width; the new start and
   * end go to the scrollbar with the full width as total.
   */
  void pan(int pixels) {
    Rectangle2D rect = chromPanel.preferredViewRectangle();
    double chromStart = rect.getWidth() * (hsb.getDx() + hsb.getSx() * pixels / (canvas.getWidth() - trackOffset));
    double chromEnd = chromStart + rect.getWidth()*hsb.getSx();
    hsb.setRect(chromStart, chromEnd, rect.getWidth());
  }

  /**
   * The new scroll offset is expressed as a fraction of the total track height, and the current
   * zoomy is kept as the thumb size.
   */
  void scrollBy(int pixels) {
    vsb.setRect((this.scrollY + pixels) / root.getTrackBounds().getHeight(), zoomy);
  }


  /**
   * Returns the first node with this ID in the order accumulate visits nodes, or null; later
   * matches are ignored.
   */
  public TrackView findTrack(final String name) {
    return root.accumulate(null, new TrackViewAccumulator<TrackView>() {
      public TrackView apply(TrackView acc, TrackView t) {
        return (acc == null && name.equals(t.getTrackID())) ? t : acc;
      }
    });
  }

  /**
   * Returns every node with this ID, in visiting order, possibly none.
   */
  private List<TrackView> findTracks(final String name) {
    return root.accumulate(new ArrayList<TrackView>(),
      new TrackViewAccumulator<ArrayList<TrackView>>() {
        public ArrayList<TrackView> apply(ArrayList<TrackView> acc, TrackView t) {
          if (name.equals(t.getTrackID())) acc.add(t);
          return acc;
        }
      });
  }

  /**
   * Like findTracks, but keeps only preference-controlled nodes.
   */
  private List<PreferenceControlledTrack> findPreferenceControlledTracks(final String name) {
    return root.accumulate(new ArrayList<PreferenceControlledTrack>(),
      new TrackViewAccumulator<ArrayList<PreferenceControlledTrack>>() {
        public ArrayList<PreferenceControlledTrack> apply(ArrayList<PreferenceControlledTrack> acc, TrackView t) {
          if (name.equals(t.getTrackID()) && t instanceof PreferenceControlledTrack) {
            acc.add((PreferenceControlledTrack) t);
          }
          return acc;
        }
      });
  }

  /**
   * Gathers the viewers of ViewerPanelTrackView nodes that implement UpdateableTrack, in visiting
   * order.
   */
  public List<UpdateableTrack> getUpdateableTracks() {
    final List<UpdateableTrack> result = new ArrayList<UpdateableTrack>();

    root.accumulate(null, new TrackViewAccumulator<Void>() {
      public Void apply(Void acc, TrackView t) {
        if (t instanceof ViewerPanelTrackView) {
          ViewerPanelTrackView p = (ViewerPanelTrackView) t;
          if (p.viewer instanceof UpdateableTrack) {
            result.add((UpdateableTrack) p.viewer);
          }
        }
        return null;
      }

    });
    return result;

  }    

  private void toggleOverview() {
    if (overviewPanelVisible) {
      hideOverview();
    }
    else showOverview();
  }

  /**
   * Starts the closing animation only while the overview counts as visible; the flag itself
   * changes when the animation finishes in root.update.
   */
  public void closeOverview() {
    if (overviewPanelVisible) {
      animationState = AnimationState.startNow(false);
    }
    markDirty();
  }

  /**
   * The flag is set at once, so scroll thumbs hide before the opening animation runs.
   */
  private void showOverview() {
    animationState = AnimationState.startNow(true);
    overviewPanelVisible = true;
    markDirty();
  }

  /**
   * Focus returns to the canvas before the overview starts closing.
   */
  private void hideOverview() {
    if (overviewPanelVisible) {
      canvas.requestFocus();
      closeOverview();
    }
  }

  /**
   * No animation: alpha goes to 0 and chromHolder is laid out directly, so the strip and x-axis
   * return to place at once.
   */
  public void hideOverviewNow() {
    if (overviewPanelVisible) {
      canvas.requestFocus();
    }
    overviewPanelVisible = false;
    this.overviewAlpha = 0;
    chromHolder.doLayout();
    overviewPanel.setVisible(false);
  }


  /**
   * At most one refresh is queued at a time, and none during painting or while the top-level
   * window exists but is not showing; a panel with no window still queues. isDirty is cleared
   * before root.update, so markDirty calls made during an animation step queue the next frame.
   */
  void markDirty() {
    if (inPaint) return;
    if (isDirty) return;
    Container c = getTopLevelAncestor();
    if (c != null && !c.isShowing()) return;
    isDirty = true;
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        isDirty = false;
        root.update();
        canvas.updateMouse();
        repaint();
      }
    });
  }

  public void update() {
    root.update();
  }


  public void disableToolTips() {
    toolTipsEnabled = false;
    canvas.setToolTipText(null);
  }

  public void enableToolTips() {
    toolTipsEnabled = true;
  }


  public void addTrack(TrackView track) {
    root.addTrack(track);
  }

  /**
   * The shorter forms reuse the label as the track ID.
   */
  public TrackView createTrackView(String label, String trackID, ViewerPanel panel, boolean canOpen) {
    TrackView track = new ViewerPanelTrackView(this, label, trackID, panel);
    track.setCanOpen(canOpen);
    return track;
  }

  public TrackView createTrackView(String label, ViewerPanel panel, boolean canOpen) {
    return createTrackView(label, label, panel, canOpen);
  }

  public TrackView createTrackView(String label, ViewerPanel panel, boolean canOpen, boolean visible) {
    TrackView track = createTrackView(label, label, panel, canOpen);
    track.setVisible(visible);
    return track;
  }

  /**
   * Output is compiled out while dbgOn is false.
   */
  static void dbg(String s) {
    if (dbgOn) System.out.println(s);
  }
}
