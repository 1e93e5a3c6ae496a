/*
 * Builds the Swing label that shows a profile's name, and picks its look by visiting the kind of
 * profile identifier. Every visit starts from the same bold, left-aligned label. Knowledge-base
 * profiles also get an underlined blue style and a click handler, while query, file and default
 * identifiers get the plain label. A click moves work to the JavaFX thread, which builds a
 * read-only event pane for the profile entry and asks the shared dialog manager to show it under
 * the entry's KB id. The name, font, organism, link handler and manager are fixed at construction
 * and reused by every visit.
 */
package bd.nexus.view.profileview.label;

import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.cn.drilldown.JFXViewOnlyDialog;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.kb.AbstractKbPane;
import bd.nexus.view.cn.drilldown.kb.ProfileKbEventPane;
import bd.nexus.view.profileview.KbProfileDialogManager;
import bd.nexus.view.profileview.ProfileIdentifierVisitor;
import bd.nexus.view.profileview.selection.FileProfileIdentifier;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import javax.swing.JComponent;
import javax.swing.JLabel;

import legacy.bd.cgh.model.OrganismInfo;

public class ProfileLabelNameMaker implements ProfileIdentifierVisitor<JComponent> {

  private final String nameStr;
  private final Font compFont;
  private final OrganismInfo organism;
  private final SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler;
  private final KbProfileDialogManager dialogManager;

  @Override
  public JComponent visitKbProfile(KbProfileIdentifier profId) {
    JComponent trackNameComponent = createTrackNameComponent();
    Map<TextAttribute, Integer> fontAttributes = new HashMap<>();
    fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
    // The underline comes from deriving a new font from the label's current font, so the bold
    // 14-point style set by createTrackNameComponent is kept.
    trackNameComponent.setFont(trackNameComponent.getFont().deriveFont(fontAttributes));
    trackNameComponent.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // The listener reacts to any click count, so each click sends a new request to the dialog
        // manager for this entry's KB id.
        launchKbInfoDialog(profId.getDto());
      }
    });
    trackNameComponent.setForeground(Color.BLUE);
    return trackNameComponent;
  }

  @Override
  public JComponent visitQueryAggregate(QueryAggregateIdentifier profId) {
    return createTrackNameComponent();
  }

  @Override
  public JComponent visitFileAggregate(FileProfileIdentifier profId) {
    return createTrackNameComponent();
  }

  @Override
  public JComponent visitDefault(ProfileIdentifier profId) {
    return createTrackNameComponent();
  }

  private void launchKbInfoDialog(OncologyProfileEntry dto) {
    // The pane and dialog are JavaFX objects, so they are built inside Platform.runLater on the
    // JavaFX application thread rather than on the Swing thread that delivers the click.
    Platform.runLater(() -> {
      final AbstractKbPane pane = new ProfileKbEventPane(dto, false, organism, sampleLinkHandler);
      final JFXViewOnlyDialog<ButtonType> infoDialog = new JFXViewOnlyDialog<>(
          pane.getWindowTitle(), pane.build(), pane.getAuditForm()
      );
      dialogManager.requestShowDialog(dto.getKbId(), infoDialog);
    });
  }

  private JComponent createTrackNameComponent() {
    Font h1 = compFont.deriveFont(Font.BOLD, 14);
    JLabel result = new JLabel(nameStr);
    // nameStr must be non-null here. An empty name leaves the tooltip unset.
    if (!nameStr.isEmpty()) {
      result.setToolTipText(nameStr);
    }
    result.setFont(h1);
    result.setHorizontalAlignment(JLabel.LEFT);
    return result;
  }

  public ProfileLabelNameMaker(
      String nameStr,
      Font compFont,
      OrganismInfo organism,
      SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
      KbProfileDialogManager dialogManager
  ) {
    this.nameStr = nameStr;
    this.compFont = compFont;
    this.organism = organism;
    this.sampleLinkHandler = sampleLinkHandler;
    this.dialogManager = dialogManager;
  }

}
