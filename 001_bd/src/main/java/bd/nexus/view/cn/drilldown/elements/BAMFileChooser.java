/*
 * Modal dialog that asks for a new location of a BAM file, showing the reason the current one
 * can't be used. chooseBAMFile builds and shows the dialog, blocks until it is hidden, and then
 * returns bamUri. The field starts as the current URI. The browse button and Approve replace it,
 * while Cancel and closing the window set it to null. Approve re-reads the text field, so the
 * typed text decides the result even after browsing.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.platform.ClientURI;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import scala.Option;

class BAMFileChooser extends JDialog {
    /**
     * Holds the dialog's result, where null means the user cancelled or closed the window.
     */
    ClientURI bamUri;

    private BAMFileChooser(Window parent, String reason, ClientURI uri) {
        // Application modality makes setVisible(true) in chooseBAMFile wait until an action hides
        // the dialog.
        super(parent, "Choose BAM File", Dialog.ModalityType.APPLICATION_MODAL);
        this.bamUri = uri;

        // Hiding on close ends the modal wait, and ClosingListener clears the result first.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        addWindowListener(new ClosingListener());

        String explanation = "To show individual reads, the BAM file (and index) must be accessible." +
                "\n" + reason +
                "\n\nYou may specify a new path to the BAM file:";
        JTextArea textArea = new JTextArea(explanation);
        textArea.setEditable(false);

        JTextField pathTextField = new JTextField(30);
        // A URI that maps to a local path is shown as that path, otherwise its full URI text is
        // shown.
        Option<Path> localPath = uri.toPath();
        if (localPath.isDefined()) {
            pathTextField.setText(localPath.get().toString());
        } else {
            pathTextField.setText(uri.uri().toString());
        }
        textArea.setFont(pathTextField.getFont());

        JButton chooserButton = new JButton(new ChooserAction(parent, pathTextField));

        JButton cancelButton = new JButton(new CancelAction());
        JButton approveButton = new JButton(new ApproveAction(pathTextField));
        // Enter triggers Cancel rather than Approve, so a keypress alone keeps only the read
        // depth.
        getRootPane().setDefaultButton(cancelButton);

        JPanel content = new JPanel();
        content.setBorder(new EmptyBorder(20,30,20,30));
        // Matching the panel background makes the read-only text area look like a label.
        textArea.setBackground(content.getBackground());

        GroupLayout layout = new GroupLayout(content);
        content.setLayout(layout);

        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        layout.setHorizontalGroup(
                layout.createParallelGroup()
                        .addComponent(textArea)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(pathTextField)
                                .addComponent(chooserButton))
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(cancelButton)
                                .addComponent(approveButton)));

        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addComponent(textArea)
                        .addGroup(layout.createParallelGroup()
                                .addComponent(pathTextField)
                                .addComponent(chooserButton))
                        .addGroup(layout.createParallelGroup()
                                .addComponent(cancelButton)
                                .addComponent(approveButton)));

        setContentPane(content);
        pack();
        setLocationRelativeTo(parent);
    }

    private class ChooserAction extends AbstractAction {
        private final Component component;
        private final JTextField pathTextField;
        private final JFileChooser fileChooser;

        private ChooserAction(Component component, JTextField pathTextField) {
            super("...");
            this.component = component;
            this.pathTextField = pathTextField;
            this.fileChooser = new JFileChooser();
        }

        public void actionPerformed(ActionEvent e) {
            // The browser opens at whatever is currently typed in the field.
            fileChooser.setSelectedFile(new File(pathTextField.getText()));
            int returnVal = fileChooser.showDialog(component, "Select");
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                // bamUri is set at once, but Approve later replaces it with the parsed text field,
                // which now holds this file's path.
                bamUri = new ClientURI(selectedFile.toURI());
                pathTextField.setText(selectedFile.toString());
            }
        }
    }

    private class ApproveAction extends AbstractAction {
        private final JTextField pathTextField;
        private ApproveAction(JTextField pathTextField) {
            super("Approve (show reads from this file)");
            this.pathTextField = pathTextField;
        }

        public void actionPerformed(ActionEvent e) {
            bamUri = interpretAsUriOrLocalPath(pathTextField.getText());
            setVisible(false);
        }
    }

    /**
     * Text that parses as a URI with a scheme is used as is; other text is taken as a local file
     * path.
     */
    private ClientURI interpretAsUriOrLocalPath(String path) {
        URI pathUri = null;
        try {
            pathUri = new URI(path);
        } catch (URISyntaxException e) {
            // not a URI; treated as a local path below
        }
        // Text such as "/data/s.bam" parses as a URI without a scheme, and text with a backslash
        // fails to parse, so in both cases it becomes a file: URI through File.
        if (pathUri == null || pathUri.getScheme() == null) {
            File selectedFile = new File(path);
            pathUri = selectedFile.toURI();
        }

        return new ClientURI(pathUri);
    }

    private class CancelAction extends AbstractAction {
        private CancelAction() {
            super("Cancel (only show read depth)");
        }

        public void actionPerformed(ActionEvent e) {
            bamUri = null;
            setVisible(false);
        }
    }

    private class ClosingListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            bamUri = null;
        }
    }

    static ClientURI chooseBAMFile(Window parent, String reason, ClientURI currentUri) {
        BAMFileChooser chooser = new BAMFileChooser(parent, reason, currentUri);
        chooser.setVisible(true);
        // The dialog is disposed after the modal wait, and its bamUri field can still be read
        // afterwards.
        chooser.dispose();
        return chooser.bamUri;
    }
}
