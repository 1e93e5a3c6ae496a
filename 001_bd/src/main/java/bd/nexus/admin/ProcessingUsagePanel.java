/*
 * Shows processing usage records in a sortable, striped table and exports them to a text file
 * whose first line carries a checksum of the rest. refresh() loads all records from the UsageAPI
 * into the table model. The Export button writes the table as currently displayed, prefixed by "#
 * " and a SHA-1 digest computed over a shared nonce followed by the content. checkFile(), also
 * reachable through main, reads such a file back, recomputes the digest over the lines after the
 * header and reports whether the two match. Both directions use getFileChecksum, so they agree
 * when they hash the same bytes.
 */
package bd.nexus.admin;

import bd.dbentities.core.UsageAPI;
import bd.dbentities.core.UsageAPI$;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.WYSIWYGTableExporter;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import legacy.bd.ui.BrowserControl;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jfree.ui.DateCellRenderer;

public class ProcessingUsagePanel extends JPanel {

	private final static String[] COLUMN_NAMES = {"Sample","Started","Duration","User",
			"Sample Class","Operation"};

	/**
	 * Column indexes into COLUMN_NAMES and into each row of the usage array; START also selects
	 * date rendering in the model.
	 */
	private final static int SMP = 0;

	private final static int START = 1;

	private final static int DUR = 2;

	private final static int USER = 3;

	private final static int ARR = 4;

	private final static int REPR = 5;

	private UsageAPI usageApi;

	private ProcessingUsageTableModel tableModel;

	private JXTable table;

	public ProcessingUsagePanel(UsageAPI usageApi){
		this.usageApi = usageApi;
		
		initComponents();
	}

	/**
	 * Feeds the nonce to the digest before the stream, so the result depends on both. It reads in
	 * 1024-byte chunks until read returns -1, closes the stream and returns lowercase hex; with
	 * SHA-1 the 20 digest bytes become 40 characters.
	 */
	private static String getFileChecksum(byte[] nonce,MessageDigest digest,InputStream stream) throws IOException
    {
        //Create byte array to read data in chunks
        //For every chunk read, update the digest 
        int bytesCount = 0;
        
        digest.update(nonce,0,nonce.length);

        byte[] byteArray = new byte[1024];
        while ((bytesCount = stream.read(byteArray)) != -1) {
            digest.update(byteArray, 0, bytesCount);
        }; 
         
        //close the stream; We don't need it now.
        stream.close();
         
        //Get the hash's bytes 
        byte[] bytes = digest.digest();
         
        //Convert it to hexadecimal format
        StringBuilder sb = new StringBuilder();

        for(int i=0; i< bytes.length ;i++)
        {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: byte
            // 0x0a gives 10 + 256 = 266, then "10a", then "0a"; byte -1 masks to 255, then 511,
            // "1ff" and "ff".
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
         
        //return complete hash
        return sb.toString();
    }

	/**
	 * Standalone entry point that runs the file check on the Swing event thread.
	 */
	public static void main(String[] args){
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				checkFile();
			}
			
		});

	}

	/**
	 * Validates an exported file: the header must start with "# " and the remaining lines must
	 * hash to the value after it. A missing header, a mismatch or an exception each set the
	 * reason, and no reason means the file is valid.
	 */
	public static void checkFile(){
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("Text files (.txt)", "txt"));
		int result = chooser.showOpenDialog(null);
		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			String reason = null;
			try {
				BufferedReader reader = new BufferedReader(new FileReader(selectedFile));

				String header = reader.readLine();
				if (header != null && header.startsWith("# ")){
					String checksum = header.substring(2).trim();
					StringWriter writer = new StringWriter();

					String line;
					// readLine strips line terminators, so each line is ended again with "\n"
					// before hashing.
					while((line =reader.readLine()) != null){
						writer.write(line);
						writer.write("\n");
					}

					// Uses the same nonce, algorithm and UTF-8 encoding as exportToFile, which is
					// what makes the two digests comparable.
					String actual = getFileChecksum(UsageAPI$.MODULE$.CHECKSUM_NONCE().getBytes("UTF-8"),MessageDigest.getInstance("SHA-1"),new ByteArrayInputStream(writer.toString().getBytes("UTF-8")));

					if(!actual.equals(checksum)){
						reason = "File is invalid due to checksum mismatch";
					}
				}else{
					reason = "Header is missing";
				}

			} catch (IOException e) {
				reason = "File is invalid due to exception: " + e;
			} catch (NoSuchAlgorithmException e) {
				reason = "File is invalid due to exception: " +e;
			}

			String message = reason == null ? "File is valid" : reason;

			JOptionPane.showMessageDialog(null,
					message, "", reason!=null?JOptionPane.ERROR_MESSAGE:JOptionPane.PLAIN_MESSAGE);

		}

	}
	private void initComponents() {

		setLayout(new MigLayout());

		JPanel buttonPanel = new JPanel(new FlowLayout());
		JButton exportButton = new JButton(new AbstractAction("Export") {

			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new FileNameExtensionFilter("Text files (.txt)", "txt"));
				// The suggested file name embeds the current date as weekday-month-day-year.
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-MMM-d-yyyy");
				String dateStr = dateFormat.format(Calendar.getInstance().getTime());
				chooser.setSelectedFile(new File("Processing-Usage-"+dateStr+".txt"));
				int result = chooser.showSaveDialog(getTopLevelAncestor());
				if(result == JFileChooser.APPROVE_OPTION){
					File selectedFile = chooser.getSelectedFile();
					if (selectedFile.exists()) {
						int override = JOptionPane.showConfirmDialog(getTopLevelAncestor(), "File already exists do you want to overwrite it?","Warning",JOptionPane.YES_NO_OPTION);
						// Any answer other than Yes, including closing the dialog, cancels the
						// export.
						if (override != JOptionPane.YES_OPTION) {
							return;
						}
					}
					exportToFile(selectedFile);
				}

			}

		});
		buttonPanel.add(exportButton);
		add(buttonPanel,"cell 0 1, align right");



		tableModel = new ProcessingUsageTableModel(new Object[][] {});
		table = new JXTable(tableModel);
		table.setDefaultRenderer(Date.class, new DateCellRenderer(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM,Locale.US)));
		table.addHighlighter(HighlighterFactory.createAlternateStriping());
		// Column 1 is Started, so the newest usage appears first.
		table.setSortOrder(1, SortOrder.DESCENDING);

		JScrollPane scrollPane = new JScrollPane(table,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// The oversized preferred viewport lets the scroll pane fill all the space that the "grow"
		// constraint gives it.
		table.setPreferredScrollableViewportSize(new Dimension(10000,10000));

		add(scrollPane,"cell 0 0, grow");

	}

	/**
	 * The table snapshot is taken before the worker starts, in the rows and order the user
	 * currently sees. An IOException there is rethrown as CompletionException before any file is
	 * written. The wait cursor set first is restored in use or in failed.
	 */
	private void exportToFile(final File selectedFile) {
		getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		final StringWriter stringWriter = new StringWriter();
		final WYSIWYGTableExporter exporter = new WYSIWYGTableExporter(this.table);
		try {
			exporter.writeTableAsYouSee(stringWriter);
		} catch (IOException ioe) {
			throw new CompletionException(ioe);
		}

		new BdProgresslessWorker<String>() {

			@Override
			protected String build() {
				try{
					Writer fileWriter = new BufferedWriter(new FileWriter(selectedFile));
					fileWriter.append("# ");
					fileWriter.append(getFileChecksum(UsageAPI$.MODULE$.CHECKSUM_NONCE().getBytes("UTF-8"),
							MessageDigest.getInstance("SHA-1"),new ByteArrayInputStream(stringWriter.toString().getBytes("UTF-8"))));
					fileWriter.append("\n");

					fileWriter.append(stringWriter.toString());
					fileWriter.close();
				}catch(NoSuchAlgorithmException e){
					return "Internal Error "+ e.getMessage();
				}catch(IOException e){
					return e.getMessage();
				}

				return null;
			}

			@Override
			protected void use(String reason) {
				getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
				if(reason!=null){
					throw new CompletionException(reason);
				}
				try {
					BrowserControl.displayURL(new File(selectedFile.getCanonicalPath()).toURI().toString());
				} catch (IOException e) {
					throw new CompletionException(e);
				}
			}

			@Override
			protected void failed(RuntimeException error) {
				getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
			}


		}.start();

	}

	public void refresh() {

		// Loads every usage record through usageApi and swaps the whole array into the model. It
		// then fires a full data change so the table redraws, and packs the columns to fit the new
		// contents.
		new BdProgresslessWorker<Object[][]>(){

			@Override
			protected Object[][] build() {
				return usageApi.allRecordsAsArray();
			}

			@Override
			protected void use(Object[][] tableData) {
				tableModel.usageValues = tableData;
				tableModel.fireTableDataChanged();
				table.packAll();
			}

		}.start();



	}

	/**
	 * Read-only model over a row array in which each row must hold at least six values in
	 * COLUMN_NAMES order. It starts empty, so the table shows no rows until refresh() completes.
	 */
	private class ProcessingUsageTableModel extends AbstractTableModel{

		private Object[][] usageValues;


		private ProcessingUsageTableModel(Object[][] tableData) {
			usageValues = tableData;
		}

		@Override
		public int getRowCount() {
			return usageValues.length;
		}

		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}


		@Override
		public String getColumnName(int col) {
			return COLUMN_NAMES[col];
		}

		@Override
		public Class getColumnClass(int col){
			// Declaring START as Date routes that column to the DateCellRenderer installed in
			// initComponents; every other column is reported as String.
			return col == START ? Date.class : String.class;
		}

		@Override
		public Object getValueAt(int row, int col) {
			return usageValues[row][col];
		}

	}

}
