/*
 * Attached to the gene transcript track, this controller turns each mouse position into a
 * MouseSector. The sector supplies the cursor, the tooltip and the underlined link, and it handles
 * clicks. setGenesElement must be called before any sector other than the empty one can be found.
 * After each click the sector under the pointer is looked up again on a later event-thread turn,
 * so hover feedback reflects whatever the click changed.
 */
package bd.nexus.view.cn.drilldown.tracks.genetranscript;

import bd.nexus.view.cn.drilldown.elements.GeneTranscriptElement;
import bd.nexus.view.cn.drilldown.tracks.GeneTranscriptTrack;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import legacy.bd.util.SystemUtil;

/**
 * The mouse adapter for the gene transcript track.
 * 
 */
public class GeneTranscriptMouseController extends MouseAdapter {

    /**
     * The empty mouse sector
     */
    private final EmptyMouseSector emptyMouseSector = new EmptyMouseSector();

    /**
     * The track that this mouse controller is attached to
     */
    private final GeneTranscriptTrack genesTrack;

    /**
     * The genes element being edited by this control
     */
    private GeneTranscriptElement genesElement = null;

    public GeneTranscriptMouseController(GeneTranscriptTrack genesTrack) {
        this.genesTrack = genesTrack;
    }

    /**
     * Assigns the genes element
     * 
     * @param genesElement
     */
    public void setGenesElement(GeneTranscriptElement genesElement) {
        this.genesElement = genesElement;
    }

    @Override
    public void mousePressed(MouseEvent mouse) {
        // A left-button press counts as an ordinary click. A press that is also the popup trigger
        // is passed on with the popup flag set.
        final boolean isButton1 = SystemUtil.isButton1(mouse);
        if (isButton1 || mouse.isPopupTrigger()) {
            MouseSector mouseSector = findMouseSector(mouse.getX(), mouse.getY());
            if (isButton1) {
                mouseSector.handleClick(genesTrack, genesElement, false);
            } else {
                mouseSector.handleClick(genesTrack, genesElement, true);
            }
            // The click may have opened a gene or changed the selection. The hover state is
            // therefore recomputed after the current event finishes, not from the bounds seen now.
            updateMouseSectorLater(mouse.getX(), mouse.getY());
        }
    }

    @Override
    public void mouseReleased(MouseEvent mouse) {
        // Some platforms report the popup trigger on release instead of on press. Right-button
        // releases that are popup triggers are handled here as popup clicks.
        if (SystemUtil.isRightClick(mouse) && mouse.isPopupTrigger()) {
            MouseSector mouseSector = findMouseSector(mouse.getX(), mouse.getY());
            mouseSector.handleClick(genesTrack, genesElement, true);
            updateMouseSectorLater(mouse.getX(), mouse.getY());
        }
    }

    @Override
    public void mouseMoved(MouseEvent mouse) {
        updateMouseSector(mouse.getX(), mouse.getY());
    }

    private void updateMouseSector(int mouseX, int mouseY) {
        final MouseSector mouseSector = findMouseSector(mouseX, mouseY);

        genesTrack.setCursor(mouseSector.getCursor());
        genesTrack.setToolTipText(mouseSector.getToolTipText());

        // The base sector clears the underline, and only link sectors set one. Moving off a link
        // therefore removes its underline.
        mouseSector.updateGenesElement(genesElement);
    }

    /**
     * The pointer coordinates are captured as finals, so the deferred update uses the position of
     * the click.
     */
    private void updateMouseSectorLater(final int mouseX, final int mouseY) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                updateMouseSector(mouseX, mouseY);
            }
        });
    }

    /**
     * Finds the mouse sector where the mouse cursor is located
     * 
     * @param mouseX
     * @param mouseY
     * @return the corresponding mouse sector
     */
    private MouseSector findMouseSector(int mouseX, int mouseY) {
        // The shared empty sector is the result when no element is set or nothing is under the
        // pointer. The fallback below relies on comparing against this exact instance.
        MouseSector mouseSector = emptyMouseSector;
        if ((genesElement != null)) {
            if (genesElement.isDrawnFlat()) {
                // now drawn as a single overlapped track
                // that reports all genes at the mouse position
                ArrayList<String> geneNames = new ArrayList<String>();
                for (GeneTranscriptElement.GeneView geneView : genesElement.geneViews.values()) {
                    // Passing each box's own y makes the test horizontal only. In flat mode every
                    // gene spanning the pointer's x is listed, unless the x lies within that
                    // gene's button.
                    final boolean isWithinFullBounds = geneView.bounds.contains(mouseX, geneView.bounds.getY());
                    final boolean isWithinButtonLocation = geneView.buttonLocation.contains(mouseX, geneView.buttonLocation.getY());
                    if (isWithinFullBounds && !isWithinButtonLocation) {
                        geneNames.add(geneView.getToolTipText());
                    }
                }
                if (!geneNames.isEmpty()) {
                    mouseSector = new DrawnFlatMouseSector(geneNames);
                }
            } else {
                // now drawn as separate tracks
                for (GeneTranscriptElement.GeneView geneView : genesElement.geneViews.values()) {
                    // Inside a gene's button, the leftmost 12 units act as the open/close
                    // triangle, but only when the gene can open. The rest of the button is the
                    // gene link.
                    if (geneView.buttonLocation.contains(mouseX, mouseY)) {
                        // Hover over the gene link
                        if (geneView.canOpen() && (mouseX - geneView.buttonLocation.getX() <= 12.0)) {
                            // Hover over the triangle
                            mouseSector = new ToggleOpenMouseSector(geneView);
                        } else {
                            mouseSector = new GeneLinkMouseSector(geneView);
                        }
                    } else if (geneView.bounds.contains(mouseX, mouseY)) {
                        if (geneView.isOpen) {
                            // check if the mouse is hovering over any of the exon tracks
                            for (GeneTranscriptElement.Transcript transcript : geneView.exonTracks) {
                                // Both span tests are inclusive at the edges.
                                final boolean isWithinX = (transcript.bounds.getMinX() <= mouseX && mouseX <= transcript.bounds.getMaxX());
                                final boolean isWithinY = (transcript.bounds.getMinY() <= mouseY && mouseY <= transcript.bounds.getMaxY());
                                // The row is chosen by y alone. A transcript row at the pointer's
                                // height makes its link the sector when x is inside the
                                // transcript, and otherwise its location tooltip.
                                if (isWithinY) {
                                    if (isWithinX) {
                                        mouseSector = new TranscriptLinkMouseSector(geneView, transcript);
                                    } else {
                                        mouseSector = new TranscriptLocationMouseSector(geneView, transcript);
                                    }
                                    // The loop stops at the first transcript row containing
                                    // mouseY.
                                    break;
                                }
                            }
                        }
                        // Fall back to the gene location tooltip
                        if (mouseSector == emptyMouseSector) {
                            // A closed gene, or an open one with no transcript row at this height,
                            // shows the gene's location tooltip instead.
                            mouseSector = new GeneLocationMouseSector(geneView);
                        }
                    }
                }
            }
        }
        return mouseSector;
    }
}
