/*
 * Shows page numbers as HTML links in a read-only editor pane, with at most maxPageLinks numbers
 * visible at once and arrow links to move to the previous or next block of pages. The state is
 * totalPages, currentPage and firstLink, the first number in the visible block. Both
 * setCurrentPage and a clicked link update this state, rebuild the HTML and then call the
 * subclass's pageSelected with the new page. Nothing is shown when there is only one page or none.
 */
package bd.uiutil.components;

import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import legacy.bd.ui.ResourceLoader;

public abstract class PagingControl {
    private static final URL PAGE_BACK = ResourceLoader.url("page_back.png");
    private static final URL PAGE_FWD = ResourceLoader.url("page_fwd.png");
    private static final String BACK_LINK = "back";
    private static final String FWD_LINK = "fwd";

    private int totalPages;
    private int currentPage;
    private int firstLink;
    private int maxPageLinks;    // maximum number of page links displayed at once

    private final JEditorPane pagingPanel = new JEditorPane();

    public PagingControl(int pageCount, int maxPageLinks) {
        totalPages = pageCount;
        pagingPanel.setContentType("text/html");
        pagingPanel.setEditable(false);
        pagingPanel.setBorder(new EmptyBorder(2, 10, 2, 10));
        pagingPanel.setText("");
        pagingPanel.addHyperlinkListener(hyperlinkListener);
        this.maxPageLinks = maxPageLinks;
        update();
    }

    /**
     * Changing the count always returns to page 1, and that also notifies pageSelected.
     */
    protected void updatePageCount(int cnt) {
        totalPages = cnt;
        setCurrentPage(1);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public abstract void pageSelected(int page);

    public JComponent getPagingPane() {
        return pagingPanel;
    }

    public void setCurrentPage(int current) {
        currentPage = current;
        // Rounds down to the start of the block that contains the page; with maxPageLinks 10, page
        // 23 gives (22 / 10) * 10 + 1 = 21, so the block is 21 to 30.
        firstLink = ((current - 1) / maxPageLinks) * maxPageLinks + 1;
        update();
        pageSelected(current);
    }

    private void update() {
        pagingPanel.setText((totalPages > 1) ? getViewContent() : "");
    }

    private String getViewContent() {
        StringBuilder text = new StringBuilder("<html><body><table style='font-family:Calibri; font-size:13pt;'><tr>");
        int start = firstLink;
        // Since firstLink is always k * maxPageLinks + 1, the back arrow appears for every block
        // except the first.
        if (start > maxPageLinks) {
            text.append("<td><a href='").append(BACK_LINK).append("'><img border='0' align='middle' src='").append(PAGE_BACK).append("'/></a></td>");
        }
        for (int i = start; i <= totalPages; i++) {
            // The arrow takes the place of the link after the last one in the block, and only if
            // more pages exist. With 10 links, start 21 and 35 pages, pages 21 to 30 are shown and
            // page 31 becomes the forward arrow; with 30 pages the loop ends without an arrow.
            if (i - start == maxPageLinks && i <= totalPages) {
                text.append("<td><a href='").append(FWD_LINK).append("'><img border='0' align='middle' src='").append(PAGE_FWD).append("'/></a></td>");
                break;
            }
            text.append("<td>");
            // The current page is plain grey text, not a link.
            if (i == currentPage) {
                text.append("<span style='color:gray'>").append(i).append("</span>");
            } else {
                text.append("<a style='color:#365f91;font-weight:bold' href='").append(i).append("'>").append(i).append("</a>");
            }
            text.append("</td>");
        }
        text.append("</tr></table></body></html>");
        return text.toString();
    }

    private HyperlinkListener hyperlinkListener = new HyperlinkListener() {
        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // The raw href text is read because these hrefs ("back", "fwd" or a page number)
                // are not full URLs.
                String link = e.getDescription();
                if (BACK_LINK.equals(link)) {
                    // Back moves one block earlier and selects that block's last page, e.g. from
                    // firstLink 21 to 11 with page 20; forward moves one block later and selects
                    // its first page.
                    firstLink -= maxPageLinks;
                    currentPage = firstLink + maxPageLinks -1;
                } else if (FWD_LINK.equals(link)) {
                    firstLink += maxPageLinks;
                    currentPage = firstLink;
                } else {
                    currentPage = Integer.parseInt(link);
                }
                update();
                pageSelected(currentPage);
            }
        }
    };
}
