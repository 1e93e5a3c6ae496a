package bd.nexus;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The home page's PubMed links (HomePanelWebLinks.renderReferenceLinks), each href read as
 * NewHomePanel's link listener reads it (a URI whose PMID scheme goes to goToPmId).
 */
public class HomePanelWebLinksTest {

    @Test
    public void referencesTypedWithSpacesGiveOnePubMedLinkEach() throws Exception {
        // A space follows the comma; if it stayed in the href, new URI would throw on the space.
        Matcher href = Pattern.compile("href='([^']*)'").matcher(HomePanelWebLinks.renderReferenceLinks("11111111, 22222222"));
        List<String> ids = new ArrayList<>();
        while (href.find()) {
            URI uri = new URI(href.group(1));
            assertEquals("PMID", uri.getScheme());
            // The scheme-specific part is the PubMed id itself.
            ids.add(uri.getSchemeSpecificPart());
        }
        assertEquals(Arrays.asList("11111111", "22222222"), ids);
    }
}
