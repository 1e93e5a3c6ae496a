/*
 * Draws a track of variant regions for one chromosome at a time, colours each region by its
 * gain/loss mix, and shows an HTML popup of details when a region is clicked. Subclasses supply
 * the popup container and URL navigation through the three abstract methods. setChromosome builds
 * a CNVsDecoder over the chosen chromosome's regions and passes the same list to setStrings, so
 * the index i used by painting, links, tooltips and popups refers to the same entry in both. A
 * single JEditorPane is reused for every popup, and leaving the track or any change to the view
 * closes it.
 */
package bd.nexus.view.cn.drilldown;

import bd.collections.regions.CNVsDecoder;
import bd.dnacomputation.score.DGVSimilarity;

import java.awt.Color;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.nexus.data.AnnotatedRegions.RegionData;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

abstract public class CNVTrack extends StringTrack<RegionData> {
    private final String build;
    /**
     * Whole-genome region data; get(chromosome) picks the list for the chromosome being shown.
     */
    private ValuedGenome<RegionData> cnvRegions;
    /**
     * Stays null until setChromosome runs with non-null regions, and every per-region method reads
     * from it.
     */
    protected CNVsDecoder decoder;

    /**
     * When true, getPopupText adds a close-icon link to the first table row.
     */
    protected boolean popupHasCloseLink = true;
    /**
     * Reused popup body: its text is replaced on each click instead of creating a new pane.
     */
    JEditorPane tooltip = new JEditorPane();

    abstract public void closePopup();

    abstract public void showPopup(JComponent popup);

    abstract public void gotoURL(String url);

    /**
     * Replaces the data and reapplies the current chromosome, so the decoder and drawn strings are
     * rebuilt from the new regions.
     */
    public void setRegions(ValuedGenome<RegionData> cnvRegions) {
        this.cnvRegions = cnvRegions;
        setChromosome(chrom);
    }

    public CNVTrack(String build, ValuedGenome<RegionData> cnvRegions) {
        // Starts with no strings; nothing is drawn until setChromosome supplies a region list.
        super(0, null);
        tooltip.setEditable(false);
        tooltip.setContentType("text/html");
        tooltip.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent) {
                if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    // The popup's close icon is written as href 'file:close', so its URL file part
                    // is "close"; that link closes the popup instead of navigating.
                    if (hyperlinkEvent.getURL().getFile().equals("close")) {
                        closePopup();
                        return;
                    }
                    gotoURL(hyperlinkEvent.getURL().toString());
                }
            }
        });
        this.build = build;
        this.cnvRegions = cnvRegions;
        addContinuousMouseListener(new ContinuousMouseAdapter() {
            @Override
            public void mousePressed(ContinuousMouseEvent e) {
                // pick returns the clicked region's index, or a negative value when the click hits
                // no region.
                if (isOpen() && stringsElement != null) {
                    int i = stringsElement.pick(e);
                    if (i >= 0) {
                        String popupText = getPopupText(i);
                        tooltip.setText(popupText);
                        CNVTrack.this.showPopup(tooltip);
                    } else {
                        // if not found
                        closePopup();
                    }
                }
            }
            public void mouseExited(ContinuousMouseEvent e) {
                closePopup();
            }
        });
        // Any change to the view closes the popup, so it never stays attached to a region that has
        // moved.
        getView().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                closePopup();
            }
        });
    }

    @Override
    public int getRegionHeight() {
        return 8;
    }
    @Override
    public int getTrackHeight() {
        return 10;
    }

    @Override
    public String format(RegionData rd) {
        return "";
    }

    /**
     * Black at half alpha, used for regions with zero gains and zero losses.
     */
    final Color EMPTY = new Color(0,0,0,0.5f);

    // Blend from red (all losses) to blue (all gains); translucent when there are neither
    @Override
    public Color getRegionPaint(int i, ValuedRegion<RegionData> reg, double x, double y, double height) {
        // Colour channels are the loss and gain shares of their sum. For example, gain 3 and loss
        // 1 give the colour (0.25, 0, 0.75), mostly blue. A zero sum returns EMPTY, which also
        // avoids dividing by zero.
        float gain = decoder.getGain(i);
        float loss = decoder.getLoss(i);
        float tlgi = gain + loss;
        return tlgi == 0 ? EMPTY : new Color(loss / tlgi, 0, gain / tlgi);
    }

    /**
     * Last chromosome requested; setRegions reuses it when the data is replaced.
     */
    int chrom;

    public void setChromosome(int chromosome) {
        chrom = chromosome;
        // With no regions loaded, only the chromosome number is stored, and the decoder and
        // strings keep their previous contents.
        if (cnvRegions != null) {
            decoder = new CNVsDecoder(cnvRegions.get(chromosome));
            setStrings(0, cnvRegions.get(chromosome));
        }
    }

    @Override
    protected String getLink(int i, RegionData reg) {
        // Links are offered only while the track is open.
        if (!isOpen())
            return null;

        // The genome build name chooses between two base URLs, and the decoder's variation id is
        // appended to the chosen one.
        String baseURL = (build.equals("NCBI Build 36.1"))
        ? "http://projects.tcag.ca/cgi-bin/variation/xview?source=hg18&view=variation&id="
        : "http://dgv.tcag.ca/dgv/app/variant?id=";

        return baseURL + decoder.getVariationId(i);
    }

    private String getPopupText(int i) {
        if (isOpen() && strings!=null && i >=0) {
            ChromosomeRegion reg = strings.get(i).getRegion();
            RegionData rd = strings.get(i).getValue();
            int gain = decoder.getGain(i);
            int loss = decoder.getLoss(i);
            String plat = decoder.getMethodPlatform(i);
            String ref = decoder.getReference(i);
            String sampleSize = decoder.getSampleSize(i);
            int tlgi = decoder.getTotalGainLossInv(i);
            String var_id = decoder.getVariationId(i);
            String id_v2 = decoder.getVariationIdV2(i);
            // The label prefers the second-form id when it is present and non-empty, while the
            // hyperlink below always uses the first-form var_id.
            String id = (id_v2 != null && !id_v2.isEmpty()) ? id_v2 : var_id;
            String pubMed = decoder.getPumbedId(i);

            String baseURL = (build.equals("NCBI Build 36.1"))
            ? "http://projects.tcag.ca/cgi-bin/variation/xview?source=hg18&view=variation&id="
            : "http://dgv.tcag.ca/dgv/app/variant?id=";

            URL closeIcon = getClass().getClassLoader().getResource("close.png");
            // The 'file:close' href is the value the hyperlink listener checks to close the popup
            // instead of calling gotoURL.
            String link = "<a href='file:close'><img border='0' align='middle' src='"+closeIcon.toString()+"'/></a>";

            return ("<html><body bgcolor=\"yellow\">"
                    + "<table><tr><td align='right'>" + id + ":</td><td ><a href='" + baseURL + var_id + "'>" +var_id+ "</a></td>"
                    + (popupHasCloseLink?"<td align='right'>"+link+"</td></tr>":"</tr>")
                    + "<tr><td align='right'>Region:</td><td >" +reg.toString()+"</td></tr>"
                    + "<tr><td align='right'>Length:</td><td >" +(int)(reg.end()-reg.start())+"</td></tr>"
                    + "<tr><td align='right'>Gain:</td><td >" +gain+"</td></tr>"
                    + "<tr><td align='right'>Loss:</td><td >" +loss+"</td></tr>"
                    + "<tr><td align='right'>TLGI:</td><td >" +tlgi+"</td></tr>"
                    + (plat == null ? "" : "<tr><td align='right'>Platform:</td><td>"+plat+"</td></tr>")
                    + (ref == null ? "" : "<tr><td align='right'>Reference:</td><td><a href='"+DGVSimilarity.hyperlink(pubMed)+"'>"+ref+"</a></td></tr>")
                    + (sampleSize == null ? "" : "<tr><td align='right'>Sample Size:</td><td><div width='300'>"+sampleSize+"</div></td></tr>")
                    + "</table></body></html>");
        }

        // Returned when the track is closed, no strings are loaded, or the index is negative.
        return null;
    }

    private String getString(RegionData rd, String key) {
        String val = (String) rd.map.get(key);
        return (val != null) ? val : "";
    }
    private int getInt(RegionData rd, String key) {
        String stringVal = (String) rd.map.get(key);
        try {
            // A missing or non-numeric value yields 0 rather than an exception.
            return Integer.parseInt(stringVal);
        } catch(NumberFormatException nfe) {
            return 0;
        }
    }
    @Override
    public String getToolTipText(int i) {

        ValuedRegion<RegionData> valuedRegion = strings.get(i);
        RegionData rd = valuedRegion.getValue();
        // Tooltip text is the decoder's variation id and reference, joined by " - ".
        return decoder.getVariationId(i) + " - " + decoder.getReference(i);
    }
}
