/*
 * Lets callers change the header text a writer uses.
 */
package bd.nexus.tools.pdf;

public interface HeaderFooter {
    public void setHeaderText(String txt);
}
