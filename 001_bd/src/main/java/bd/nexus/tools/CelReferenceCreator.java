/*
 * Standalone Swing form that collects a CDF file, a list of CSV annotation files, a list of source
 * directories, an output directory and an output file name, then passes them to
 * CelReferenceCreatorCore.create on a background worker. Before the form is built, ref.log is
 * handed to FrameworkUtil.divertIO, and the failure message later points the user to that file.
 * Pressing Run hides the form and opens a status window whose text area is fed through a small
 * Progress implementation. On success it shows the path of the resulting file; on failure it shows
 * the error message. Closing either window ends the program.
 */
package bd.nexus.tools;

import bd.nexus.UIApplicationSetup;
import bd.nexus.io.affycel.CelReferenceCreatorCore;
import bd.uiutil.BdProgresslessWorker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileFilter;

import legacy.bd.framework.FrameworkUtil;
import legacy.bd.framework.Progress;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

public class CelReferenceCreator
{
	/**
	 * Builds and shows the form; no work is done until Run is pressed.
	 */
	public static void main(String[] args)
	{
		final JFrame frame = new JFrame();
		// Kept as a final local because the worker's failure message names it.
		final File logfile = new File("ref.log");
		FrameworkUtil.divertIO(logfile,"Cel Reference Creator",UIApplicationSetup.createMessageOutput());
		FrameworkUtil.registerAWTExceptionHandler();
		
		// One chooser is shared by the CDF, annotation and directory buttons. Each handler resets
		// multi-selection, selection mode and filter before opening it, since settings left by the
		// previous handler would otherwise still apply.
		final JFileChooser chooser = new JFileChooser();
		final JPanel p = new JPanel();
		// Three columns: the label and button columns do not shrink while the middle one grows;
		// rows 3 and 6 grow so the two lists take any extra height.
		MigLayout layout = new MigLayout("","[shrink 0][grow][shrink 0]","[][][][grow][][][grow][]");
		p.setLayout(layout);
		
		p.add(new JLabel("CDF File"));
		final JLabel cdfLabel = new JLabel("");
		// make border
		cdfLabel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		p.add(cdfLabel,"grow");
		JButton cdfButton = new JButton("...");
		cdfButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				chooser.setMultiSelectionEnabled(false);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setFileFilter(new FileFilter() {
					@Override public boolean accept(File pathname) {
						// Directories are accepted so the user can move into them; files must end
						// in .cdf, in any letter case.
						return pathname.isDirectory()||pathname.getName().toLowerCase().endsWith(".cdf");
					}
					@Override public String getDescription() {
						return "*.cdf";
					}
				});
				// On cancel the label keeps its previous path, which may still be empty.
				if(chooser.showOpenDialog(p)==JFileChooser.APPROVE_OPTION) {
					cdfLabel.setText(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		p.add(cdfButton,"growx,wrap");
		
		p.add(new JLabel("Annotation Files"));
		final JList annotList = new JList();
		final DefaultListModel annotListModel = new DefaultListModel();
		annotList.setModel(annotListModel);
		// span 1 3 makes the list cover one column over three rows, so the add and remove buttons
		// stack beside it in column 2.
		p.add(annotList,"span 1 3,grow");
		JButton annotAddButton = new JButton("add");
		annotAddButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				chooser.setMultiSelectionEnabled(true);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setFileFilter(new FileFilter() {
					@Override public boolean accept(File pathname) {
						return pathname.isDirectory()||pathname.getName().toLowerCase().endsWith(".csv");
					}
					@Override public String getDescription() {
						return "*.csv";
					}
				});
				if(chooser.showOpenDialog(p)==JFileChooser.APPROVE_OPTION) {
					for(File f : chooser.getSelectedFiles()) {
						annotListModel.addElement(f.getAbsolutePath());
					}
				}
			}
		});
		p.add(annotAddButton,"growx");
		JButton annotRemoveButton = new JButton("remove");
		annotRemoveButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// Indices are removed from highest to lowest so that earlier removals do not shift
				// later ones. For example, with 1 and 3 selected, removing 3 then 1 deletes the
				// right items, whereas removing 1 first would move the old item 3 to index 2.
				int[] inds = annotList.getSelectedIndices();
				Arrays.sort(inds);
				for(int i=inds.length-1; i>=0; i--) {
					annotListModel.remove(inds[i]);
				}
			}
		});
		// Puts remove in column 2, row 2, below the add button.
		p.add(annotRemoveButton,"cell 2 2,growx");
		
		p.add(new JLabel("Cel and Chp Dirs"),"cell 0 4");
		final JList celList = new JList();
		final DefaultListModel celListModel = new DefaultListModel();
		celList.setModel(celListModel);
		p.add(celList,"span 1 3,grow");
		JButton celAddButton = new JButton("add");
		celAddButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				chooser.setMultiSelectionEnabled(true);
				// Only directories can be picked here, and the accept-all filter replaces any .cdf
				// or .csv filter left by the other buttons.
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setFileFilter(new FileFilter() {
					@Override public boolean accept(File pathname) {
						return true;
					}
					@Override public String getDescription() {
						return "";
					}
				});
				if(chooser.showOpenDialog(p)==JFileChooser.APPROVE_OPTION) {
					for(File f : chooser.getSelectedFiles()) {
						celListModel.addElement(f.getAbsolutePath());
					}
				}
			}
		});
		p.add(celAddButton,"growx");
		JButton celRemoveButton = new JButton("remove");
		celRemoveButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// Same highest-first removal as for the annotation list.
				int[] inds = celList.getSelectedIndices();
				Arrays.sort(inds);
				for(int i=inds.length-1; i>=0; i--) {
					celListModel.remove(inds[i]);
				}
			}
		});
		p.add(celRemoveButton,"cell 2 5");

		p.add(new JLabel("Output Directory"),"cell 0 7");
		final JTextField outputDirField = new JTextField();
		// Not editable, so it is set only through Browse.
		outputDirField.setEditable(false);
		p.add(outputDirField,"grow");
		JButton browseButton = new JButton(new AbstractAction("Browse") {
			@Override public void actionPerformed(ActionEvent e) {
				// A null result, meaning nothing was chosen, leaves the field unchanged.
				File ouputDirectory = FileUtil.specifyDirectory(frame,"Select ouput directory",null);
				if (ouputDirectory != null)
					outputDirField.setText(ouputDirectory.getPath());
			}
		});
		p.add(browseButton,"wrap");

		p.add(new JLabel("Output Filename"),"cell 0 8");
		final JTextField outputFilenameField = new JTextField();
		p.add(outputFilenameField,"grow,wrap");
		
		JButton runButton = new JButton("Run");
		runButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// Snapshots the CDF path and both list models as Files at the moment Run is
				// clicked; an empty CDF label gives a File with an empty path.
				final File cdfFile = new File(cdfLabel.getText());
				final List<File> annotations = new ArrayList<File>();
				for(int i=0; i<annotListModel.getSize(); i++) {
					annotations.add(new File(annotListModel.get(i).toString()));
				}
				final List<File> sourceDirs = new ArrayList<File>();
				for(int i=0; i<celListModel.getSize(); i++) {
					sourceDirs.add(new File(celListModel.get(i).toString()));
				}
				
				JFrame parent = (JFrame)p.getTopLevelAncestor();
				JFrame dialog = new JFrame();
				JPanel panel = new JPanel();
				panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
				panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
				
				final JTextArea progressArea = new JTextArea();
				progressArea.setWrapStyleWord(true);
				progressArea.setEditable(false);
				
				// Only setText has an effect, replacing the status text. setProgress and
				// setCancelled do nothing, isCancelled is always false, and getText and
				// setIndeterminate throw UnsupportedOperationException if called.
				final Progress progress = new Progress() {
					@Override public void setProgress(double progress) {
					}
					@Override public void setText(String text) {
						progressArea.setText(text);
					}
					public boolean isCancelled() {
						return false;
					}
					public void setCancelled(boolean val) {
					}
					public String getText() {
						throw new UnsupportedOperationException("Not supported yet.");
					}
					public void setIndeterminate(boolean indet) {
						throw new UnsupportedOperationException("Not supported yet.");
					}
				};
				
				panel.add(new JScrollPane(progressArea));
				dialog.getContentPane().add(panel);
					
				// build wraps an IOException in the unchecked CompletionException; use reports the
				// created file and failed reports the exception message, both through progress.
				final BdProgresslessWorker<File> worker = new BdProgresslessWorker<File>() {
					@Override protected File build() {
						try {
							return CelReferenceCreatorCore.create(cdfFile,annotations,sourceDirs,
									outputDirField.getText(),outputFilenameField.getText(),progress);
						} catch(IOException ioe) {
							throw new CompletionException(ioe);
						}
					}
					@Override protected void use(File obj) {
						progress.setProgress(1.0);
						progress.setText("Finished.  Reference File :"+obj.toString());
					}
					@Override protected void failed(RuntimeException rte) {
						progress.setText("An error has occurred.\n"+rte.getMessage()+"\nSee "+logfile+" for details.");
					}					
				};
				
				// all launched.
				worker.start();
				
				// setup dialog.
				dialog.setSize(600,150);
				dialog.setTitle("Affy reference creation status");
				// With the form hidden and EXIT_ON_CLOSE on the status window, closing that window
				// ends the program, and there is no way back to the form.
				parent.setVisible(false);
				dialog.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				dialog.setVisible(true);
			}
		});
		// Row 9 of the middle column; grow 0 keeps the button at its natural size, centred.
		p.add(runButton,"cell 1 9,grow 0,center");
		
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("Affy reference generator");
		frame.getContentPane().add(p);
		frame.pack();
		// Width fixed at 700 pixels while keeping the packed height.
		frame.setSize(700,frame.getSize().height);
		frame.setVisible(true);
	}
}
