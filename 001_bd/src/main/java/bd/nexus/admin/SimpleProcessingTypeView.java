/*
 * Swing panel that lists the XML definitions found in one resource-store directory in a combo box
 * and shows the selected definition as HTML. lookupSettings must succeed first, because it stores
 * the store and directory that later loads depend on and fills the combo. showItem runs when the
 * combo fires an action or the panel is shown. It reads the selected name on the calling thread,
 * then parses the file in a background worker. restoreFromElement turns the root element into
 * HTML, covering its name and id, every procParam element and every step with its nested params.
 */
package bd.nexus.admin;

import bd.dbentities.core.ResourceStore;
import bd.uiutil.BdProgresslessWorker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.bd.util.XmlParser;

import net.miginfocom.swing.MigLayout;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SimpleProcessingTypeView extends JPanel {
    /**
     * HTML fragments and XML tag and attribute names that the rendering methods assemble.
     */
    public static final String B = "<b>";
    public static final String EB = "</b>";
    public static final String BR = "<br>";
    public static final String H4 = "<h4>";
    public static final String EH4 = "</h4>";
    public static final String DESC = ": ";

    public static final String HR = "<hr>";
    public static final String NAME = "name";
    public static final String VALUE = "value";
    public static final String ID = "id";
    public static final String PROC_PARAM = "procParam";
    public static final String STEP = "step";
    public static final String OPERATION = "operation";
    public static final String PARAM = "param";

    public static final String DOT_XML = ".xml";
    /**
     * Used only as the label text to the left of the combo.
     */
    private final String kind;
    private final JComboBox<String> typesCombo;
    private final JEditorPane pane;
    /**
     * Stays null until lookupSettings succeeds. showItem reads resourceStore and directoryPath
     * without checking them.
     */
    private DefaultComboBoxModel<String> comboModel;
    private ResourceStore resourceStore;
    private String directoryPath;

    public SimpleProcessingTypeView(String kind) {
        this.kind = kind;
        typesCombo = new JComboBox<>();
        typesCombo.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                showItem();
            }
        });
        pane = new JEditorPane("text/html", "");

        setLayout(new MigLayout());
        add(new JLabel(kind));
        add(typesCombo, "wrap");
        add(pane);
    }

    /**
     * Keeps only names ending in ".xml" and strips the extension. For example, "a.xml", "b.txt"
     * and "c.xml" give the entries "a" and "c". Returns false and leaves the previous combo model
     * in place when no XML file is found. Returns true after installing a new model.
     */
    public boolean lookupSettings (ResourceStore res, String path)  {
        this.resourceStore = res;
        this.directoryPath = path;

        String[] files = res.getFileNamesArray(path);
        ArrayList <String> xmlFiles= new ArrayList<>(files.length);

        for (String fn: files) {
            if (fn.endsWith(DOT_XML)) {
                xmlFiles.add(fn.substring(0, fn.length() - DOT_XML.length()));
            }
        }
        if (! xmlFiles.isEmpty()) {
            String[] fileNames = xmlFiles.toArray(new String[] {});
            // Natural String order, which is case-sensitive: "Zeta" sorts before "alpha".
            Arrays.sort(fileNames);
            comboModel = new DefaultComboBoxModel <String >(fileNames);
            typesCombo.setModel(comboModel);
            return true;
        }

        return false;
    }

    /**
     * Overrides Component.show so the selected definition starts rendering whenever the panel is
     * shown this way. There must be a selected item, otherwise toString on null throws.
     */
    public void show() {
        showItem();
        super.show();
    }

    private void showItem() {
        // Captured before the worker starts, so a later selection change does not alter this
        // request. Each change starts its own worker.
        String item = typesCombo.getSelectedItem().toString();
        new BdProgresslessWorker<String>() {

            @Override
            protected String build() {
                // For directoryPath "types" and item "Basic", the file read is "types/Basic.xml".
                String filePath = directoryPath + "/" + item + DOT_XML;
                return restoreFromElement(new XmlParser(false).parseDom(resourceStore.stream(filePath).get()
                        .toStreamable().inputStream(), null).getDocumentElement());
            }

            @Override
            protected void use(String s) {
                // Replaces the whole pane content with the HTML built for this item.
                pane.setText(s);
            }
        }.start();
    }

    /**
     * For example, nvString("id", "7") gives "<b>id</b>: 7".
     */
    private String nvString(String name, String value) {
        return B + name + EB + DESC + value;
    }



    /**
     * Starts with a horizontal rule, then writes one "name: value" line per element from its name
     * and value attributes. An empty list gives just "<hr>".
     */
    private String getParams(NodeList nodes) {
        StringBuilder sb = new StringBuilder(HR);
        for(int i = 0; i < nodes.getLength(); i++) {
            Element el = (Element)nodes.item(i);
            String name = el.getAttribute(NAME);
            String value = el.getAttribute(VALUE);
            sb.append(nvString(name, value));
            sb.append(BR);
        }
        return sb.toString();
    }

    /**
     * Each step is written as "stepName: operation", followed by its param block when it has one.
     * That block begins with its own rule. getElementsByTagName matches param elements at any
     * depth below the step.
     */
    private String getSteps(NodeList nodes) {
        StringBuilder sb = new StringBuilder(HR);
        for(int i = 0; i < nodes.getLength(); i++) {
            Element el = (Element)nodes.item(i);
            String  stepName = el.getAttribute(NAME);
            String  operation = el.getAttribute(OPERATION);
            sb.append(nvString(stepName, operation));
            NodeList paramNodes = el.getElementsByTagName(PARAM);
            if (paramNodes != null && paramNodes.getLength() > 0) {
                sb.append(getParams(paramNodes));
            }
        }
        return sb.toString();
    }



    /**
     * The root's tag name and name attribute form the heading line, followed by an id line.
     */
    private String restoreFromElement(Element el) {
        StringBuilder builder  = new StringBuilder("<html>");

        builder.append(B);
        builder.append(el.getTagName());
        builder.append(EB);
        builder.append(DESC);
        builder.append(el.getAttribute(NAME));
        builder.append(BR);

        String id = el.getAttribute(ID);
        if (id != null) {
            builder.append(nvString(ID, id));
            builder.append(BR);
        }

        // Searches all descendants, not just direct children. procParam and param are different
        // tags, so step params are not repeated here.
        NodeList nodes = el.getElementsByTagName(PROC_PARAM);
        if (nodes != null && nodes.getLength() > 0) {
            builder.append(H4);
            builder.append("Parameters");
            builder.append(EH4);
            builder.append(BR);
            builder.append(getParams(nodes));
            builder.append(BR);
        }

        // Step elements at any depth. Their param children are rendered inside getSteps.
        nodes = el.getElementsByTagName(STEP);
        if (nodes != null && nodes.getLength() > 0) {
            builder.append(getSteps(nodes));
        }

        builder.append("</html>");
        return builder.toString();
    }
}
