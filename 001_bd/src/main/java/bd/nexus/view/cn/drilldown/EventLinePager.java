/*
 * Pages the lines of an event in fixed blocks of 40 lines, showing up to 20 page labels. startLine
 * and endLine are zero-based and inclusive, recomputed when a page is selected, after which
 * subclasses react through pageChanged.
 */
package bd.nexus.view.cn.drilldown;

import bd.uiutil.components.PagingControl;

/**
 * A page control over line numbers of an event.
 * <p>
 *   {@link #startLine}
 *   {@link #endLine}
 */
public abstract class EventLinePager extends PagingControl
{
  private static final int ROWS_PER_PAGE = 40;
  private static final int PAGING_LABELS = 20;

  private int lineCount;
  private int startLine;
  private int endLine;

  EventLinePager( int lineCount )
  {
    super( numberOfPages( lineCount ), PAGING_LABELS );
    this.lineCount = lineCount;
    this.startLine = 0;
    // With 25 lines the first page spans 0 to 24; with no lines endLine becomes -1, an empty
    // range.
    this.endLine = Math.min( ROWS_PER_PAGE, lineCount ) - 1;
  }

  @Override
  public void pageSelected( int pageNbr )
  {
    // Page numbers start at 1: page 3 of 100 lines gives start 80 and end min(99, 119) = 99.
    startLine = ( pageNbr - 1 ) * ROWS_PER_PAGE;
    endLine = Math.min( lineCount - 1, startLine + ( ROWS_PER_PAGE - 1 ) );
    pageChanged();
  }

  void updateLineCount( int nr )
  {
    this.lineCount = nr;
    updatePageCount( numberOfPages( nr ) );
  }

  void selectPageOfRow( int row )
  {
    // Row 40 falls on page 2, since rows 0 to 39 make up page 1.
    int pageNumber = row / ROWS_PER_PAGE + 1;
    this.setCurrentPage( pageNumber );
  }

  int getStartLine()
  {
    return startLine;
  }

  int getEndLine()
  {
    return endLine;
  }

  /**
   * Called when the selected page changes.
   */
  protected abstract void pageChanged();

  private static int numberOfPages( int numberOfLines )
  {
    // Rounds up: 81 lines give (81 + 39) / 40 = 3 pages, and zero lines give zero pages.
    return numberOfLines == 0 ? 0 : ( ( numberOfLines + ROWS_PER_PAGE - 1 ) / ROWS_PER_PAGE );
  }

}
