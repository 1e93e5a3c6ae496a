package bd.nexus.view.cn.aggview;

import bd.nexus.NewHomePanel;
import bd.uiutil.UIResources;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import legacy.bd.cgh.model.OrganismInfo;

/** Panel for aggregate overview of multiple samples */
public class AggViewTabPanel extends JPanel
{
    /** Maximum number of samples permitted for an aggregate view */
    public static final int MAX_SAMPLES = 1000;

    /** The primary panel of content for the aggregate view */
    private final AggViewMasterPanel masterPanel;

    /** Some constants for the panel card layout */
    private static final String LOADING_PANEL_KEY = "loading";
    /**
     * These keys name the CardLayout cards; the panel starts on the loading card because that card
     * is added first.
     */
    private static final String MESSAGE_PANEL_KEY = "message";
    private static final String MASTER_PANEL_KEY = "master";

    /** For choosing different "versions" of the panel */
    private final CardLayout cardLayout;

    /** For showing progress while loading */
    private final JProgressBar progressBar;

    /** The number of samples to be loaded */
    private final int nSamples;

    /** For setting messages on the panel */
    private final JTextPane messageTextPane;

    /** If true, the AggViewSampleLoader must stop immediately */
    public volatile boolean isAlreadyClosed = false;

    /** Constructor -- just gets set up to start loading the samples */
    public AggViewTabPanel(NewHomePanel homePanel, int nSamples)
    {
        this.masterPanel = new AggViewMasterPanel(homePanel);
        this.nSamples = nSamples;

        cardLayout = new CardLayout();
        setLayout(cardLayout);

        ImageIcon loadingIcon = UIResources.loadIcon("loading.gif");
        JLabel loadingLabel = new JLabel(loadingIcon);
        loadingLabel.setAlignmentX(0.5f);

        // The bar's maximum is nSamples, so it fills when every sample has been loaded; for 250
        // samples after 10 loaded it reads "10 / 250 samples".
        progressBar = new JProgressBar(0, nSamples);
        progressBar.setStringPainted(true);
        // The width is capped at 200 while the height is left unbounded, so BoxLayout does not
        // stretch the bar across the panel.
        progressBar.setMaximumSize(new Dimension(200, Integer.MAX_VALUE));
        progressBar.setAlignmentX(0.5f);

        JPanel loadingPanel = new JPanel();
        loadingPanel.setLayout(new BoxLayout(loadingPanel, BoxLayout.PAGE_AXIS));
        // A vertical glue filler above and below the content keeps the icon and bar centred
        // vertically.
        loadingPanel.add(new Box.Filler(DIM_ZERO, DIM_VMAX, DIM_VMAX));
        loadingPanel.add(loadingLabel);
        loadingPanel.add(progressBar);
        loadingPanel.add(new Box.Filler(DIM_ZERO, DIM_VMAX, DIM_VMAX));
        loadingPanel.setBackground(Color.WHITE);
        loadingPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        add(loadingPanel, LOADING_PANEL_KEY);

        messageTextPane = new JTextPane();
        messageTextPane.setEditable(false);
        JScrollPane messageScrollPane = new JScrollPane(messageTextPane);
        add(messageScrollPane, MESSAGE_PANEL_KEY);

        add(masterPanel, MASTER_PANEL_KEY);
    }

    /** Get title for the tab built for this panel */
    public String getPanelTitle() { return "MultiSample"; }

    void incrementProgress(int increment)
    {
        // The value is taken from the bar itself, so repeated increments add up without a separate
        // counter.
        int value = progressBar.getValue() + increment;
        progressBar.setValue(value);
        progressBar.setString(String.format("%d / %d samples", value, nSamples));
    }

    /** The AggViewSampleLoader calls this to set the message in the panel. */
    void setMessage(String contentType, String message)
    {
        // The content type must be set before the text, or the HTML markup would be shown as plain
        // text.
        messageTextPane.setContentType(contentType);
        messageTextPane.setText(message);
        cardLayout.show(this, MESSAGE_PANEL_KEY);
    }

    /** The AggViewSampleLoader calls this to set the samples in the panel. */
    void setSamples(OrganismInfo organismInfo, List<AggViewSample> avSamples)
    {
        masterPanel.setSamples(organismInfo, avSamples);
        cardLayout.show(this, MASTER_PANEL_KEY);
    }

    /**
     * These are used by the constructor's fillers; static initialisation runs before any
     * constructor, so they are already set there.
     */
    private static final Dimension DIM_ZERO = new Dimension(0, 0);
    private static final Dimension DIM_VMAX = new Dimension(0, Integer.MAX_VALUE);
}
