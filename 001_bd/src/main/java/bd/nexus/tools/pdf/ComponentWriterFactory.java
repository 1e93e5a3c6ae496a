/*
 * Delegates writer creation to the PDFBox-based writer and reports a flag, fixed at true, saying
 * whether reports are enabled.
 */
package bd.nexus.tools.pdf;

import java.io.OutputStream;

public class ComponentWriterFactory {
	private static boolean enableReports = true;

    public static final ComponentWriter createWriter(String header, OutputStream fout, int xmargin, int ymargin) {
    	return PDBoxComponentWriter.createWriter(header, fout, xmargin, ymargin);
    }
	public static boolean reportsEnabled() {
		return enableReports;
	}

}
