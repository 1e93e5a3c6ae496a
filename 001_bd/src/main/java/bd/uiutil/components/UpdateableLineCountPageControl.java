package bd.uiutil.components;

/**
 * Paging control whose page count is derived from a line count, with a fixed number of lines per
 * page.
 */
public abstract class UpdateableLineCountPageControl extends PagingControl {

    private final int rowsPerPage;
    private boolean initialSelection;

    public UpdateableLineCountPageControl(){
         // 20 rows per page and 10 paging labels.
         this(20, 10);
    }

    /**
     * Creates the control with no pages; the line count is set later through updateLineCount.
     *
     * @param rowsPerPage the number of lines presented in the viewing component on each on-screen "page"
     */
    public UpdateableLineCountPageControl(int rowsPerPage, int pagingLabels){
        super(0, pagingLabels);
        this.rowsPerPage = rowsPerPage;
        initialSelection = true;
    }

    protected abstract void pageChanged();


    public void pageSelected(int pageNumber) {
        // the first selection after a line count update is not reported
        if(!initialSelection){
            pageChanged();
        }
        else{
            initialSelection = false;
        }
    }

    public void updateLineCount(int sampleCount){
        // Set before updatePageCount, so a pageSelected triggered by the update is swallowed
        // instead of reported.
        initialSelection = true;
        // Ceiling division. For example, 45 lines at 20 rows gives 3 pages, and 0 lines gives no
        // pages.
        int numberOfPages = sampleCount == 0? 0 : (sampleCount + rowsPerPage - 1) / rowsPerPage;
        updatePageCount(numberOfPages);
    }

}
