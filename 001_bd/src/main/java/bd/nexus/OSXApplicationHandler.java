/*
 * Routes the macOS application menu's About and Quit actions to the main frame. About shows the
 * frame's about information and marks the event handled. Quit is turned into a synthetic
 * window-closing event on the frame.
 */
package bd.nexus;

import java.awt.event.WindowEvent;

import org.simplericity.macify.eawt.ApplicationAdapter;
import org.simplericity.macify.eawt.ApplicationEvent;

public class OSXApplicationHandler extends ApplicationAdapter {

    private final NexusMainFrame mainFrame;
    
    public OSXApplicationHandler(NexusMainFrame jFrame) {
        this.mainFrame = jFrame;
    }

    @Override
    public void handleAbout(ApplicationEvent event) {
        mainFrame.showAboutInfo();
        event.setHandled(true);
    }
    
    @Override
    public void handleQuit(ApplicationEvent event) {
        // simulate window close
        mainFrame.dispatchEvent(new WindowEvent(mainFrame, WindowEvent.WINDOW_CLOSING));
        // cancel quit event, the window close handling decides whether to quit
        event.setHandled(false);
    }
}
