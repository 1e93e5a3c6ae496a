/*
 * Tells whether the caller runs on the Swing event thread or the JavaFX application thread.
 */
package bd.uiutil;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

public class ThreadCheck
{
	public static boolean isEDT()
	{
		return SwingUtilities.isEventDispatchThread() || Platform.isFxApplicationThread();
	}
}
