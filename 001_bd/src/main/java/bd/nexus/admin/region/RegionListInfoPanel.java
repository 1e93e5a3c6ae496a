/*
 * Form for one region list's file, name, description, source and version, used to create a list
 * (toEdit null) or edit one. When editing, the name is filled at once and a worker loads the
 * stored attributes into the other fields later. validateFields checks the entries against a
 * case-insensitive map of existing names and the chosen file. getAttributes packs the fields into
 * a map keyed by RegionList constants. One static JFileChooser serves every panel.
 */
package bd.nexus.admin.region;

import bd.domainentities.regions.RegionList;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.RestrictedTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

public class RegionListInfoPanel extends JPanel {
	private static final String LOADED = "";
	/**
	 * Text shown in the file field while creating with no file chosen; validateFields treats this
	 * text as "no file".
	 */
	private static final String UNDEFINED = "No file selected";
	private String fullFilePath;
	private JTextField nameField;
	private JTextArea descriptionArea;
	private JTextField sourceField;
	private JTextField versionField;
	private JTextField filePathField;
	private JButton chooseFileButton = new JButton("Choose...");
	/**
	 * Name of the list being edited, so validateFields does not flag the list's own name, in any
	 * case, as a duplicate.
	 */
	private String editingRegionName = null;
	/**
	 * No control edits this; only initAttributes replaces it, when a stored value exists.
	 */
	private String validationList = "F";
	/**
	 * Created lazily by getChooser and shared by every instance.
	 */
	static JFileChooser chooser;

	public RegionListInfoPanel(String[] pathElements, RegionList toEdit) {

		initComponents(toEdit);

		if (toEdit != null) {
			editingRegionName = toEdit.name();
			new BdProgresslessWorker<Map<String, String>>() {
				@Override
				protected Map<String, String> build() {
					return toEdit.retrieveAttributes();
				}

				@Override
				protected void use(Map<String, String> built) {
					initAttributes(built);
				}
			}.start();
		}
	}

	/**
	 * Overrides Component.getName, so callers get the trimmed name field, not the component name.
	 */
	@Override
	public String getName() {
		return nameField.getText().trim();
	}

	public String getDescription() {
		return descriptionArea.getText().trim();
	}

	public Map<java.lang.String, java.lang.String> getAttributes() {
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put(RegionList.DESCRIPTION(), getDescription());
		attributes.put(RegionList.SOURCE(), sourceField.getText().trim());
		attributes.put(RegionList.VERSION(), versionField.getText().trim());
		// Stored as the loaded value, or "F" when none was loaded.
		attributes.put(RegionList.VALIDATION_LIST(), validationList);
		return attributes;
	}

	String getFilePath()
	{
		return fullFilePath;
	}


	/**
	 * Returns "" when valid, else the first failing message. For example, with "Exons" stored at
	 * two paths, entering "exons" gives "Regions with name 'exons' already exist:" plus one path
	 * per line. Any comparator other than CASE_INSENSITIVE_ORDER throws.
	 */
	public String validateFields( TreeMap< String, List< String>> existingNames )
	{
		if ( existingNames.comparator() != String.CASE_INSENSITIVE_ORDER )
		{
			throw new IllegalArgumentException( "The comparator should be case insentive" );
		}
		if (getName().isEmpty()) {
			return "Name is required.";
		}
		if ( ( editingRegionName == null || !editingRegionName.equalsIgnoreCase( getName() ) ) && existingNames.keySet().contains( getName() ) )
		{
			List< String > paths = existingNames.get( getName() );
			String result = paths.size() == 1 ? "A region with name '" + getName() + "' already exists:": "Regions with name '" + getName() + "' already exist:";
			for ( String path : paths )
			{
				result += "\n" + path;
			}
			return result;
		}
		// Create mode needs a file. Edit mode starts with empty text and passes without one, but
		// any chosen file must exist.
		if (filePathField.getText().equals(UNDEFINED)) {
			return "File is required.";
		} else if (! filePathField.getText().equals("") && ! new File( fullFilePath ).exists() ) {
			return "The file " + fullFilePath + " doesn't exist.";
		}
		return "";
	}

	private void initAttributes(Map<String, String> attributes) {
		descriptionArea.setText(attributes.get(RegionList.DESCRIPTION()));
		sourceField.setText(attributes.get(RegionList.SOURCE()));
		versionField.setText(attributes.get(RegionList.VERSION()));
		String validation = attributes.get(RegionList.VALIDATION_LIST());
		if (validation != null) {
			validationList = validation;
		}
	}

	private void initComponents(RegionList toEdit) {
		// Clears existing children first, so the layout is rebuilt from scratch. The layout uses a
		// label column and a growing field column.
		removeAll();
		setLayout(new MigLayout("", "[]5[grow]", "[]10[]"));

		JLabel fileSelectionButton = new JLabel("File:");
		add(fileSelectionButton, "align right");

        filePathField = new JTextField(toEdit == null ? "No file selected" : "");
        filePathField.setEditable(false);
		chooseFileButton.setFont(filePathField.getFont());
		chooseFileButton.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
				selectFile();
			}
		});
        add(filePathField, "split, gap 0, height 27, growx");
		add(chooseFileButton, "gap 0, wrap");

		add(new JLabel("Name:"), "align right");
		nameField = new RestrictedTextField();
		if (toEdit!=null) {
			nameField.setText(toEdit.name());
		}
		add(nameField, "height 30, growx, wrap");

		add(new JLabel("Description:"), "align right");
		descriptionArea = new JTextArea(5, 120);
		descriptionArea.setEditable(true);
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		add( new JScrollPane(descriptionArea), "height 100, growx, wrap");

		add(new JLabel("Source:"), "align right");
		sourceField = new JTextField();
		add(sourceField, "height 30, growx, wrap");

		add(new JLabel("Version:"), "align right");
		versionField = new JTextField();
		add(versionField, "height 30, growx, wrap");
	}

    /**
     * Built on first call with .txt and .bed filters that also accept directories so folders can
     * be browsed; later calls reuse it.
     */
    JFileChooser getChooser() {
		if ( chooser == null)
		{
			chooser = new JFileChooser();
			FileFilter[] filters =
					{
							new FileFilter()
							{
								@Override
								public boolean accept( File file )
								{
									return file.isDirectory() || file.getName().toLowerCase().endsWith( ".txt" );
								}

								@Override
								public String getDescription()
								{
									return ".txt (Region Format)";
								}
							},
							new FileFilter()
							{
								@Override
								public boolean accept( File file )
								{
									return file.isDirectory() || file.getName().toLowerCase().endsWith( ".bed" );
								}

								@Override
								public String getDescription()
								{
									return ".bed (Bed Files)";
								}
							},
					};
			for ( FileFilter f: filters )
			{
				chooser.addChoosableFileFilter( f );
			}
			chooser.setDialogTitle( "Import File" );
		}
		return chooser;
    }

	/**
	 * Strips the last extension: "genes.v2.bed" gives "genes.v2". A name with no dot, or only a
	 * leading dot such as ".bed", is returned whole.
	 */
	String toEnglishName(String name) {
		int dot = name.lastIndexOf(".");
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		return name;
	}

	/**
	 * Cancelling changes nothing. A chosen file's full path is kept for validation and getFilePath
	 * and shown as a tooltip, and fills the name only if the name is empty.
	 */
	private void selectFile() {
		File f = null;
		JFileChooser chooser = getChooser();
		int result = chooser.showOpenDialog(this);
		if(result == JFileChooser.APPROVE_OPTION){
			f = chooser.getSelectedFile();
		}
		if (f != null) {
			fullFilePath = f.getAbsolutePath();
			filePathField.setText(f.getName());
			filePathField.setToolTipText(f.getAbsolutePath());
			if ( nameField.getText().length() == 0 )
			{
				nameField.setText( toEnglishName( f.getName() ) );
			}
		}
	}

}
