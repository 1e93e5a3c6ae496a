package bd.nexus.view.dialog;

import java.awt.im.InputMethodRequests;

import javafx.embed.swing.JFXPanel;

/**
 * JFXPanel whose input method lookup tolerates a failing superclass.
 */
public class BdiJfxPanel extends JFXPanel {

  @Override
  public InputMethodRequests getInputMethodRequests() {
    // The superclass can throw a NullPointerException here; the InputMethodRequests
    // are not needed, so we just leave them null in that case.
    try {
      return super.getInputMethodRequests();
    } catch (NullPointerException npe) {
      return null;
    }
  }
}
