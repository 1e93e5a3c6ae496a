/*
 * Builds HTML anchor markup for the sample factors whose values are shown as links, and opens
 * matching web pages in the system browser. The render methods turn each reference id or phenotype
 * entry into a styled anchor and join the results into one string. The go-to methods append an id
 * to a fixed URL prefix and hand it to the desktop browser.
 */
package bd.nexus;

import bd.domainentities.core.Sample;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.stream.Collectors;

import legacy.bd.util.CompletionException;

public class HomePanelWebLinks {

    static final String PMID = "PMID";
    static final String HP = "HP";
    public static final String PUBMED_URL_PREFIX = "https://www.ncbi.nlm.nih.gov/pubmed/";
    private static final String HP_URL_PREFIX = "http://monarchinitiative.org/phenotype/HP:";

    /**
     * True only for the two factor names whose values are rendered as links here; factorName must
     * be non-null because equals is called on it.
     */
    static boolean isWebLinkedFactor(String factorName) {
        return (factorName.equals(Sample.PHENOTYPES()) || factorName.equals(Sample.REFERENCES()));
    }

    /**
     * The input is split on commas and the spaces around them, so "123,456" and "123, 456" both
     * give two links.
     */
    static String renderReferenceLinks(String referencesValue) {
        String[] ids = referencesValue.split("\\s*,\\s*");
        return Arrays.stream(ids).map(HomePanelWebLinks::generateReferenceLink).collect(Collectors.joining(", "));
    }

    private static String generateReferenceLink(String id) {
        // The href and the link text both hold the prefixed id, so id "123" yields href and text
        // "PMID:123".
        String prefixedId = PMID + ":" + id;
        StringBuilder linkBuilder = new StringBuilder("<a style='color:#365f91;font-weight:bold;' href='");
        linkBuilder.append(prefixedId)
                .append("'>")
                .append(prefixedId)
                .append("</a>");
        return linkBuilder.toString();
    }

    /**
     * Joins with a bare comma, unlike reference links, which use comma and space; an empty array
     * gives an empty string.
     */
    static String renderPhenotypes(SampleDisplayInfo.PhenotypeInfo[] phenotypes) {
        return Arrays.stream(phenotypes)
                .map(HomePanelWebLinks::generatePhenotypeLink)
                .collect(Collectors.joining(","));
    }

    private static String generatePhenotypeLink(SampleDisplayInfo.PhenotypeInfo item) {
        StringBuilder hpoLinkBuilder = new StringBuilder("<a style='color:#365f91;font-weight:bold;' href='");
        hpoLinkBuilder.append(item.id)
                .append("'>");

        // An empty label falls back to the id as link text, and label must be non-null; with label
        // "X" and expressivity 2 the text reads "X (Weight=2)".
        if (!item.label.isEmpty()) {
            hpoLinkBuilder.append(item.label);
        } else {
            hpoLinkBuilder.append(item.id);
        }
        hpoLinkBuilder.append(" ")
                .append("(")
                .append("Weight")
                .append("=")
                .append(item.expressivity)
                .append(")");
        return hpoLinkBuilder.append("</a>").toString();
    }

    static void goToPmId(String pmId) {
        browse(PUBMED_URL_PREFIX + pmId);
    }

    static void gotoPhenotype(String idNum) {
        browse(HP_URL_PREFIX + idNum);
    }

    /**
     * Checked URI and I/O failures are rethrown unchecked as CompletionException, so callers need
     * no try block.
     */
    private static void browse(String link) {
        try {
            Desktop.getDesktop().browse(new URI(link));
        } catch (URISyntaxException | IOException ex) {
            throw new CompletionException(ex);
        }
    }
}
