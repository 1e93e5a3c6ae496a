/*
 * Admin panel that lists stored references in a table, shows details of the selected one, and lets
 * the user upload or remove them. Data loads through a worker on the first onSelect; later selects
 * clear the selection and refresh usage counts. Usage counts come from asking the system project
 * how many samples use each reference name, and they gate both removal and overwriting. Subclasses
 * supply loading, saving, the duplicate-check name, the details panel and the "empty" reference
 * shown when nothing is selected. tableModel stays null until loading succeeds, and table and
 * minusButton exist only after initComponents.
 */
package bd.nexus.admin.references;

import bd.dbentities.core.DataStore;
import bd.dbentities.io.PathExistsException;
import bd.domainentities.core.CnRefBase;
import bd.domainentities.core.Project;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

public abstract class AbstractCnRefManagerPanel<T extends AbstractCnRefModel<? extends CnRefBase>> extends JPanel {
	private final static ImageIcon plusIcon = UIResources.loadIcon("plus.png");
	private final static ImageIcon minusIcon = UIResources.loadIcon("minus.png");
	private final String username;
	private final Project systemProject;
	private final DataStore systemDataStore;
	/**
	 * Used both as the chooser's filter and in the name check after a file is picked.
	 */
	private final String referenceExtensions[];
	private final String fileTypeName;
	private final String refEntityName;

	private JTable table;
	private CnRefTableModel<T> tableModel = null;
	/**
	 * Stops a second load while one is pending; reset on failure so the next onSelect retries.
	 */
	private boolean loadStarted = false;
	private JButton minusButton;

	protected AbstractCnRefManagerPanel(String username, Project systemProject, DataStore systemDataStore,
			String fileTypeName, String refEntityName, String refExtensions[]) {
		super(new MigLayout("fill", "", ""));
		this.username = username;
		this.systemProject = systemProject;
		this.systemDataStore = systemDataStore;
		this.referenceExtensions = refExtensions;
		this.fileTypeName = fileTypeName;
		this.refEntityName = refEntityName;
	}

	public void onSelect() {
		if (tableModel == null) {
			if (!loadStarted) {
				loadStarted = true;
				loadDataAndThenInitComponents();
			}
		} else {
			table.clearSelection();
			// Refresh only; nothing needs to run once the counts arrive.
			updateRefUsages(model -> {
			});
		}
	}

	private void loadDataAndThenInitComponents() {
		new BdProgresslessWorker<List<T>>() {
			@Override
			protected List<T> build() {
				return loadCnRefModels(systemDataStore);
			}

			@Override
			protected void use(List<T> refModels) {
				// The model must exist before initComponents, since buildRefTable wraps it.
				tableModel = new CnRefTableModel<T>(refModels);
				initComponents();
				updateRefUsages(model -> {
				});
			}

			@Override
			protected void failed(RuntimeException e) {
				loadStarted = false;
			}
		}.start();
	}

	private void initComponents() {
		// MigLayout weights split extra width 60:40 between table and details; hidemode 3 lets a
		// hidden details panel take no space.
		add(buildRefTable(), "grow 60 100");
		add(buildDetailsPanel(), "grow 40 100, hidemode 3");
		add(createControls(), "align left, newline");
		revalidate();
		// Select and then clear the first row so details and controls show the empty reference
		if (table.getRowCount() > 0) {
			table.setRowSelectionInterval(0, 0);
			table.clearSelection();
		}
	}

	private Component buildRefTable() {
		table = new JXTable(tableModel);
		// An oversized preferred viewport makes the scroll pane ask for all the space the layout
		// can give.
		table.setPreferredScrollableViewportSize(new Dimension(10000, 10000));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(e -> {
			// Intermediate events are skipped; when the selection is cleared, getSelectedRefModel
			// yields the empty reference, which the details and controls then show.
			if (!e.getValueIsAdjusting()) {
				T ref = getSelectedRefModel();
				updateDetailsPanel(ref);
				updateControlsPanel(ref);
			}
		});

		return new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}

	private Component createControls() {
		JPanel result = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		JButton plusButton = new JButton(plusIcon);
		plusButton.setToolTipText("Upload a new " + fileTypeName);
		minusButton = new JButton(minusIcon);
		minusButton.setToolTipText("Remove this " + fileTypeName);
		plusButton.addActionListener(e -> handleAddButton());
		minusButton.addActionListener(e -> handleRemoveButton());
		result.add(plusButton);
		result.add(minusButton);
		return result;
	}

	private void updateControlsPanel(T ref) {
		// Remove is enabled only when no sample uses the reference and it isn't the empty one;
		// usage 0 enables it, usage 3 disables it.
		minusButton.setEnabled(ref.getNumberInUse() <= 0);
		if (isReferenceEmpty(ref)) {
			minusButton.setEnabled(false);
		}
	}

	private void handleAddButton() {
		BdAdvancedFileChooser chooser = new BdAdvancedFileChooser();
		chooser.setDialogTitle("Upload " + fileTypeName);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(new FileNameExtensionFilter(fileTypeName, referenceExtensions));
		File chosenFile = chooser.selectFile(this);
		if (chosenFile != null) {
			// The name must end with one of the extensions as given, compared case-sensitively;
			// with extension "cnr", "x.cnr" passes and a nonexistent path is rejected too.
			if (!chosenFile.exists() || Arrays.stream(referenceExtensions).noneMatch(chosenFile.getName()::endsWith)) {
				JOptionPane.showMessageDialog(this, "Error: An invalid reference file was selected.");
				return;
			}

			// The duplicate check runs only after usages are refreshed, so the overwrite path's
			// usage guard sees current counts.
			Consumer<CnRefTableModel<T>> afterRefUpdate = (val) -> {
				Optional<T> duplicate = tableModel.getByName(getPotentialReferenceName(chosenFile));

				if (duplicate.isPresent()) {
					if (showOverwriteDialog()) {
						startAddRefSwingWorker(chosenFile, duplicate.get());
					}
				} else {
					startAddRefSwingWorker(chosenFile);
				}
			};

			// Starts the usage refresh; afterRefUpdate runs only when the refresh finishes.
			updateRefUsages(afterRefUpdate);
		}
	}

	private boolean showOverwriteDialog() {
		int result = JOptionPane.showConfirmDialog(this,
				"The reference specified already exists. Would you like to overwrite it?", "Warning",
				JOptionPane.YES_NO_OPTION);
		return (result == JOptionPane.YES_OPTION);
	}

	/**
	 * Overwrite path: the old reference is deleted on the server before the new file is saved.
	 * deleteFromServer throws while the cached usage is above zero, so a reference still in use is
	 * never replaced.
	 */
	private void startAddRefSwingWorker(File chosenFile, T duplicate) {
		new BdSwingxWorker<T, Void>(this, true) {
			@Override
			protected T compute(ProgressDone progress) {
				duplicate.deleteFromServer();
				try {
					return doSaveReference(chosenFile, username, systemDataStore, progress);
				} catch (PathExistsException e) {
					// A path clash becomes a CompletionException carrying a message for the user.
					throw new CompletionException("Failed to store the reference file. Please try again.");
				}
			}

			@Override
			protected void finishUp(boolean cancelled) {
				// bdGet yields the reference returned by compute.
				T created = bdGet();
				// On success the table is updated here, on the event thread, after both server
				// steps have run.
				tableModel.removeRef(duplicate);
				tableModel.addRef(created);
			}

			@Override
			protected void failed() {
				// Past the usage guard the old reference is already deleted, so its row goes too.
				if (duplicate.getNumberInUse() <= 0) {
					tableModel.removeRef(duplicate);
				}
			}
		}.start(false);
	}

	/**
	 * Plain upload when no reference of that name is listed.
	 */
	private void startAddRefSwingWorker(File chosenFile) {
		new BdSwingxWorker<T, Void>(this, true) {
			@Override
			protected T compute(ProgressDone progress) {
				try {
					return doSaveReference(chosenFile, username, systemDataStore, progress);
				} catch (PathExistsException e) {
					throw new CompletionException("Failed to store the reference file. Please try again.");
				}
			}

			@Override
			protected void finishUp(boolean cancelled) {
				tableModel.addRef(bdGet());
			}
		}.start(false);
	}

	private void handleRemoveButton() {
		// Captured before the worker starts, so the reference deleted is the one selected at click
		// time.
		final T refMod = getSelectedRefModel();
		new BdProgresslessWorker<T>() {
			@Override
			protected T build() {
				// Still guarded by the usage count, even though the button is disabled for
				// references in use.
				refMod.deleteFromServer();
				return refMod;
			}

			@Override
			protected void use(T deletedRef) {
				tableModel.removeRef(deletedRef);
				if (tableModel.getRowCount() != 0) {
					// Selecting the first row fires the selection listener, which refreshes
					// details and controls.
					table.setRowSelectionInterval(0, 0);
				}
			}
		}.start();
	}

	/**
	 * Maps the view row to the model row because the table's view order can differ from the list
	 * order. It returns emptyRef when nothing is selected (index -1) or the table is empty.
	 */
	private T getSelectedRefModel() {
		int index = table.getSelectedRow();
		if (tableModel.getRowCount() > 0 && index >= 0 && index < tableModel.getRowCount()) {
			index = (table.convertRowIndexToModel(index));
			return tableModel.getRefAt(index);
		}
		return emptyRef();
	}

	/**
	 * Snapshots the listed names into a set, so duplicate names are queried once. It counts each
	 * name's samples through the system project, writes the counts back onto matching models,
	 * fires a full refresh, then runs finishInEDT. Nothing runs, the consumer included, while
	 * tableModel is null.
	 */
	private void updateRefUsages(Consumer<CnRefTableModel<T>> finishInEDT) {
		if (tableModel != null) {
			Set<String> refNames = StreamSupport.stream(tableModel.spliterator(), false).map(refMod -> refMod.getName())
					.collect(Collectors.toSet());
			new BdProgresslessWorker<Map<String, Integer>>() {
				@Override
				protected Map<String, Integer> build() {
					Map<String, Integer> result = new HashMap<>(refNames.size());
					for (String refName : refNames) {
						// The length of the returned sample collection is the usage count for that
						// name.
						int usage = systemProject.samplesWithRef(refName, refEntityName).length();
						result.put(refName, usage);
					}
					return result;
				}

				@Override
				protected void use(Map<String, Integer> refUsages) {
					for (T refMod : tableModel) {
						// References added after the snapshot are missing from the map and keep
						// their old count.
						if (refUsages.containsKey(refMod.getName())) {
							refMod.updateUsage(refUsages.get(refMod.getName()));
						}
					}
					tableModel.fireTableDataChanged();
					finishInEDT.accept(tableModel);
				}
			}.start();
		}
	}

	/**
	 * Returns only <tr> rows with no enclosing table, for subclasses to embed in their details
	 * HTML.
	 */
	protected String renderBasicInfoHtmlTableRows(T ref) {
		StringBuilder htmlBuilder = new StringBuilder();
		htmlBuilder.append("<tr>").append("<td>Reference Name:</td>").append("<td>").append(ref.getName())
				.append("</td>").append("</tr>").append("<tr>").append("<td>Created by:</td>").append("<td>")
				.append(ref.getUploader()).append("</td>").append("</tr>").append("<tr>")
				.append("<td>Date uploaded:</td>").append("<td>").append(ref.getUploadedTimeStr()).append("</td>")
				.append("</tr>");

		String verLabel = "Reference builder version:";
		String verVal = ref.getBuilderVersion();

		// Fallback order: builder version, else file format version under a changed label, else
		// "Not Available". For example, an empty builder version with format "2" renders as
		// "Reference format version: 2".
		if (verVal.isEmpty()) {
			String fVal = ref.getFileFormatVersion();
			if (fVal.isEmpty()) {
				verVal = "Not Available";
			} else {
				verLabel = "Reference format version:";
				verVal = fVal;
			}
		}

		htmlBuilder.append("<tr>").append("<td>").append(verLabel).append("</td>").append("<td>").append(verVal)
				.append("</td>").append("</tr>");

		// A build number of 0 is shown as "Not Available".
		int buildNum = ref.getBuilderBuildNumber();
		htmlBuilder.append("<tr>").append("<td>Reference Builder Build:</td>").append("<td>")
				.append(buildNum != 0 ? buildNum : "Not Available").append("</td>").append("</tr>").append("<tr>")
				.append("<td>Used by:</td>").append("<td>").append(ref.getNumberInUse()).append(" samples</td>")
				.append("</tr>").append("<tr>").append("<td>Genome Build:</td>").append("<td>").append(ref.getSpecies())
				.append(" ").append(ref.getBuild()).append("</td>").append("</tr>");
		return htmlBuilder.toString();
	}

	protected abstract void updateDetailsPanel(T ref);

	protected abstract Component buildDetailsPanel();

	/**
	 * Compared against listed names to decide between overwriting and a plain upload.
	 */
	protected abstract String getPotentialReferenceName(File chosenFile);

	protected abstract T doSaveReference(File chosenFile, String username, DataStore dataStore, ProgressDone progress)
			throws PathExistsException;

	/**
	 * Placeholder reference shown in details and controls when no row is selected.
	 */
	protected abstract T emptyRef();

	protected abstract List<T> loadCnRefModels(DataStore systemDataStore);

	/**
	 * True for the placeholder, which keeps Remove disabled.
	 */
	protected abstract boolean isReferenceEmpty(T ref);
}
