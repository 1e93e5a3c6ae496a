/*
 * Edits the custom VCF file types. A left table lists templates with their sample-type and
 * processed-sample counts, and a right table shows the info fields of whichever template is
 * selected. onSelect must be called before any data appears: it wires in the sample type and SNV
 * platform panels and starts scheduleLoadAll, which builds templates from the store, counts their
 * usage, replaces the template model and marks the panel clean. Edits in either table mark the
 * panel dirty through one shared listener, except while a selection change is loading fields. Save
 * validates, stores all templates, then notifies the platform panel and, through it, the sample
 * type panel.
 */
package bd.nexus.admin.customdata;

import bd.common.util.Fun;
import bd.common.util.StringUtil;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.customvcf.CustomVcfFileType;
import bd.domainentities.customvcf.CustomVcfFileTypeStore;
import bd.nexus.admin.SNVPlatformsPanel;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.SampleTypePanel;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.RestrictedTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

import scala.collection.JavaConversions;
import scala.collection.JavaConverters;

public class CustomVcfFileTypesPanel extends CustomFileTypeTabPanel {
	private SampleTypePanel sampleTypePanel;
	private SNVPlatformsPanel snvPlatformsPanel;

	private CustomVcfTemplateTableModel templateTableModel;
	private JXTable templateTable;

	private CustomVcfTypeFieldsTableModel fieldsTableModel;
	private JXTable fieldsTable;

	private final JButton importFieldsButton = new JButton(importIcon);

	/**
	 * Set while the fields table is being switched to another template, so the model events that
	 * switch fires do not mark the panel dirty.
	 */
	private boolean listenerMuted = false;
	/**
	 * Shared listener on both table models that marks the panel dirty on any model event unless
	 * listenerMuted is set.
	 */
	private TableModelListener smudger;

	public CustomVcfFileTypesPanel() {
		templateTableModel = new CustomVcfTemplateTableModel();
		fieldsTableModel = new CustomVcfTypeFieldsTableModel(null);
		initComponents();
	}

	protected void initComponents() {
		setLayout(new MigLayout());

		templateTable = new JXTable(templateTableModel);
		templateTable.setSortable(false);
		templateTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		templateTable.setDefaultEditor(String.class,
				new DefaultCellEditor(new RestrictedTextField()));

		JScrollPane usageScroll = new JScrollPane(templateTable,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// Asks for a huge viewport so the scroll pane's size comes from the "grow" layout
		// constraints rather than the table's default preferred size.
		templateTable.setPreferredScrollableViewportSize(new Dimension(10000,
				10000));

		add(usageScroll, "grow, width 40%");

		fieldsTable = new JXTable(fieldsTableModel);
		fieldsTable.setSortable(false);
		fieldsTable
				.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Keeps the columns configured here, with their maximum widths, from being rebuilt if the
		// model later fires a structure change.
		fieldsTable.setAutoCreateColumnsFromModel(false);

		TableColumnModel colModel = fieldsTable.getColumnModel();
		CustomVcfTypeFieldsTableModel.Column[] expectedCols = CustomVcfTypeFieldsTableModel.Column
				.values();
		// View column i is matched to the enum constant at index i, so the model's columns must
		// stay in the order of Column.values(); a negative max width leaves that column
		// unconstrained.
		for (int i = 0; i < colModel.getColumnCount(); i++) {
			CustomVcfTypeFieldsTableModel.Column colConf = expectedCols[i];
			TableColumn col = colModel.getColumn(i);
			if (colConf.getMaxWidth() >= 0) {
				col.setMaxWidth(colConf.getMaxWidth());
			}
		}

		// Rows whose field is reserved get gray text, and light gray text when selected; the
		// adapter's view row can be used as a model row only because sorting is turned off.
		HighlightPredicate reservedPred = new HighlightPredicate() {
			@Override
			public boolean isHighlighted(Component renderer,
					ComponentAdapter adapter) {
				CustomVcfTypeField f = fieldsTableModel
						.getField(adapter.row);
				return f.isReserved();
			}
		};

		fieldsTable.setDefaultEditor(String.class, new DefaultCellEditor(
				new RestrictedTextField()));
		ColorHighlighter reservedHighlighter = new ColorHighlighter(
				reservedPred, null, Color.gray, null, Color.lightGray);
		fieldsTable.setHighlighters(new Highlighter[] { reservedHighlighter });
		fieldsTable.getTableHeader().setReorderingAllowed(false);
		JScrollPane fieldsScroll = new JScrollPane(fieldsTable,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(fieldsScroll, "grow, width 60%, wrap");
		add(plusButton, "align left, split 2");
		add(minusButton, "align left");
		add(importFieldsButton, "align left, wrap");
		add(discardButton, "spanx, align right, split 2");
		add(saveButton, "align right");
		// Button states are set once before any listeners exist, so the panel starts in the
		// no-selection state with add enabled and remove disabled.
		initUIState();
		initBehaviors();
	}

	private void initBehaviors() {
		smudger = new TableModelListener() {

			public void tableChanged(TableModelEvent e) {
				if (!listenerMuted) {
					markDirty();
				}
			}
		};

		templateTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					public void valueChanged(ListSelectionEvent e) {

						// Muting around setTemplate keeps a plain change of selection from marking
						// the panel dirty; the flag must be cleared afterwards, or real edits
						// would stop being tracked.
						listenerMuted = true;
						fieldsTableModel
								.setTemplate(getSelectedTemplate());
						listenerMuted = false;
						updateTemplateListButtons();

					}
				});

		templateTableModel.addTableModelListener(smudger);

		fieldsTableModel.addTableModelListener(new TableModelListener() {

			public void tableChanged(TableModelEvent e) {
				// Refreshes the import button's enabled state on UPDATE events only; insert and
				// delete events leave it as it is.
				if (e.getType() == TableModelEvent.UPDATE) {
					updateFieldListButtons();
				}
			}
		});

		fieldsTableModel.addTableModelListener(smudger);

		plusButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Inserts just below the selected row, so a selection at row 2 puts the new
				// template at row 3; with no selection getSelectedRow is -1 and the new template
				// goes to row 0. Selecting the new row fires the selection listener, which loads
				// it into the fields table.
				int insertRow = templateTable.getSelectedRow() + 1;
				if (insertRow < 0
						&& insertRow >= templateTableModel.getRowCount()) {
					insertRow = templateTableModel.getRowCount();
				}
				templateTableModel.insert(insertRow);
				templateTable.setRowSelectionInterval(insertRow, insertRow);
			}
		});

		minusButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				int selectedRow = templateTable.getSelectedRow();
				// The bounds check guards against a stale selection; the button itself is enabled
				// only for a template with no sample types and no processed samples.
				if (selectedRow >= 0
						&& selectedRow < templateTableModel.getRowCount()) {
					templateTableModel.remove(selectedRow);
				}
			}

		});

		importFieldsButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				CustomVcfHeaderImporter importer = new CustomVcfHeaderImporter();
				Collection<CustomVcfTypeField> importedFields = importer
						.importInfoFieldsWithDialog(CustomVcfFileTypesPanel.this);

				// An empty result, such as a cancelled file dialog, leaves the fields table
				// untouched.
				if (!importedFields.isEmpty()) {
					fieldsTableModel.importFields(importedFields);
				}
			}
		});

		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});

		discardButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				discardChanges();
			}
		});

	}

	private void initUIState() {
		updateFieldListButtons();
		updateTemplateListButtons();
	}

	private void updateFieldListButtons() {
		boolean editable = fieldsTableModel.isTemplateEditable();
		importFieldsButton.setEnabled(editable);
	}

	private CustomVcfTypeTemplate getSelectedTemplate() {
		int selectionRow = templateTable.getSelectedRow();
		// Returns null when nothing is selected, and both the remove-button logic and the fields
		// model receive that null as meaning no template.
		if (selectionRow >= 0 && selectionRow < templateTable.getRowCount()) {
			return templateTableModel.getRow(selectionRow);
		}
		return null;
	}

	private void updateTemplateListButtons() {
		boolean shouldAllowAdd = true;

		CustomVcfTypeTemplate selectedTemplate = getSelectedTemplate();
		// A template can be removed only while no sample type refers to it and no processed
		// samples are counted for it.
		boolean shouldAllowRemove = selectedTemplate != null
				&& selectedTemplate.getProcessedCount() == 0
				&& selectedTemplate.getSampleTypes() == 0;

		plusButton.setEnabled(shouldAllowAdd);
		minusButton.setEnabled(shouldAllowRemove);
	}

	private void scheduleLoadAll() {
		new BdProgresslessWorker<List<CustomVcfTypeTemplate>>() {

			@Override
			protected List<CustomVcfTypeTemplate> build() {

				CustomVcfFileTypeStore store = new CustomVcfFileTypeStore(
						NexusUser.user().systemDataStore());
				Project project = NexusUser.user().systemProject();

				// Each stored file type is wrapped in a fresh template, and the usage counters are
				// filled in by the loop below.
				List<CustomVcfFileType> allTemps = JavaConversions
						.asJavaList(store.loadAll());
				List<CustomVcfTypeTemplate> result = new ArrayList<CustomVcfTypeTemplate>();

				for (CustomVcfFileType temp : allTemps) {
					CustomVcfTypeTemplate out = new CustomVcfTypeTemplate(temp);
					result.add(out);
				}

				// Count the sample types and samples that use each template
				for (SampleTypeModel stModel : SampleTypeModel
						.loadedSamplTypesArray()) {
					String ft = stModel.getSNVDataType();

					// Sample types with no SNV data type are skipped. A name match adds one
					// sample-type use plus the number of system-project samples of that sample
					// type: two sample types with 3 and 5 samples give counts of 2 and 8.
					if (ft != null && !ft.isEmpty()) {
						for (int i = 0; i < result.size(); i++) {
							CustomVcfTypeTemplate template = result.get(i);
							if (ft.equals(template.getName())) {
								template.incrementSampleTypeUsage();
								List<String> sampleUsage = JavaConversions.asJavaList(project.samplesWithSampleType(stModel.getLabel()));
								template.incrementSampleUsage(sampleUsage
										.size());
							}
						}
					}
				}
				return result;
			}

			@Override
			protected void use(List<CustomVcfTypeTemplate> domainTemps) {
				// markClean must come after setAll, because setAll fires a model event that the
				// shared listener turns into a dirty mark.
				templateTableModel.setAll(domainTemps);
				updateTemplateListButtons();
				markClean();
			}
		}.start();
	}

	/**
	 * Stores the neighbouring panels for notifications after a save, reloads whenever sample types
	 * change so the usage counts stay current, and then performs the first load.
	 */
	public void onSelect(SampleTypePanel sampleTypePanel,
			SNVPlatformsPanel snvPlatformsPanel) {
		this.sampleTypePanel = sampleTypePanel;
		this.snvPlatformsPanel = snvPlatformsPanel;

		sampleTypePanel.addListener(new SampleTypePanel.Listener() {

			public void sampleTypesChanged() {
				scheduleLoadAll();
			}
		});

		scheduleLoadAll();
	}

	/**
	 * Throws a CompletionException that lists every message on its own line; an empty collection
	 * does nothing.
	 */
	private void showValidationError(Collection<String> errors) {
		if (!errors.isEmpty()) {
			throw new CompletionException(
					"Could not save custom seqvar type definitions:\n"
							+ StringUtil.separate(errors, "\n"));
		}
	}

	protected void save() {

		// Validation runs on the table model before any work starts, and any message aborts the
		// save.
		Collection<String> validation = templateTableModel.validate();

		if (validation.isEmpty()) {
			new BdProgresslessWorker<Void>() {

				@Override
				protected Void build() {

					// All templates currently in the table are converted and passed to saveAll in
					// a single call.
					Set<CustomVcfFileType> domainSet = new HashSet<CustomVcfFileType>();

					for (CustomVcfTypeTemplate temp : templateTableModel
							.getAllTemplates()) {
						domainSet.add(temp.getDomainEnt(NexusUser.user()
								.systemDataStore()));
					}

					CustomVcfFileTypeStore store = new CustomVcfFileTypeStore(
							NexusUser.user().systemDataStore());
					store.saveAll(JavaConverters.asScalaIterableConverter(
							domainSet).asScala().toSeq());
					return null;
				}

				@Override
				protected void use(Void value) {
					// The sample type panel is notified only through the callback handed to the
					// SNV platform panel, so if that panel was never set, the sample type panel is
					// not told either.
					markClean();
					final Fun<Void, Void> sampleTypeUpdateLambda = new Fun<Void, Void>() {
						@Override
						public Void eval(Void val) {
							if (CustomVcfFileTypesPanel.this.sampleTypePanel != null) {
								CustomVcfFileTypesPanel.this.sampleTypePanel
										.customVcfFileTypesChanged();
							}
							return null;
						}
					};
					if (CustomVcfFileTypesPanel.this.snvPlatformsPanel != null) {
						CustomVcfFileTypesPanel.this.snvPlatformsPanel
								.customFileTypesChanged(sampleTypeUpdateLambda);
					}
				}
			}.start();

		} else {
			showValidationError(validation);
		}
	}

	protected void discardChanges() {
		// Discarding is a full reload from the store, which replaces every unsaved edit and marks
		// the panel clean once the load finishes.
		scheduleLoadAll();
	}
}
