/*
 * Produces the approval badge shown beside a profile, again by visiting the kind of identifier.
 * Only knowledge-base profiles yield a component: a panel holding a label coloured by approval
 * status, followed by a "by <user>" label. Every other kind returns an empty Optional, so callers
 * can leave the space out.
 */
package bd.nexus.view.profileview.label;

import bd.kb.domain.ApprovalStatus;
import bd.nexus.view.profileview.ProfileIdentifierVisitor;
import bd.nexus.view.profileview.selection.FileProfileIdentifier;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;

import java.awt.Color;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProfileStatusLabelMaker implements ProfileIdentifierVisitor<Optional<JComponent>> {

  @Override
  public Optional<JComponent> visitKbProfile(KbProfileIdentifier profId) {
    ApprovalStatus approval = profId.getApprovalStatus();
    // Color.decode reads the status colour string as a number, such as a hex value. A string it
    // cannot parse throws NumberFormatException, and no badge is built.
    Color labelAwtColor = Color.decode(approval.colorString);
    String user = profId.getApprovalOrRevisionUser();

    JPanel result = new JPanel(new MigLayout("ins 0, fill"));
    result.setOpaque(false);
    JLabel approvalLabel = new JLabel(approval.displayName);
    // A JLabel paints its background only when it is opaque, so the status colour needs this to
    // show. The surrounding panel stays transparent so its parent's background shows through.
    approvalLabel.setOpaque(true);
    approvalLabel.setBackground(labelAwtColor);
    result.add(approvalLabel, "growy");
    result.add(new JLabel("by " + user));

    result.setToolTipText(approval.displayName + " by " + user);

    return Optional.of(result);
  }

  @Override
  public Optional<JComponent> visitQueryAggregate(QueryAggregateIdentifier profId) {
    return Optional.empty();
  }

  @Override
  public Optional<JComponent> visitFileAggregate(FileProfileIdentifier profId) {
    return Optional.empty();
  }

  @Override
  public Optional<JComponent> visitDefault(ProfileIdentifier profId) {
    return Optional.empty();
  }

}
