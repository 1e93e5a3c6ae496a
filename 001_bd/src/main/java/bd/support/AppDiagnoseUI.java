package bd.support;

import bd.common.BdRemoteLogManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Adds a keyboard shortcut to a component which opens a prompt
 * for diagnostic commands.
 *
 */
public class AppDiagnoseUI {


    // keystroke for displaying the diagnostic prompt
    private static final String OPEN_ACTION = "Open App Diagnostics";
    private static final String OPEN_STROKE = "control shift D";
    private static final String SET_LOG_LEVEL = "setLogLevel";

    /**
     * Attach the capability for running app diagnostics with Control-Shift-D.
     * @param contentPane parent container for the diagnostic capability
     */
    public static void attachToComponent(JComponent contentPane) {

        // add the key stroke for showing this dialog
        contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(OPEN_STROKE), OPEN_ACTION);

        contentPane.getActionMap().put(OPEN_ACTION, new AbstractAction() {
            @Override public void actionPerformed(ActionEvent evt) {
                showAndProcess();
            }
        });
    }

    private static void showAndProcess() {
        // A null result means the prompt was cancelled, so nothing runs.
        String input = JOptionPane.showInputDialog("Input diagnostic command");
        if( input != null )
            executeCommand( input );
    }

    private static void executeCommand(String input) {

        // Exactly one "=" with text on both sides is needed: "setLogLevel=DEBUG" gives two parts,
        // while "a=b=c" gives three. Trailing empty parts are dropped, so "setLogLevel=" gives one
        // part.
        String[] commandArg = input.split("=");
        if( commandArg.length == 2) {
            if( SET_LOG_LEVEL.equals(commandArg[0]) ) {
                BdRemoteLogManager.setLevel( commandArg[1] );
            }
        } else {
            System.err.println("Unknown command: "+ input );
        }

    }

}
