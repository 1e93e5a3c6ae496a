/*
 * Builds a modal dialog that creates or edits a region list: an info panel collects the name,
 * attributes and an optional data file, and a Cancel and a Save button close it. Save first
 * validates the fields against the existing region names, then runs performSave on a background
 * worker. performSave either rebuilds the edited list from its genome data or loads a
 * tab-separated file, converting BED input first with convertBedFile. Call showDialog after
 * construction; it blocks while the dialog is shown and returns editedList, which is null after
 * Cancel.
 */
package bd.nexus.admin.region;

import bd.domainentities.core.SimpleOrganismInfo;
import bd.domainentities.regions.RegionList;
import bd.domainentities.regions.RegionList$;
import bd.nexus.RegionManager;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;

import net.miginfocom.swing.MigLayout;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.HtmlNode;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.TagNodeVisitor;

public class RegionsCreateEditPanel extends JPanel {
    private Frame            parent;
    private JDialog          dialog;
    private RegionListInfoPanel  infoPanel;

    private RegionList       toEdit;
    private String           regionSource;
    /**
     * performSave passes the first two elements to SimpleOrganismInfo.getOrganismInfo when a file
     * is loaded, so at least two are needed on that path.
     */
    String[]                 pathElems;

    /**
     * Result handed back by showDialog; performSave sets it after a successful load and the Cancel
     * action clears it.
     */
    RegionList               editedList;
    /**
     * Passed to infoPanel.validateFields each time Save is pressed.
     */
    TreeMap<String, List<String>> existingRegionNames;

    /**
     * The Save button; showDialog relabels it Create or Modify and makes it the root pane default,
     * so Enter triggers it.
     */
    JButton                  defaultButton;
    private JButton[]        buttons;

    /**
     * Fallback color written when a BED line has no usable itemRgb field; it is bracketed like the
     * values built from column 9.
     */
    static final String black = "[0, 0, 0]";

    public RegionsCreateEditPanel(Frame parent,
                                  String[] pathElems,
                                  RegionList toEdit,
                                  String regionSource,
                                  TreeMap<String, List<String>> existingNames) {
        this.parent = parent;
        this.toEdit = toEdit;
        this.regionSource = regionSource;
        this.pathElems = pathElems;
        this.existingRegionNames = existingNames;
        initComponents();

    }

    /**
     * Keeps the created buttons in the buttons field so initComponents can pick out the Save
     * button by its index.
     */
    private JPanel createButtonPanel(Action[] actions) {
        buttons = new JButton[actions.length];
        for ( int i = 0; i < actions.length; i++ ) {
            buttons[i] = new JButton(actions[i]);
        }
        return createButtonPanel(buttons);
    }

    private JPanel createButtonPanel(JComponent[] buttons) {
        JPanel buttonPanel = new JPanel(new MigLayout());
        for ( int i = 0; i < buttons.length; i++ ) {
            buttonPanel.add(buttons[i], "align right");
        }

        // The MigLayout panel sits inside a trailing FlowLayout so the buttons group at the right
        // edge; the inner panel is made non-opaque so the container's background shows through.
        JPanel container = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        container.add(buttonPanel);
        buttonPanel.setOpaque(false);

        return container;
    }

    private void initComponents() {
        setLayout(new MigLayout("fillx", "", "[top][bottom]"));
        infoPanel = new RegionListInfoPanel(pathElems, toEdit);
        
        add(infoPanel, "growx, wrap push");

        JPanel buttonPanel = createButtonPanel(new Action[] {
                new AbstractAction("Cancel") {
                    public void actionPerformed(ActionEvent e) {
                        // Clearing editedList makes showDialog return null for a cancelled dialog.
                        editedList = null;
                        dialog.dispose();
                    }
                },
                new AbstractAction("Save") {
                    public void actionPerformed(ActionEvent e) {
                        String problems = infoPanel.validateFields(existingRegionNames);
                        // Any non-empty problem text blocks the save and is shown in a scrollable
                        // error box, leaving the dialog open for corrections.
                        if (problems.length() > 0) {
                            JScrollPane standard = new JScrollPane(DialogUtil.getCustomTextComponent(problems), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                            JOptionPane.showMessageDialog(dialog, standard, dialog.getTitle(), JOptionPane.ERROR_MESSAGE);
                        } else {
                            saveWithWorker();
                        }
                    }
                }
        });
        // Index 1 matches the Save action's position in the array above; reordering the actions
        // changes which button becomes the default.
        defaultButton = buttons[1];

        add(buttonPanel, "growx");
    }

    private void saveWithWorker() {
        // Runs performSave off the event thread; later disposes the dialog whatever its success
        // flag, which ends the modal wait in showDialog.
        new BdSwingxWorker<Boolean, Object>(dialog, true) {
            protected Boolean compute(ProgressDone progress) {
                performSave();
                return true;
            }

            protected void finishUp(boolean cancelled) {
            }

            protected void later(boolean success) {
                dialog.dispose();
            }
        }.start(true);
    }

    /**
     * Editing with no file chosen keeps the old list's genome data and only applies the new name
     * and attributes. Otherwise the file is parsed: a new list is created with rl.create(), while
     * an edited one is invalidated in RegionManager by its full name.
     */
    private void performSave() {
        String filePath = infoPanel.getFilePath();

        if (toEdit != null && filePath == null) {
            RegionList rl = RegionList$.MODULE$.apply(regionSource, pathElems, infoPanel.getName(), toEdit.getGenomeData());
            rl.setAttributes(infoPanel.getAttributes());
            editedList = rl;
        } else { // whether file is .bed or .reg
            RegionList rl = RegionList$.MODULE$.apply(regionSource, pathElems, infoPanel.getName());
            BufferedReader reader = null;
            File tmpFile = null;
            try {
                reader = new BufferedReader(new FileReader(new File(filePath)));
                // The extension test is case-insensitive, so .BED also converts; the first reader
                // is closed and replaced by one over the converted temporary file.
                if (filePath.toLowerCase().endsWith(".bed")) {
                    tmpFile = convertBedFile(reader);
                    reader.close();
                    reader = new BufferedReader(new FileReader(tmpFile));
                }
                rl.loadTabbedData(reader, SimpleOrganismInfo.getOrganismInfo(pathElems[0], pathElems[1]));
                rl.setAttributes(infoPanel.getAttributes());
                if (toEdit == null) {
                    rl.create();
                } else {
                    RegionManager.getInstance().invalidate(rl.fullName());
                }
                editedList = rl;
            } catch (FileNotFoundException fnf) {
                throw new RuntimeException(fnf);
            } catch (IOException exc) {
                throw new CompletionException(exc);
            } catch (DataCheckException dche) {
                throw new CompletionException("Failed to load region list.\n" + dche.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                        throw new RuntimeException(ioe);
                    }
                }
                if (tmpFile != null) {
                    tmpFile.delete();
                }
            }
        }
    }

    /**
     * Any IllegalArgumentException from RegionManager.parseColor counts as invalid; other
     * exceptions propagate.
     */
    private static boolean isValidColor(String itemRgb) {
        try {
            RegionManager.parseColor(itemRgb);
            return true;
        } catch ( IllegalArgumentException exc ) {
            return false;
        }
    }

    /**
     * setVisible on the modal dialog blocks until it is disposed, so the editedList returned below
     * already reflects Save or Cancel.
     */
    public RegionList showDialog() {
        dialog = new JDialog(parent);
        UIUtil.addEscapeListener(dialog);
        defaultButton.setText(( toEdit == null ) ? "Create" : "Modify");
        dialog.setTitle(( toEdit == null )
                        ? "Create Region"
                        : "Edit " + toEdit.name());
        dialog.getContentPane().add(this);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getRootPane().setDefaultButton(defaultButton);
        dialog.pack();
        // Width comes from a screen-relative size, while height keeps the packed preferred height
        // of this panel.
        dialog.setSize(new Dimension(DialogUtil.getHeightRelativeScreenSize(.55f, .30f).width, getSize().height));
        dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
        dialog.setModal(true);
        dialog.setResizable(false);
        dialog.setVisible(true);
        return editedList;
    }

    /**
     * Converts BED data into a temporary tab-separated region file with
     * chromosome, start, end, annotation, color and link columns.
     *
     * @param bedReader reader over the BED data
     * @return the temporary file holding the converted data
     */
    static public File convertBedFile(BufferedReader bedReader) throws IOException {

        // One cleaner is reused for the HTML field of every record.
        final HtmlCleaner cleaner = new HtmlCleaner();

        CsvReader csvReader = new CsvReader(bedReader);
        csvReader.setDelimiter('\t');

        // The caller owns this file; performSave deletes it after loading.
        File tmpFile = File.createTempFile("region", "reg");
        CsvWriter writer = new CsvWriter(tmpFile.getAbsolutePath());
        writer.setDelimiter('\t');
        writer.write("Chromosome");
        writer.write("Start");
        writer.write("End");
        writer.write(RegionList.ANNOTATION());
        writer.write(RegionList.COLOR());
        writer.write(RegionList.LINK());
        writer.write(RegionList.EVENT());
        writer.endRecord();

        while (csvReader.readRecord()) {

            String[] line = csvReader.getValues();

            // skip lines that are not chromosome records
            if (line == null || line.length < 3 || !line[0].startsWith("chr")) {
                continue;
            }

            String chrom = line[0];
            // Text from the first underscore on is dropped, e.g. chr6_alt becomes chr6; index 0
            // cannot match because the name starts with chr.
            int underscoreIndex = chrom.indexOf("_");
            if (underscoreIndex > 0) {
                chrom = chrom.substring(0, underscoreIndex);
            }

            final String chromStart = line[1];
            final String chromEnd = line[2];

            writer.write(chrom);
            writer.write(chromStart);
            writer.write(chromEnd);

            if (line.length > 3) { // name
                final String name = line[3];
                writer.write(name);
            } else {
                // keep the color in its own column
                writer.write("");
            }
            if (line.length > 4) { // score
                final String score = line[4];
            }

            // Column 9 (index 8) is wrapped in brackets, e.g. 255,0,0 becomes [255,0,0]; if
            // parseColor rejects that, black is written instead.
            String itemRgb = black; // default
            if (line.length > 8) { // itemRgb
                final String color = line[8];
                boolean isEmpty = color == null || color.trim().length() == 0;
                if (!isEmpty) {
                    itemRgb = "[" + line[8].trim() + "]";
                    if (!isValidColor(itemRgb)) {
                        itemRgb = black;
                    }
                }
            }
            writer.write(itemRgb);
            // Column 14 (index 13) is parsed as HTML; every a tag with an href overwrites url[0],
            // so the last one in traversal order is kept.
            if (line.length > 13) {
                final String html = line[13];
                TagNode doc = cleaner.clean(html);
                // A one-element array lets the anonymous visitor pass its result back out.
                final String[] url = new String[1];
                doc.traverse(new TagNodeVisitor() {
                    public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                        if ( htmlNode instanceof TagNode ) {
                            TagNode t = (TagNode)htmlNode;
                            if ( t.getName().equalsIgnoreCase("a")) {
                                String href = t.getAttributeByName("href");
                                if (href != null) {
                                    url[0] = href;
                                }
                            }
                        }
                        // Returning true keeps the traversal going through all nodes.
                        return true;
                    }
                });
                if (url[0] != null) {
                    writer.write(url[0]);
                }
            }
            writer.endRecord();
        }
        writer.close();
        return tmpFile;
    }

}
