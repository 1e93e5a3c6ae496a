package bd.nexus.view.cn.drilldown.variantdetails;

import bd.domainentities.core.UserPreferences;
import bd.uiutil.UIShapes;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.input.MouseButton;

import legacy.bd.ui.BrowserControl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class has all the logic to open (or provide links to open) URLs on the Mastermind website
 * when the button attached to this class is clicked.
 *
 */
class MastermindLinker {
    /**
     * Mutation links append "gene:hgvs", so a gene of "BRAF" and hgvsp "p.V600E" give
     * "...&mutation=BRAF:p.V600E".
     */
    private static final String BASE_MUTATION_URL = "https://mastermind.genomenon.com/detail?ref=REFERRER_ID&mutation=";
    private static final String BASE_GENE_URL = "https://mastermind.genomenon.com/detail?ref=REFERRER_ID&gene=";
    /**
     * These three strings are both the stored preference values and the switch labels in
     * showDefaultUrl, so changing one changes what saved preferences match.
     */
    private static final String HGVSP = "mastermind_hgvsp";
    private static final String HGVSC = "mastermind_hgvsc";
    private static final String GENE = "mastermind_gene";

    private final String hgvsp;
    private final String hgvsc;
    private final String gene;

    private final Button button;

    /**
     * Null inputs become empty strings so the validity checks and URL builders never see null; any
     * non-null value is used through its toString.
     */
    MastermindLinker(Object hgvspVal, Object hgvscVal, Object hgncVal) {
        this.hgvsp = hgvspVal == null ? "" : hgvspVal.toString();
        this.hgvsc = hgvscVal == null ? "" : hgvscVal.toString();
        this.gene = hgncVal == null ? "" : hgncVal.toString();

        this.button = new Button();
        button.setBackground(null);
        button.setGraphic(UIShapes.getFxGroup("mastermind"));
        button.setPadding(new Insets(0, 10, -20, 0));
        // The preference is read on every click rather than once, so a choice made from the menu
        // takes effect on the next left-click.
        button.setOnMouseClicked(event -> {
            String defaultQuery = UserPreferences.get(UserPreferences.DEFAULT_MASTERMIND_QUERY(), HGVSP);
            if (event.getButton() == MouseButton.PRIMARY) {
                // A left-click will send the user to the Mastermind site for the default query option.
                showDefaultUrl(defaultQuery);
            } else {
                // A right-click will bring up a small menu that allows the user to change the query option.
                getQueryMenu(defaultQuery).show(button, event.getScreenX(), event.getScreenY());
            }
        });
    }

    Button getButton() {
        return button;
    }

    /**
     * Look up the URL for this object's default query type, then display that URL.
     *
     * @param defaultQuery Default query setting
     */
    private void showDefaultUrl(String defaultQuery) {
        // Nothing is opened when no field is valid; the click is silently ignored.
        String url = null;  // null means no valid URL was found.

        // Generate the URL for the requested query type, but make sure the element is valid. If the applicable
        // field is invalid for the default query type, then show the URL for the next query type that is valid.
        switch (defaultQuery) {
            // The HGVSP and HGVSC cases fall back to the first valid field in hgvsp, hgvsc, gene
            // order, so the fallback may return the same kind of link that was just rejected as
            // invalid.
            case HGVSP:
                if (hgvspIsValid()) {
                    url = getHgvspUrl();
                } else url = getFirstValidUrlOrNull();
                break;
            case HGVSC:
                if (hgvscIsValid()) {
                    url = getHgvscUrl();
                } else url = getFirstValidUrlOrNull();
                break;
            // The GENE case has no fallback, and a stored preference matching no case also leaves
            // url null, so nothing opens.
            case GENE:
                if (geneIsValid()) url = getGeneUrl();
        }

        if (url != null) {
            BrowserControl.displayURL(url);
        }
    }

    /**
     * Find the first valid URL, starting with the hgvsp element, then the hgvsc, then the gene value.
     *
     * @return The valid URL, or null if no field is valid.
     */
    private String getFirstValidUrlOrNull() {
        String url = null;
        if (hgvspIsValid()) {
            url = getHgvspUrl();
        } else if (hgvscIsValid()) {
            url = getHgvscUrl();
        } else if (geneIsValid()) {
            url = getGeneUrl();
        }

        return url;
    }

    /**
     * Create a small menu with toggle buttons that allow the user to switch the default URL query type.
     *
     * @param defaultQuery Default query setting
     * @return The menu with toggle buttons.
     */
    private ContextMenu getQueryMenu(String defaultQuery) {
        // If no field is valid the menu is empty.
        ContextMenu menu = new ContextMenu();

        // When selecting an option, execute a query for the selected query option and set this option as the
        // new default query. Ensure that the applicable field for the option is valid before adding it to the menu.
        // Only show default query options for valid fields.
        if (hgvspIsValid()) {
            menu.getItems().add(createMenuItem(hgvsp, getHgvspUrl(), HGVSP, defaultQuery));
        }
        if (hgvscIsValid()) {
            menu.getItems().add(createMenuItem(hgvsc, getHgvscUrl(), HGVSC, defaultQuery));
        }
        if (geneIsValid()) {
            menu.getItems().add(createMenuItem(gene, getGeneUrl(), GENE, defaultQuery));
        }

        return menu;
    }

    /**
     * Create and return a toggle button that allows the user to specify the default URL query type.
     * Upon selection, the user will execute a query for that query type, and the query type for
     * the specific toggle button will be set as the new default query type.
     *
     * @param text The text to display for the button
     * @param url The URL to use when the button is clicked.
     * @param pref The preference value for the default query.
     * @param defaultQuery The default query type.
     * @return The toggle button.
     */
    private RadioMenuItem createMenuItem(String text, String url, String pref, String defaultQuery) {
        RadioMenuItem menuItem = new RadioMenuItem(text);
        // Choosing an item both opens its link and saves its type as the new default.
        menuItem.setOnAction(event -> {
            BrowserControl.displayURL(url);
            UserPreferences.add(UserPreferences.DEFAULT_MASTERMIND_QUERY(), pref);
        });

        // defaultQuery is never null here because the preference lookup supplies HGVSP as its
        // default.
        if (defaultQuery.equals(pref)) {
            menuItem.setSelected(true);
        }

        return menuItem;
    }

    private boolean hgvspIsValid() {
        // Only protein notation beginning with "p." counts; the coding and gene fields just need
        // to be non-empty.
        return hgvsp.startsWith("p.");
    }

    private boolean hgvscIsValid() {
        return !hgvsc.isEmpty();
    }

    private boolean geneIsValid() {
        return !gene.isEmpty();
    }

    private String getHgvspUrl() {
        // The gene is prefixed even when empty, which gives a link such as
        // "...&mutation=:p.V600E".
        return BASE_MUTATION_URL + gene + ":" + encode(hgvsp);
    }

    private String getHgvscUrl() {
        return BASE_MUTATION_URL + gene + ":" + encode(hgvsc);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String getGeneUrl() {
        return BASE_GENE_URL + gene;
    }
}
