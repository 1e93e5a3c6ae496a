/*
 * Combines several Swing file chooser filters into one: a file passes when any filter passes, and
 * the description joins the filters' descriptions with commas.
 */
package bd.common.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter accepting what any of its filters accepts; its description joins
 * theirs.
 */
public class CombinedFileFilter extends FileFilter {

    private final FileFilter[] filters;

    public CombinedFileFilter(FileFilter[] filters) {
        // Copied so that later changes to the caller's array leave this filter as it was built.
        this.filters = filters.clone();
    }

    @Override
    public boolean accept(File f) {
        // Stops at the first filter that accepts the file; with no filters nothing is accepted.
        for (FileFilter filter : filters) {
            if (filter.accept(f)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        for (FileFilter filter : filters) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(filter.getDescription());
        }
        return sb.toString();
    }
}
