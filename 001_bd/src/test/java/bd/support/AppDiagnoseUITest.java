/*
 * Attaches AppDiagnoseUI to a panel and checks that Ctrl+Shift+D is bound to an action. It then
 * calls the command method by reflection to check two cases: a level name sets the root logger,
 * and an unknown name leaves the level unchanged.
 */
package bd.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.junit.Test;

/** Ctrl+Shift+D then "setLogLevel=<level>" changes the client's log level. */
public class AppDiagnoseUITest {

    @Test
    public void setLogLevelCommandChangesTheRootLevel() throws Exception {
        JPanel content = new JPanel();
        AppDiagnoseUI.attachToComponent(content);
        // The key stroke is looked up in the WHEN_IN_FOCUSED_WINDOW input map, and the key found
        // there is then looked up in the action map.
        Object key = content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke("control shift D"));
        assertNotNull(content.getActionMap().get(key));

        // the command the dialog's input goes to
        Method execute = AppDiagnoseUI.class.getDeclaredMethod("executeCommand", String.class);
        execute.setAccessible(true);
        Logger root = Logger.getLogger("");
        Level before = root.getLevel();
        try {
            execute.invoke(null, "setLogLevel=debug");
            // The name "debug" must map to java.util.logging's FINE.
            assertEquals(Level.FINE, root.getLevel());
            execute.invoke(null, "setLogLevel=nonsense");
            assertEquals("unknown level ignored", Level.FINE, root.getLevel());
        } finally {
            // Restores the saved root level so later tests in the same JVM don't log at FINE.
            root.setLevel(before);
        }
    }
}
