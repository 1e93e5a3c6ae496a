package legacy.bd.ui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import legacy.bd.util.CompletionException;
import legacy.bd.util.SystemUtil;

/**
 * Opens a web address or a local file in the desktop's browser or viewer.
 */
public class BrowserControl
{
    /**
     * Shows url in the system browser. A string without a scheme (or with a one-letter "scheme",
     * a Windows drive) is taken as a local file path and opened with its default application.
     */
    public static void displayURL(String url)
    {
        // Every failure below, including a path or address that cannot be turned into a URI,
        // surfaces as a CompletionException naming the address.
        try
        {
            URI uri = toUri(url);
            if (Desktop.isDesktopSupported())
            {
                Desktop desktop = Desktop.getDesktop();
                // A file URI is opened with its default application instead of being browsed; new
                // File(uri) needs the file scheme this test ensures.
                if ("file".equalsIgnoreCase(uri.getScheme()) && desktop.isSupported(Desktop.Action.OPEN))
                {
                    desktop.open(new File(uri));
                    return;
                }
                if (desktop.isSupported(Desktop.Action.BROWSE))
                {
                    desktop.browse(uri);
                    return;
                }
            }
            // No desktop integration: hand the address to the platform's opener.
            String target = uri.toString();
            String[] cmd;
            if (SystemUtil.isWindowsPlatform())
                cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", target};
            else if (SystemUtil.isMacPlatform())
                cmd = new String[] {"open", target};
            else
                cmd = new String[] {"xdg-open", target};
            Runtime.getRuntime().exec(cmd);
        }
        catch (IOException | URISyntaxException | IllegalArgumentException e)
        {
            throw new CompletionException("Could not open " + url + "\n" + e.getMessage());
        }
    }

    private static URI toUri(String url) throws URISyntaxException
    {
        int colon = url.indexOf(':');
        boolean hasScheme = colon > 1 && url.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*");
        if (!hasScheme)
            return new File(url).getAbsoluteFile().toURI();
        // Encoded first because new URI refuses spaces and other characters a URI may not hold.
        return new URI(quoteIllegal(url));
    }

    /** Percent-encodes the characters a URI may not hold (spaces, '|', '>', non-ASCII...). */
    private static String quoteIllegal(String url)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8))
        {
            // Masking turns the signed byte into 0..255; each UTF-8 byte of a non-ASCII character
            // becomes one escape, so "é" gives "%C3%A9".
            char c = (char) (b & 0xff);
            // '%' is kept so escapes already in the address are not encoded a second time.
            if (c < 0x80 && (Character.isLetterOrDigit(c) || "-._~:/?#[]@!$&'()*+,;=%".indexOf(c) >= 0))
                sb.append(c);
            else
                sb.append('%').append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
