/*
 * Builds a frame with two tabs, Table and Tracks, whose contents come from the two preference
 * trees passed in. showTablePreferences and showTrackPreferences select a tab, focus it and make
 * the frame visible. parentComponentForPopup sends popups to this frame while it is showing, and
 * disposeFrame releases the frame.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.NexusMainFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import legacy.bd.ui.DialogUtil;
import legacy.bd.util.SystemUtil;

/**
 * Frame holding the Table and Track preference tabs.
 */
public class PreferencesWindow {

    protected static final int FACTORS_TAB = -1;

    /**
     * Tab indices match the addTab order below: Table is added first and Tracks second.
     */
    protected static final int TABLE_TAB = 0;

    protected static final int TRACKS_TAB = 1;

    final JFrame frame;
    protected final JTabbedPane tabs = new JTabbedPane();
    PrefTree prefTree;

    public PreferencesWindow(PrefTree prefTree, TablePrefTree tablePrefUI, TracksPrefTree tracksPrefUI) {
        this.prefTree = prefTree;
        // On platforms other than Mac, bringing the frame to the front first sets its extended
        // state back to NORMAL, which restores it from an iconified or maximized state before
        // raising it.
        this.frame = new JFrame() {
            @Override
            public void toFront() {

                if (!SystemUtil.isMacPlatform()) {
                    int state = Frame.NORMAL;
                    super.setExtendedState(state);
                }

                super.toFront();

            }
        };
        this.frame.setTitle("Table & Track Preferences");
        this.frame.setIconImage(NexusMainFrame.ICON.getImage());
        // The preferred size is 70% of the screen width and 80% of its height, but the explicit
        // setSize below fixes the actual size at 1024 by 600.
        this.frame.setPreferredSize(DialogUtil.getProportionalScreenDimension(0.7f, 0.8f));
        this.frame.getContentPane().setLayout(new BorderLayout());

        this.frame.getContentPane().add(tabs, BorderLayout.CENTER);

        tabs.addTab("Table", tablePrefUI.getComponent());
        tabs.addTab("Tracks", tracksPrefUI.getRootComponent());

        this.frame.setSize(1024, 600);
    }


    public void showTrackPreferences() {
        tabs.setSelectedIndex(TRACKS_TAB);
        Component tabComponent = tabs.getComponentAt(TRACKS_TAB);
        tabComponent.requestFocusInWindow();
        frame.setVisible(true);
    }

    public void showTablePreferences() {
        tabs.setSelectedIndex(TABLE_TAB);
        Component tabComponent = tabs.getComponentAt(TABLE_TAB);
        tabComponent.requestFocusInWindow();
        frame.setVisible(true);
    }

    public Component parentComponentForPopup(Component defaultComponent) {
        // Popups are parented to this frame only while it is visible; otherwise the caller's
        // component is used.
        return frame.isVisible() ? frame : defaultComponent;
    }

    public void disposeFrame() {
        this.frame.dispose();
    }

}
